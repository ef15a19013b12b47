package com.syritec.adapp.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syritec.adapp.data.model.TopicForm
import kotlinx.coroutines.CoroutineScope

// Small callback helpers and the lazy-list item builder for the question screen.
internal fun QuestionScreenLambda143Lambda142Lambda124Lambda113Lambda112(
    navController: NavController,
    topicId: String,
    currentIndex: Int,
    state1: MutableState<*>,
    state2: MutableState<*>,
    title: String,
    accuracy: MutableIntState,
    overrideCorrect: MutableState<*>,
    reportSubmitted: MutableState<*>,
    correctAnswer: MutableState<*>,
    correctIndex: MutableIntState,
    view: MutableIntState,
    topicId2: MutableIntState,
    unused2: String
) {
    // Passes every argument straight through in the same order, `unused2` included. A change to
    // the callee's parameter list must be mirrored here.
    QuestionScreenExitToResult(
        navController,
        topicId,
        currentIndex,
        state1,
        state2,
        title,
        accuracy,
        overrideCorrect,
        reportSubmitted,
        correctAnswer,
        correctIndex,
        view,
        topicId2,
        unused2
    )
}

/**
 * Binds the second argument to true, so callers can hand over just the state.
 */
internal fun QuestionScreenLambda143Lambda142Lambda124Lambda121Lambda120Lambda115Lambda114(mutableState: MutableState<Boolean>) {
    QuestionScreenLambda40(mutableState, true)
}

/**
 * Same as the wrapper above, but binds false.
 */
internal fun QuestionScreenLambda143Lambda142Lambda124Lambda121Lambda120Lambda118Lambda117(mutableState: MutableState<Boolean>) {
    QuestionScreenLambda40(mutableState, false)
}

/**
 * Binds true for QuestionScreenLambda55, leaving only the state to supply.
 */
internal fun QuestionScreenLambda143Lambda142Lambda124Lambda123Lambda122(mutableState: MutableState<Boolean>) {
    QuestionScreenLambda55(mutableState, true)
}

// Adds a single item to the lazy column that renders the question content.
internal fun QuestionScreenLambda143Lambda142Lambda141Lambda140(
    form: TopicForm,
    items: List<*>,
    currentIndex: MutableIntState,
    verifyAnswer: MutableIntState,
    correctIndex: MutableIntState,
    topicId2: String,
    currentIndex2: Int,
    title: String,
    title2: MutableIntState,
    overrideCorrect: String,
    coroutineScope: CoroutineScope,
    long1: Long,
    long2: Long,
    text1: String,
    state1: MutableState<*>,
    context: Context,
    state2: MutableState<*>,
    long3: Long,
    flag1: Boolean,
    text2: String,
    long4: Long,
    flag2: Boolean,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    lazyColumn: LazyListScope
) {
    // All question content goes into one lazy item, so it is composed and scrolled as a single
    // unit, however many entries `items` has.
    lazyColumn.item {
        // `this` is the LazyItemScope of the new item. It goes last so the content can use
        // item-scoped modifiers.
        QuestionScreenLambda143Lambda142Lambda141Lambda140Lambda139(
            form,
            items,
            currentIndex,
            verifyAnswer,
            correctIndex,
            topicId2,
            currentIndex2,
            title,
            title2,
            overrideCorrect,
            coroutineScope,
            long1,
            long2,
            text1,
            state1,
            context,
            state2,
            long3,
            flag1,
            text2,
            long4,
            flag2,
            state3,
            state4,
            state5,
            state6,
            state7,
            state8,
            state9,
            this
        )
    }
}
