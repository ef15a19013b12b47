package com.syritec.adapp.ui.navigation

/**
 * Each *_ARG pattern starts with its base name, followed by its arguments.
 */
object Routes {
    const val SPLASH = "splash"
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val PRACTICE = "practice"
    // 按科目练习入口
    const val PRACTICE_ARG = "practice/{subjectType}"
    const val CATEGORY_PRACTICE = "category_practice"
    const val EXAM_RESULT = "exam_result"
    /**
     * All six arguments are required path segments, so a route must fill each of them in this
     * order.
     */
    const val EXAM_RESULT_ARG = "exam_result/{subjectType}/{score}/{total}/{correct}/{wrong}/{minutes}"
    // 做题页
    // 可选参数：分类类型、分类值和分类标题
    const val QUESTION = "question"
    /**
     * practiceType and subjectType are required, but the three cat query arguments may be left
     * out.
     */
    const val QUESTION_ARG = "question/{practiceType}/{subjectType}?catType={catType}&catValue={catValue}&catTitle={catTitle}"
    // 练习结果页
    const val PRACTICE_RESULT = "practice_result"
    const val PRACTICE_RESULT_ARG = "practice_result/{practiceType}/{subjectType}/{total}/{correct}/{wrong}/{time}"
    const val MINE = "mine"
    const val LOGIN = "login"
    const val REGISTER = "register"
    // 章节题目：按科目和章节
    const val CHAPTER_QUESTIONS = "chapter_questions"
    const val CHAPTER_QUESTIONS_ARG = "chapter_questions/{subjectType}/{chapter}"
    const val SECRECY = "secrecy"
    const val SECRECY_ARG = "secrecy/{subjectType}"
    // WebView（url + title）
    const val WEBVIEW = "webview"
    /**
     * url is a query value, so any '&' or '?' inside it must be percent-encoded.
     */
    const val WEBVIEW_ARG = "webview?url={url}&title={title}"
    // 协议页（url + title）
    const val AGREEMENT = "agreement"
    const val AGREEMENT_ARG = "agreement?url={url}&title={title}"
    // 城市选择
    const val CITY_PICKER = "city_picker"
    const val MOTO_ZONE = "moto_zone"
    // 设置
    const val SETTINGS = "settings"
    // 收藏
    const val FAVORITES = "favorites"
    // 学习记录
    const val STUDY_RECORDS = "study_records"
    // 错题本
    const val WRONG_QUESTIONS = "wrong_questions"
    // 难题练习
    const val HARD_QUESTION = "hard_question"
    const val HARD_QUESTION_ARG = "hard_question/{subjectType}"
    // 模拟考试
    const val SIMULATION_EXAM = "simulation_exam"
    // 学习计划
    const val STUDY_PLAN = "study_plan"
    // 速记口诀
    const val SHORTHAND_MNEMONIC = "shorthand_mnemonic"
    // 闪卡模式
    const val FLASH_CARD = "flash_card"
    // 背题进度
    const val QUESTION_PROGRESS = "question_progress"
    const val QUESTION_PROGRESS_ARG = "question_progress/{practiceType}/{subjectType}/{currentIndex}"
    // 交规标志大类列表
    const val TRAFFIC_LOGO_CATEGORY = "traffic_logo_category"
    // 某大类下的标志列表
    const val TRAFFIC_LOGO_LIST = "traffic_logo_list"
    const val TRAFFIC_LOGO_LIST_ARG = "traffic_logo_list/{group}"
    // 标志详情（group + name）
    const val TRAFFIC_LOGO_DETAIL = "traffic_logo_detail"
    /**
     * group and name are path segments, so a name containing '/' will not match.
     */
    const val TRAFFIC_LOGO_DETAIL_ARG = "traffic_logo_detail/{group}/{name}"
    // 轻量化模拟
    const val LIGHT_SIM = "light_sim"
    // 科目二
    const val SUBJECT_TWO = "subject_two"
    // 科目三
    const val SUBJECT_THREE = "subject_three"
    // 五百题
    const val CHOICE500 = "choice500"
    const val CHOICE500_ARG = "choice500/{subjectType}"
}
