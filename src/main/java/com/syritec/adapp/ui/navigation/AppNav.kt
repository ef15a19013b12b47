/*
 * Declares the app's navigation route templates and builds the animated navigation host that maps
 * each route to its screen. Routes holds the string patterns: segments in braces are path
 * arguments, and the parts after "?" are query arguments. AppNav registers a destination for each
 * pattern and declares the argument types. It reads the parsed values from the back-stack entry
 * and passes them, together with the shared controller, into the screen. Screens navigate by
 * calling that controller with a concrete route built from these patterns, so a pattern and its
 * registration must change together.
 */
@file:OptIn(androidx.compose.animation.ExperimentalAnimationApi::class)
package com.syritec.adapp.ui.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.syritec.adapp.ui.screens.AgreementScreen
import com.syritec.adapp.ui.screens.CategoryPracticeScreen
import com.syritec.adapp.ui.screens.ChapterQuestionsScreen
import com.syritec.adapp.ui.screens.Choice500Screen
import com.syritec.adapp.ui.screens.CityPickerScreen
import com.syritec.adapp.ui.screens.FlashCardScreen
import com.syritec.adapp.ui.screens.HardQuestionScreen
import com.syritec.adapp.ui.screens.HomeScreen
import com.syritec.adapp.ui.screens.LightSimExamScreen
import com.syritec.adapp.ui.screens.LoginScreen
import com.syritec.adapp.ui.screens.MineScreen
import com.syritec.adapp.ui.screens.MotoZoneScreen
import com.syritec.adapp.ui.screens.PracticeScreen
import com.syritec.adapp.ui.screens.QuestionProgressScreen
import com.syritec.adapp.ui.screens.QuestionScreen
import com.syritec.adapp.ui.screens.RegisterScreen
import com.syritec.adapp.ui.screens.ExamResultScreen
import com.syritec.adapp.ui.screens.PracticeResultScreen
import com.syritec.adapp.ui.screens.SecrecyScreen
import com.syritec.adapp.ui.screens.SettingsScreen
import com.syritec.adapp.ui.screens.ShorthandMnemonicScreen
import com.syritec.adapp.ui.screens.SimulationExamScreen
import com.syritec.adapp.ui.screens.SplashScreen
import com.syritec.adapp.ui.screens.StudyPlanScreen
import com.syritec.adapp.ui.screens.StudyRecordsScreen
import com.syritec.adapp.ui.screens.SubjectThreeScreen
import com.syritec.adapp.ui.screens.SubjectTwoScreen
import com.syritec.adapp.ui.screens.TrafficLogoCategoryScreen
import com.syritec.adapp.ui.screens.TrafficLogoDetailScreen
import com.syritec.adapp.ui.screens.TrafficLogoListScreen
import com.syritec.adapp.ui.screens.WebViewScreen
import com.syritec.adapp.ui.screens.WrongQuestionsScreen

/**
 * Route patterns are matched against the concrete strings passed to navigate. A placeholder such
 * as {subjectType} must line up by name with a navArgument declared in AppNav, or its value is
 * never delivered to the screen.
 */
object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"
    const val MINE = "mine"
    /**
     * Because subjectType is a path segment with no default, a concrete route needs a value there.
     * For example, "practice/4" matches and gives subjectType 4, while "practice" alone does not
     * match this pattern.
     */
    const val PRACTICE = "practice/{subjectType}"

    /**
     * practiceType and subjectType are required path segments. The three cat* values are query
     * parameters, so callers may leave them out; "question/order/1" is a valid route and leaves
     * all three as empty strings.
     */
    const val QUESTION = "question/{practiceType}/{subjectType}?catType={catType}&catValue={catValue}&catTitle={catTitle}"

    /**
     * currentIndex travels as an integer path segment, so "question_progress/order/1/25" opens the
     * progress view with index 25.
     */
    const val QUESTION_PROGRESS = "question_progress/{practiceType}/{subjectType}/{currentIndex}"

    /**
     * subjectType is a query parameter with a declared default of 1, so "simulation_exam" and
     * "simulation_exam?subjectType=1" reach the same exam.
     */
    const val SIMULATION_EXAM = "simulation_exam?subjectType={subjectType}"

    /**
     * Every result figure is an integer path segment, so all six must be present and numeric for
     * the route to match. An example is "exam_result/1/90/100/90/10/45".
     */
    const val EXAM_RESULT = "exam_result/{subjectType}/{score}/{total}/{correct}/{wrong}/{minutes}"

    /**
     * Same scheme as EXAM_RESULT, except practiceType is text and the last segment is named time
     * rather than minutes.
     */
    const val PRACTICE_RESULT = "practice_result/{practiceType}/{subjectType}/{total}/{correct}/{wrong}/{time}"

    const val WRONG_QUESTIONS = "wrong_questions"
    const val FAVORITES = "favorites"
    const val STUDY_RECORDS = "study_records"
    const val TRAFFIC_LOGO_CATEGORY = "traffic_logo_category"
    /**
     * group is a raw path segment. A value containing "/" would add a segment and stop the route
     * from matching.
     */
    const val TRAFFIC_LOGO_LIST = "traffic_logo_list/{group}"
    /**
     * Both group and name are path segments, so the same "/" limit applies to each.
     */
    const val TRAFFIC_LOGO_DETAIL = "traffic_logo_detail/{group}/{name}"
    const val SETTINGS = "settings"
    /**
     * url and title are query parameters that default to empty strings. A url value containing "&"
     * or "?" has to be encoded by the caller, or it is split into separate parameters.
     */
    const val WEBVIEW = "webview?url={url}&title={title}"
    const val CHOICE500 = "choice500/{subjectType}"
    const val SECRECY = "secrecy/{subjectType}"
    const val HARD_QUESTION = "hard_question/{subjectType}"
    const val CHAPTER_QUESTIONS = "chapter_questions/{subjectType}/{chapter}"
    const val SHORTHAND_MNEMONIC = "shorthand_mnemonic"
    const val LIGHT_SIM = "light_sim"
    const val STUDY_PLAN = "study_plan"
    const val FLASH_CARD = "flash_card"
    const val MOTO_ZONE = "moto_zone"
    const val CITY_PICKER = "city_picker"
    const val SUBJECT_TWO = "subject_two"
    const val SUBJECT_THREE = "subject_three"
    const val CATEGORY_PRACTICE = "category_practice"
    /**
     * Same shape as WEBVIEW but registered to AgreementScreen, so the two take the same arguments
     * through different screens.
     */
    const val AGREEMENT = "agreement?url={url}&title={title}"
}

/**
 * Must run inside composition. The navigation controller is remembered here, so it survives
 * recomposition, and this one instance is handed to every screen.
 */
@Composable
fun AppNav() {
    val navController = rememberAnimatedNavController()

    // These host-level transitions apply to every destination that does not override them, each
    // running for 280 ms. On forward navigation the new screen enters from a full width off the
    // right, and the old one drifts a quarter width left. Back navigation reverses this. On a
    // 1080-pixel-wide display the new screen starts at x=1080 and the old one ends at x=-270.
    AnimatedNavHost(
        navController = navController,
        startDestination = Routes.SPLASH,
        enterTransition = { slideInHorizontally(animationSpec = tween(280)) { it } },
        exitTransition = { slideOutHorizontally(animationSpec = tween(280)) { -it / 4 } },
        popEnterTransition = { slideInHorizontally(animationSpec = tween(280)) { -it / 4 } },
        popExitTransition = { slideOutHorizontally(animationSpec = tween(280)) { it } }
    ) {
        // The splash destination overrides all four transitions with 400 ms fades, so it
        // crossfades rather than slides.
        composable(Routes.SPLASH,
            enterTransition = { fadeIn(tween(400)) },
            exitTransition = { fadeOut(tween(400)) },
            popEnterTransition = { fadeIn(tween(400)) },
            popExitTransition = { fadeOut(tween(400)) }) {
            SplashScreen(navController)
        }

        composable(Routes.LOGIN) { LoginScreen(navController) }
        composable(Routes.REGISTER) { RegisterScreen(navController) }
        composable(Routes.HOME) { HomeScreen(navController) }
        composable(Routes.MINE) { MineScreen(navController) }

        // The ?: 1 fallback takes effect only when the entry has no arguments bundle at all.
        // Bundle.getInt returns 0 rather than null for a missing key, so inside a bundle the
        // declared IntType value is what arrives.
        composable(
            Routes.PRACTICE,
            arguments = listOf(navArgument("subjectType") { type = NavType.IntType })
        ) { entry ->
            PracticeScreen(navController, entry.arguments?.getInt("subjectType") ?: 1)
        }

        // The defaultValue of "" on each cat* argument is what lets the query part be omitted.
        // With those defaults in place, getString returns "" rather than null, so the ?: ""
        // fallbacks matter only when the bundle itself is absent.
        composable(
            Routes.QUESTION,
            arguments = listOf(
                navArgument("practiceType") { type = NavType.StringType },
                navArgument("subjectType") { type = NavType.IntType },
                navArgument("catType") { type = NavType.StringType; defaultValue = "" },
                navArgument("catValue") { type = NavType.StringType; defaultValue = "" },
                navArgument("catTitle") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            QuestionScreen(
                navController = navController,
                practiceType = entry.arguments?.getString("practiceType") ?: "order",
                subjectType = entry.arguments?.getInt("subjectType") ?: 1,
                catType = entry.arguments?.getString("catType") ?: "",
                catValue = entry.arguments?.getString("catValue") ?: "",
                catTitle = entry.arguments?.getString("catTitle") ?: ""
            )
        }

        // practiceType falls back to "order" and currentIndex to 0 only if the entry carries no
        // arguments bundle.
        composable(
            Routes.QUESTION_PROGRESS,
            arguments = listOf(
                navArgument("practiceType") { type = NavType.StringType },
                navArgument("subjectType") { type = NavType.IntType },
                navArgument("currentIndex") { type = NavType.IntType }
            )
        ) { entry ->
            QuestionProgressScreen(
                navController = navController,
                practiceType = entry.arguments?.getString("practiceType") ?: "order",
                subjectType = entry.arguments?.getInt("subjectType") ?: 1,
                currentIndex = entry.arguments?.getInt("currentIndex") ?: 0
            )
        }

        // The declared default of 1 supplies subjectType when the query part is omitted. The
        // trailing ?: 1 repeats that same value for a missing bundle.
        composable(
            Routes.SIMULATION_EXAM,
            arguments = listOf(navArgument("subjectType") { type = NavType.IntType; defaultValue = 1 })
        ) { entry ->
            SimulationExamScreen(navController, entry.arguments?.getInt("subjectType") ?: 1)
        }

        // The score, total, correct, wrong and minutes values are forwarded unchanged; nothing
        // here checks that correct plus wrong equals total.
        composable(
            Routes.EXAM_RESULT,
            arguments = listOf(
                navArgument("subjectType") { type = NavType.IntType },
                navArgument("score") { type = NavType.IntType },
                navArgument("total") { type = NavType.IntType },
                navArgument("correct") { type = NavType.IntType },
                navArgument("wrong") { type = NavType.IntType },
                navArgument("minutes") { type = NavType.IntType }
            )
        ) { entry ->
            ExamResultScreen(
                navController = navController,
                subjectType = entry.arguments?.getInt("subjectType") ?: 1,
                score = entry.arguments?.getInt("score") ?: 0,
                total = entry.arguments?.getInt("total") ?: 0,
                correct = entry.arguments?.getInt("correct") ?: 0,
                wrong = entry.arguments?.getInt("wrong") ?: 0,
                minutes = entry.arguments?.getInt("minutes") ?: 0
            )
        }

        // The time argument is read as an integer and forwarded as is, alongside the practice type
        // and subject it belongs to.
        composable(
            Routes.PRACTICE_RESULT,
            arguments = listOf(
                navArgument("practiceType") { type = NavType.StringType },
                navArgument("subjectType") { type = NavType.IntType },
                navArgument("total") { type = NavType.IntType },
                navArgument("correct") { type = NavType.IntType },
                navArgument("wrong") { type = NavType.IntType },
                navArgument("time") { type = NavType.IntType }
            )
        ) { entry ->
            PracticeResultScreen(
                navController = navController,
                practiceType = entry.arguments?.getString("practiceType") ?: "order",
                subjectType = entry.arguments?.getInt("subjectType") ?: 1,
                total = entry.arguments?.getInt("total") ?: 0,
                correct = entry.arguments?.getInt("correct") ?: 0,
                wrong = entry.arguments?.getInt("wrong") ?: 0,
                time = entry.arguments?.getInt("time") ?: 0
            )
        }

        composable(Routes.WRONG_QUESTIONS) { WrongQuestionsScreen(navController) }
        // Favorites reuse the wrong-questions screen
        composable(Routes.FAVORITES) { WrongQuestionsScreen(navController) }
        composable(Routes.STUDY_RECORDS) { StudyRecordsScreen(navController) }
        composable(Routes.TRAFFIC_LOGO_CATEGORY) { TrafficLogoCategoryScreen(navController) }
        // An absent bundle yields an empty group string rather than null, so the list screen
        // always receives a non-null value.
        composable(
            Routes.TRAFFIC_LOGO_LIST,
            arguments = listOf(navArgument("group") { type = NavType.StringType })
        ) { entry ->
            TrafficLogoListScreen(navController, entry.arguments?.getString("group") ?: "")
        }
        composable(
            Routes.TRAFFIC_LOGO_DETAIL,
            arguments = listOf(
                navArgument("group") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType }
            )
        ) { entry ->
            TrafficLogoDetailScreen(
                navController,
                entry.arguments?.getString("group") ?: "",
                entry.arguments?.getString("name") ?: ""
            )
        }
        composable(Routes.SETTINGS) { SettingsScreen(navController) }

        // Unlike the other destinations, the url and title here are passed through as nullable
        // strings with no ?: fallback. WebViewScreen must therefore accept null when the bundle is
        // absent.
        composable(
            Routes.WEBVIEW,
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            WebViewScreen(navController, entry.arguments?.getString("url"), entry.arguments?.getString("title"))
        }

        // Takes a single integer subjectType segment, read with the same ?: 1 fallback as
        // PRACTICE.
        composable(
            Routes.CHOICE500,
            arguments = listOf(navArgument("subjectType") { type = NavType.IntType })
        ) { entry ->
            Choice500Screen(navController, entry.arguments?.getInt("subjectType") ?: 1)
        }

        composable(
            Routes.SECRECY,
            arguments = listOf(navArgument("subjectType") { type = NavType.IntType })
        ) { entry ->
            SecrecyScreen(navController, entry.arguments?.getInt("subjectType") ?: 1)
        }

        composable(
            Routes.HARD_QUESTION,
            arguments = listOf(navArgument("subjectType") { type = NavType.IntType })
        ) { entry ->
            HardQuestionScreen(navController, entry.arguments?.getInt("subjectType") ?: 1)
        }

        // The chapter segment is URL-decoded as UTF-8 before it reaches the screen. A caller that
        // encodes the name gets the original text back; for example, "Road%20Signs" or
        // "Road+Signs" both arrive as "Road Signs".
        composable(
            Routes.CHAPTER_QUESTIONS,
            arguments = listOf(
                navArgument("subjectType") { type = NavType.IntType },
                navArgument("chapter") { type = NavType.StringType }
            )
        ) { entry ->
            ChapterQuestionsScreen(navController,
                entry.arguments?.getInt("subjectType") ?: 1,
                java.net.URLDecoder.decode(entry.arguments?.getString("chapter") ?: "", "UTF-8")
            )
        }

        composable(Routes.SHORTHAND_MNEMONIC) { ShorthandMnemonicScreen(navController) }
        composable(Routes.LIGHT_SIM) { LightSimExamScreen(navController) }
        composable(Routes.STUDY_PLAN) { StudyPlanScreen(navController) }
        composable(Routes.FLASH_CARD) { FlashCardScreen(navController) }
        composable(Routes.MOTO_ZONE) { MotoZoneScreen(navController) }
        composable(Routes.CITY_PICKER) { CityPickerScreen(navController) }
        composable(Routes.SUBJECT_TWO) { SubjectTwoScreen(navController) }
        composable(Routes.SUBJECT_THREE) { SubjectThreeScreen(navController) }
        // This route has no arguments, so the screen always receives the fixed value 1 as its
        // second argument.
        composable(Routes.CATEGORY_PRACTICE) { CategoryPracticeScreen(navController, 1) }

        // Reads url and title exactly as WEBVIEW does, including passing null through when the
        // bundle is absent.
        composable(
            Routes.AGREEMENT,
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            AgreementScreen(navController, entry.arguments?.getString("url"), entry.arguments?.getString("title"))
        }
    }
}
