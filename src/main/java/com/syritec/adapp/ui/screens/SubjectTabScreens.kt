/*
 * Builds the Compose tab bodies for the subject two and subject three exam sections, where every
 * tappable element navigates to a webview route carrying a url and a title argument. SubjectTwoTab
 * only feeds the shared SubjectExamTab with SubjectViewModel's subject-2 project list and URLs,
 * and SubjectExamTab lays those projects out as a two-column grid of image cards whose pictures
 * are picked by drawableResOf. SubjectThreeTab repeats the same three-link header inline with
 * subject-3 URLs, then adds a cover banner and a single-column list driven by the private name
 * list. No state is held here beyond each list's remembered scroll position, and all URLs and
 * project data come from SubjectViewModel.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.viewmodel.SubjectTwoExamProject
import com.syritec.adapp.viewmodel.SubjectViewModel

/**
 * Sixteen names, shown in this order as the subject three rows, and each one is also sent as the
 * webview title of its row; the list heading states that count as fixed text, so it has to be
 * edited together with this list.
 */
private val SubjectThreeProjectList = listOf("上车准备", "起步", "直线行驶", "加减档位操作", "变更车道", "靠边停车", "直行通过路口", "路口左转弯", "路口右转弯", "通过人行横道", "通过学校区域", "通过公共汽车站", "会车", "超车", "掉头", "夜间行驶")

/** 考场必考项目：场景图 asset 名 → drawable 资源 ID，未知名称回退到应用图标 */
private fun drawableResOf(fileName: String): Int = when (fileName.removeSuffix(".webp").removeSuffix(".png")) {
    "enter_subject_two_p1" -> R.drawable.enter_subject_two_p1
    "enter_subject_two_p2" -> R.drawable.enter_subject_two_p2
    "enter_subject_two_p3" -> R.drawable.enter_subject_two_p3
    "enter_subject_two_p4" -> R.drawable.enter_subject_two_p4
    "enter_subject_two_p5" -> R.drawable.enter_subject_two_p5
    else -> R.drawable.icon_app_logo
}

/**
 * Passes subject number 2 and reads the project list and all three URLs from SubjectViewModel
 * during composition, so the header links and cards use whatever those members return at that
 * moment rather than at tap time.
 */
@Composable
fun SubjectTwoTab(navController: NavController) {
    SubjectExamTab(
        navController = navController,
        subjectNo = 2,
        projects = SubjectViewModel.subject2ExamList,
        flowUrl = SubjectViewModel.getExamFlowUrl(2),
        ruleUrl = SubjectViewModel.getExamRuleUrl(2),
        standardUrl = SubjectViewModel.getExamStandardUrl(2)
    )
}

/**
 * Lays out, top to bottom, a three-link header, a tappable cover banner, a fixed heading and a
 * scrolling list; only the list scrolls, so the header and banner stay in place above it. The
 * subject-3 URLs are fetched inside each click lambda, so the value used is the one current when
 * the user taps.
 */
@Composable
fun SubjectThreeTab(navController: NavController) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(top = 20.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each of the three link columns takes weight 1f, so the row splits its width into
            // equal thirds and the whole third, not just the icon, is the tap target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { navController.navigate("webview?url=${SubjectViewModel.getExamFlowUrl(3)}&title=考试流程") },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Decorative icons pass a null contentDescription so accessibility services skip
                // them and read the label text below instead.
                Image(painterResource(R.drawable.icon_subject_two_exam_flow), contentDescription = null, modifier = Modifier.size(36.dp))
                Spacer(modifier = Modifier.height(7.dp))
                Text("考试流程", color = Color(0xFF546972), fontSize = 13.sp)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { navController.navigate("webview?url=${SubjectViewModel.getExamRuleUrl(3)}&title=考试规则") },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.icon_subject_two_exam_rule), contentDescription = null, modifier = Modifier.size(36.dp))
                Spacer(modifier = Modifier.height(7.dp))
                Text("考试规则", color = Color(0xFF546972), fontSize = 13.sp)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { navController.navigate("webview?url=${SubjectViewModel.getExamStandardUrl(3)}&title=考试标准") },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.icon_subject_two_exam_stanrd), contentDescription = null, modifier = Modifier.size(36.dp))
                Spacer(modifier = Modifier.height(7.dp))
                Text("考试标准", color = Color(0xFF546972), fontSize = 13.sp)
            }
        }
        // 头部封面
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { navController.navigate("webview?url=${SubjectViewModel.sub3ExamDetailUrl}&title=科目三") }
        ) {
            // Crop scales the picture to fill the full width at a fixed 200dp height and trims the
            // overflow, so a drawable of any aspect ratio keeps the banner the same size; the
            // Box's own clip rounds the tap ripple, and this clip rounds the image itself.
            Image(
                painter = painterResource(R.drawable.icon_subject_three_sign),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // Modifier order matters here: the first padding moves the badge 8dp in from the
            // banner's bottom-left corner, clip and background then paint a rounded translucent
            // pill (alpha 0x66 out of 0xFF, about 40% white), and the second padding spaces the
            // icon and text inside that pill.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 8.dp, bottom = 8.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color(0x66FFFFFF))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(painterResource(R.drawable.icon_subject_three_up), contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(5.dp))
                Text("学习后通过率提升89%", color = Color(0xFFFFE4C4), fontSize = 12.sp)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // 项目列表标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("十六个考试项目", color = Color(0xFF0B2936), fontSize = 14.sp)
        }
        // 项目列表（单列）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every row opens the same sub3ExamDetailUrl, and only the title differs.
            SubjectThreeProjectList.forEach { name ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .clickable { navController.navigate("webview?url=${SubjectViewModel.sub3ExamDetailUrl}&title=$name") }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An 8dp box clipped with a corner radius of half its size renders as a filled
                    // circle in the theme's primary colour, used as a bullet.
                    Box(modifier = Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(primary))
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the name all width left after the bullet and spacer, which
                    // pushes the chevron to the row's right end whatever the name's length.
                    Text(name, color = Color(0xFF0B2936), fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("›", color = Color(0xFFCCCCCC), fontSize = 18.sp)
                }
                // Added after every row including the last, giving an 8dp gap between rows and 8dp
                // extra before the list's bottom padding.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Shared layout that takes all shown data as parameters: a three-link header opening flowUrl,
 * ruleUrl and standardUrl, a bold heading, and a scrolling grid built from projects. An empty
 * projects list leaves only the header and heading on screen. Each card opens its project's h5Url
 * with the project name as the webview title.
 */
@Composable
fun SubjectExamTab(
    navController: NavController,
    subjectNo: Int,
    projects: List<SubjectTwoExamProject>,
    flowUrl: String,
    ruleUrl: String,
    standardUrl: String
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(top = 20.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Unlike SubjectThreeTab, the header URLs here are the strings passed in at
            // composition, not values fetched inside the click lambda.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { navController.navigate("webview?url=$flowUrl&title=考试流程") },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.icon_subject_two_exam_flow), contentDescription = null, modifier = Modifier.size(36.dp))
                Spacer(modifier = Modifier.height(7.dp))
                Text("考试流程", color = Color(0xFF546972), fontSize = 13.sp)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { navController.navigate("webview?url=$ruleUrl&title=考试规则") },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.icon_subject_two_exam_rule), contentDescription = null, modifier = Modifier.size(36.dp))
                Spacer(modifier = Modifier.height(7.dp))
                Text("考试规则", color = Color(0xFF546972), fontSize = 13.sp)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { navController.navigate("webview?url=$standardUrl&title=考试标准") },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.icon_subject_two_exam_stanrd), contentDescription = null, modifier = Modifier.size(36.dp))
                Spacer(modifier = Modifier.height(7.dp))
                Text("考试标准", color = Color(0xFF546972), fontSize = 13.sp)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("考场必考项目讲解", color = Color(0xFF0B2936), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // 项目列表（两列）
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // chunked(2) groups projects into pairs in their list order, with the last group
            // holding one item when the count is odd; for five projects this yields rows of 2, 2
            // and 1.
            projects.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Every card has weight 1f, so two cards split the row evenly; a lone card
                    // would otherwise stretch across the whole width, which is why the single-item
                    // row gets a weighted Spacer after it. The 7dp end padding applies to each
                    // card, so the pair is 7dp apart and the right card also sits 7dp in from the
                    // list's edge.
                    rowItems.forEach { project ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 7.dp, bottom = 15.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { navController.navigate("webview?url=${project.h5Url}&title=${project.name}") },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // iconRes holds an asset file name, not a resource ID; drawableResOf
                            // strips a .webp or .png suffix and maps the rest, so
                            // enter_subject_two_p3.webp becomes R.drawable.enter_subject_two_p3,
                            // while any unmatched name shows the app logo. Crop keeps every card
                            // image at 108dp high regardless of its source size.
                            Image(
                                painter = painterResource(drawableResOf(project.iconRes)),
                                contentDescription = project.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(108.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // The caption's 10dp top and bottom padding sits inside the card's
                            // clip and clickable area, so tapping the text opens the same page as
                            // tapping the image.
                            Text(
                                project.name,
                                color = Color(0xFF0B2936),
                                fontSize = 14.sp,
                                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp)
                            )
                        }
                    }
                    // 奇数个项目时用空位补齐最后一行
                    if (rowItems.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
