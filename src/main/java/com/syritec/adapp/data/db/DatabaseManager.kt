/*
 * Opens the app's SQLite database, creates the question and user tables on first open, and fills
 * TopicForm from the bundled JSON bank whenever that table is empty. initializeAndImport must run
 * before getWritableDb, which throws until then, and it sets the single helper that all later
 * calls share. importBank inserts every item inside one transaction, so any failing item leaves
 * the table empty and the next start imports the whole bank again.
 */
package com.syritec.adapp.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

/**
 * 题库数据库：表 TopicForm（题目、各练习模式的作答、收藏与错题标记）和 users。
 *
 * 首次启动时从 assets/question_bank.json 导入题库。
 */
object DatabaseManager {
    private const val DB_NAME = "jk_topics.db"
    private const val BANK_FILE = "question_bank.json"
    /**
     * Null until initializeAndImport runs; each later call closes the old helper and replaces it.
     */
    private var helper: SQLiteOpenHelper? = null

    /** 练习清单列：一道题可属于多个清单（1 = 属于）。 */
    val PRACTICE_LISTS = listOf("sprint", "high", "choice", "fallibility", "secrecy")

    fun initializeAndImport(context: Context) {
        val app = context.applicationContext
        // A new start (a new Application) opens the database afresh.
        helper?.close()
        val openHelper = object : SQLiteOpenHelper(app, DB_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // The practice-list columns come from PRACTICE_LISTS, each INTEGER NOT NULL
                // DEFAULT 0 with its own trailing comma, so the statement follows the list.
                db.execSQL(
                    "CREATE TABLE TopicForm (id INTEGER PRIMARY KEY, subjectType INTEGER NOT NULL, " +
                    "topicType INTEGER NOT NULL, topic TEXT NOT NULL, topicImg TEXT NOT NULL DEFAULT '', " +
                    "optionA TEXT NOT NULL DEFAULT '', optionB TEXT NOT NULL DEFAULT '', " +
                    "optionC TEXT NOT NULL DEFAULT '', optionD TEXT NOT NULL DEFAULT '', " +
                    "standardAnswer TEXT NOT NULL, analysis TEXT NOT NULL DEFAULT '', " +
                    "topicChapter TEXT NOT NULL DEFAULT '', " +
                    PRACTICE_LISTS.joinToString("") { "$it INTEGER NOT NULL DEFAULT 0, " } +
                    "isCollect INTEGER NOT NULL DEFAULT 0, " +
                    "orderAnswer TEXT NOT NULL DEFAULT '', highAnswer TEXT NOT NULL DEFAULT '', " +
                    "fallibilityAnswer TEXT NOT NULL DEFAULT '', sprintAnswer TEXT NOT NULL DEFAULT '', " +
                    "secrecyAnswer TEXT NOT NULL DEFAULT '', categoryAnswer TEXT NOT NULL DEFAULT '', " +
                    "wrongMark INTEGER NOT NULL DEFAULT 0, wrongTime INTEGER NOT NULL DEFAULT 0, " +
                    "answerTime INTEGER NOT NULL DEFAULT 0)"
                )
                db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, phone TEXT NOT NULL DEFAULT '', nickname TEXT NOT NULL DEFAULT '')")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        helper = openHelper
        // Getting the writable database runs onCreate for a new file, so the tables exist before
        // the count below.
        val db = openHelper.writableDatabase
        // A non-empty table is kept as it is, with its answers and marks, across starts.
        if (db.rawQuery("SELECT COUNT(*) FROM TopicForm", null).use { it.moveToFirst(); it.getInt(0) } == 0) {
            importBank(db, app.assets.open(BANK_FILE).bufferedReader().use { it.readText() })
        }
    }

    fun getWritableDb(): SQLiteDatabase =
        helper?.writableDatabase ?: error("DatabaseManager.initializeAndImport has not run")

    private fun importBank(db: SQLiteDatabase, json: String) {
        val items = JSONArray(json)
        // Absent text fields become '' through optString and absent list flags become 0; a missing
        // id, subjectType or topicType makes getInt throw, which ends the transaction without a
        // commit.
        val textColumns = listOf("topic", "topicImg", "optionA", "optionB", "optionC", "optionD",
            "standardAnswer", "analysis", "topicChapter")
        db.beginTransaction()
        try {
            for (i in 0 until items.length()) {
                val topicJson = items.getJSONObject(i)
                val row = ContentValues()
                row.put("id", topicJson.getInt("id"))
                row.put("subjectType", topicJson.getInt("subjectType"))
                row.put("topicType", topicJson.getInt("topicType"))
                textColumns.forEach { row.put(it, topicJson.optString(it, "")) }
                PRACTICE_LISTS.forEach { row.put(it, topicJson.optInt(it, 0)) }
                // A repeated id breaks the primary key and makes insertOrThrow throw.
                db.insertOrThrow("TopicForm", null, row)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
