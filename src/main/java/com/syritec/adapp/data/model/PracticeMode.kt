/*
 * Maps each practice mode to the TopicForm column that holds its answers.
 */
package com.syritec.adapp.data.model

/** 练习模式：每种模式在 TopicForm 表里有自己的作答列。 */
enum class PracticeMode(val column: String) {
    ORDER("orderAnswer"),
    HIGH("highAnswer"),
    FALLIBILITY("fallibilityAnswer"),
    SPRINT("sprintAnswer"),
    SECRECY("secrecyAnswer"),
    CATEGORY("categoryAnswer")
}
