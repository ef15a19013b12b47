package com.syritec.adapp.viewmodel

/** 科目二考场项目：名称、讲解页地址、场景图文件名。 */
data class SubjectTwoExamProject(val name: String, val h5Url: String, val iconRes: String)
