package com.syritec.adapp.ui.screens

/**
 * catType and catValue share names with the query arguments of Routes.QUESTION.
 */
internal data class CategoryItem(
    val no: Int,
    val name: String,
    val count: Int,
    val catType: String,
    val catValue: String
)
