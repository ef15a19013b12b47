/*
 * Robolectric tests of the data layer against the question bank that DatabaseManager imports
 * before each test. They query lists through SubjectViewModel and TopicService, submit answers and
 * check the wrong book, collecting, answer checking, saved state, the study plan and study
 * statistics. Exact counts assume that no earlier answers are stored when each test starts.
 */
package com.syritec.adapp.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.AnswerState
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.service.StudyStatsService
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.util.StudyPlanStore
import com.syritec.adapp.viewmodel.SubjectViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Prefs.init(context)
        DatabaseManager.initializeAndImport(context)
    }

    @After
    fun tearDown() {
        // StudyPlanStore is a shared object, so a date fixed by one test would otherwise carry
        // into later tests.
        StudyPlanStore.today = { LocalDate.now() }
    }

    private fun ids(list: List<TopicForm>) = list.map { it.id }.toSet()

    @Test
    fun everyPracticeTypeHasItsOwnListPerSubject() {
        for (s in listOf(1, 4)) {
            val all = ids(SubjectViewModel.getOrderPracticeTopics(s))
            val lists = listOf("sprint", "high", "choice", "fallibility").map { ids(SubjectViewModel.selectChoice500TopicLists(s, it)) } +
                listOf(ids(SubjectViewModel.selectSecrecyTopicLists(s)))
            // Each list must be non-empty, lie inside the subject's bank and be smaller than the
            // bank.
            lists.forEach { assertTrue(it.isNotEmpty() && all.containsAll(it) && it != all) }
            // Five distinct sets means no two of the special lists are identical.
            assertEquals(5, lists.toSet().size)
            // Random practice holds the same questions as ordered practice.
            assertEquals(all, ids(SubjectViewModel.selectSprintTopicLists(s)))
            assertTrue(SubjectViewModel.getExamTopics(s).isNotEmpty() && all.containsAll(ids(SubjectViewModel.getExamTopics(s))))
            val chapters = TopicService.getChaptersWithCount(s)
            assertTrue(chapters.size >= 3)
            // Each chapter's stated count must match the number of topics fetched for that
            // chapter.
            chapters.forEach { (name, count) -> assertEquals(count, TopicService.getTopicsByChapter(s, name).size) }
            // Topic types 1 to 3 together cover the whole bank.
            assertEquals(all, (1..3).flatMap { TopicService.getTopicsByType(s, it) }.map { it.id }.toSet())
        }
        // Subject 1 exam papers leave out topic type 3.
        assertTrue(SubjectViewModel.getExamTopics(1).none { it.topicType == 3 })
    }

    @Test
    fun submittedAnswersFeedTheWrongBookUntilCleared() {
        val (first, second) = SubjectViewModel.getOrderPracticeTopics(1).take(2)
        // Takes the first option letter that is not correct; A and B are appended so that an item
        // with no decoded options still yields a wrong letter.
        val wrong = first.decodedOptions().map { it.first }.plus(listOf("A", "B")).first { !first.isCorrectAnswer(it) }
        TopicService.submitAnswer(first.id, PracticeMode.HIGH, wrong)
        TopicService.submitAnswer(second.id, PracticeMode.HIGH, second.standardAnswer)
        assertEquals(wrong, TopicService.getTopicsByChapter(1, first.topicChapter).first { it.id == first.id }.getAnswer(PracticeMode.HIGH))
        assertEquals(listOf(first.id), SubjectViewModel.getAllWrongPracticeTopics().map { it.id })
        assertEquals(listOf(first.id), SubjectViewModel.getWrongPracticeTopics(1).map { it.id })
        assertTrue(SubjectViewModel.getWrongPracticeTopics(4).isEmpty())
        val stats = TopicService.topicDao.getWrongQuestionStats()
        // One wrong question in total and one today, out of two answered today.
        assertEquals(listOf(1, 1, 2), listOf(stats.totalWrongQuestions, stats.todayWrongQuestions, stats.todayAnsweredCount))

        // Clearing the wrong marks empties both wrong lists and sets the wrong total to zero.
        TopicService.topicDao.clearWrongMarks()
        assertTrue(SubjectViewModel.getAllWrongPracticeTopics().isEmpty())
        assertEquals(0, TopicService.topicDao.getWrongQuestionStats().totalWrongQuestions)

        TopicService.clearPracticeAnswers(1, PracticeMode.HIGH)
        assertTrue(SubjectViewModel.getOrderPracticeTopics(1).all { it.getAnswer(PracticeMode.HIGH).isEmpty() })
    }

    @Test
    fun toggleCollectFlipsAndBothCollectedListsAgree() {
        val topic = SubjectViewModel.getOrderPracticeTopics(4).first()
        // The first toggle collects and returns true; the second returns false and empties the
        // collected list.
        assertTrue(SubjectViewModel.toggleCollectStatus(topic.id))
        assertEquals(listOf(topic.id), TopicService.getAllCollectedTopics().map { it.id })
        assertEquals(TopicService.getAllCollectedTopics(), SubjectViewModel.getAllCollectedTopics())
        assertFalse(SubjectViewModel.toggleCollectStatus(topic.id))
        assertTrue(TopicService.getAllCollectedTopics().isEmpty())
    }

    @Test
    fun judgeAndMultiAnswersAreChecked() {
        val judge = TopicForm(id = 1, subjectType = 1, topicType = 1, topic = "", standardAnswer = "错")
        // A judge item is answered by letter: with standard answer 错, B is correct and A is not.
        assertTrue(judge.isCorrectAnswer("B"))
        assertFalse(judge.isCorrectAnswer("A"))
        val multi = TopicForm(id = 2, subjectType = 4, topicType = 3, topic = "", optionA = "a", optionB = "b",
            optionC = "c", standardAnswer = "A,C")
        // Multi-choice answers match in any order, while a subset or an empty answer fails.
        assertTrue(multi.isCorrectAnswer("C,A"))
        assertFalse(multi.isCorrectAnswer("A"))
        assertFalse(multi.isCorrectAnswer(""))
        assertEquals(listOf("A", "B", "C"), multi.decodedOptions().map { it.first })
    }

    @Test
    fun savedStateComesBackUntilRestartOrLogoutPrefixes() {
        val stateKey = AnswerStateManager.generatePracticeStateKey("order", 1)
        val progressKey = AnswerStateManager.generatePracticeProgressKey("order", 1)
        AnswerStateManager.saveAnswerState(stateKey, AnswerState(3, "A", true, true, true, 2, 1, 90))
        AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress(correctCount = 2, wrongCount = 1))
        // checkContinuePractice returns the first AnswerState value, 3, while a state is saved.
        assertEquals(3, AnswerStateManager.checkContinuePractice(stateKey))
        assertEquals(2, AnswerStateManager.loadPracticeProgress(progressKey)?.correctCount)

        // Clearing with a count of 10 removes the saved state, so there is nothing to resume.
        AnswerStateManager.clearAllQuestionStates(stateKey, 10)
        assertNull(AnswerStateManager.checkContinuePractice(stateKey))

        AnswerStateManager.saveAnswerState(stateKey, AnswerState(5, "B", true, true, false, 2, 2, 120))
        // Removing keys by these three prefixes drops both the state key and the progress key, so
        // each of those keys begins with one of the prefixes.
        Prefs.removeByPrefix(listOf("practice_state_", "practice_progress_", "secrecy_stats_"))
        assertNull(AnswerStateManager.checkContinuePractice(stateKey))
        assertNull(AnswerStateManager.loadPracticeProgress(progressKey))
    }

    @Test
    fun studyPlanCountsGoalAndWeek() {
        StudyPlanStore.setDailyGoal(60)
        StudyPlanStore.today = { LocalDate.of(2026, 12, 16) } // a Wednesday
        repeat(2) { StudyPlanStore.bumpToday() }
        assertEquals(60, StudyPlanStore.dailyGoal())
        assertEquals(2, StudyPlanStore.todayCount())
        // The week starts on Monday, December 14, so the Wednesday count sits at index 2.
        assertEquals(listOf(0, 0, 2, 0, 0, 0, 0), StudyPlanStore.weekCounts())
        StudyPlanStore.today = { LocalDate.of(2026, 12, 21) } // next Monday: a new week
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0), StudyPlanStore.weekCounts())
    }

    @Test
    fun streakSurvivesOneMissedDayAndRestartsAfterTwo() {
        fun practiseOn(day: LocalDate) { StudyPlanStore.today = { day }; StudyPlanStore.bumpToday() }
        val d = LocalDate.of(2026, 12, 1)
        practiseOn(d); practiseOn(d.plusDays(1))
        assertEquals(2, StudyPlanStore.streak())
        practiseOn(d.plusDays(3)) // one day missed
        // Dec 4 is 2 days after Dec 2, which is still within the allowed gap, so the streak grows
        // to 3.
        assertEquals(3, StudyPlanStore.streak())
        StudyPlanStore.today = { d.plusDays(6) } // two days missed since the last practice
        // Dec 7 is 3 days after Dec 4, which is more than 2, so the streak reads 0.
        assertEquals(0, StudyPlanStore.streak())
        practiseOn(d.plusDays(6))
        // Practising on Dec 7 restarts the count at 1, because the 3-day gap to Dec 4 stops it.
        assertEquals(1, StudyPlanStore.streak())
    }

    @Test
    fun studyRecordsAreDerivedFromStoredData() {
        val (a, b) = SubjectViewModel.getOrderPracticeTopics(4).take(2)
        TopicService.submitAnswer(a.id, PracticeMode.ORDER, a.standardAnswer)
        TopicService.submitAnswer(b.id, PracticeMode.ORDER, "X")
        StudyPlanStore.bumpToday()
        val key = AnswerStateManager.generatePracticeStateKey("order", 4)
        AnswerStateManager.saveAnswerState(key, AnswerState(0, "", false, false, false, 0, 0, 60))
        AnswerStateManager.saveAnswerState(key, AnswerState(1, "", false, false, false, 0, 0, 150))
        val stats = StudyStatsService.getStudyStats()
        // One correct answer and one wrong answer ("X") give 2 questions at a rate of 0.5, and one
        // bumped day gives 1 study day.
        assertEquals(2, stats.totalQuestions)
        assertEquals(0.5, stats.correctRate, 1e-9)
        assertEquals(1, stats.studyDays)
        // Two saves under the same key, with 60 and then 150 as the last value, are expected to
        // give a study time of 2, and getStudyStats also writes that value to today_study_time.
        assertEquals(2L, stats.totalStudyTime)
        assertEquals(2, Prefs.getInt("total_questions"))
        assertEquals(2, Prefs.getInt("today_study_time"))
    }
}
