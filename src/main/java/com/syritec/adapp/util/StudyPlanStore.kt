/*
 * Keeps a per-day answer count in Prefs as one comma-separated string and derives today's count,
 * the week's counts and the streak from it; the today clock can be swapped so tests can fix the
 * date.
 */
package com.syritec.adapp.util

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 学习计划：每日目标和每天的答题数，存于 Prefs。
 *
 * 规则（学习计划页的"打卡规则"）：每答完一题计数 1 次，当天首次答题即记为打卡；
 * 连续两天没练，连续天数会重新从 1 开始。
 */
object StudyPlanStore {
    private const val GOAL_KEY = "study_plan_goal"
    private const val DAYS_KEY = "study_plan_days"

    /** The current day; tests move it. */
    internal var today: () -> LocalDate = { LocalDate.now() }

    /**
     * An unset goal reads as 30.
     */
    fun dailyGoal(): Int = Prefs.getInt(GOAL_KEY, 30)

    fun setDailyGoal(goal: Int) = Prefs.putInt(GOAL_KEY, goal)

    fun todayCount(): Int = (counts()[today()] ?: 0L).toInt()

    fun bumpToday() = addToDay(DAYS_KEY, today(), 1)

    /** 连续打卡天数：相邻两次打卡之间最多空一天；已空两天时为 0，下次答题从 1 开始。 */
    fun streak(): Int {
        val days = counts().keys.sortedDescending()
        // Example: a last practice on Dec 4 with today Dec 7 is 3 days, so the streak is 0; with
        // today Dec 6 it is 2 days and counting goes on.
        if (days.isEmpty() || ChronoUnit.DAYS.between(days[0], today()) > 2) return 0
        var streak = 1
        for (i in 1 until days.size) {
            if (ChronoUnit.DAYS.between(days[i], days[i - 1]) > 2) break
            streak++
        }
        return streak
    }

    /** 本周一到周日每天的答题数。 */
    fun weekCounts(): List<Int> {
        val counts = counts()
        // Steps back to the Monday of the current Monday-to-Sunday week, so a Sunday maps six days
        // back.
        val monday = today().with(DayOfWeek.MONDAY)
        return (0L until 7L).map { (counts[monday.plusDays(it)] ?: 0L).toInt() }
    }

    /** 练过题的天数。 */
    internal fun practisedDays(): Int = counts().size

    private fun counts(): Map<LocalDate, Long> = dayTotals(DAYS_KEY)

    /** 按天累计的数，存于 Prefs 的 [key] 下，形如 "2026-12-16=5,2026-12-17=3"。 */
    internal fun dayTotals(key: String): Map<LocalDate, Long> =
        Prefs.getString(key).split(",").filter { it.contains("=") }
            .associate { LocalDate.parse(it.substringBefore("=")) to it.substringAfter("=").toLong() }

    internal fun addToDay(key: String, day: LocalDate, amount: Long) {
        val totals = dayTotals(key).toMutableMap()
        totals[day] = (totals[day] ?: 0L) + amount
        // Each bump rewrites the whole string, sorted by date.
        Prefs.putString(key, totals.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" })
    }
}
