/*
 * Draws a vertical list of entries as checkpoints along a painted asphalt road, ending in a
 * finish-flag row. One Box layers a Canvas under a Column. The Canvas uses matchParentSize, so it
 * takes the height the Column measures: one ROW_HEIGHT per entry plus FOOT_HEIGHT. CheckpointRow
 * and FinishRow lay out the rows, and the Canvas relies on their fixed heights to place dividers.
 * Tapping a checkpoint row calls its entry's onClick.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.divider
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary

/**
 * The Canvas draws dividers at multiples of ROW_HEIGHT, so CheckpointRow must keep exactly this
 * height. With three entries the panel is 3 × 76 + 46 = 274dp tall.
 */
private val ROW_HEIGHT = 76.dp
private val RAIL_WIDTH = 52.dp
private val FOOT_HEIGHT = 46.dp
private val PANEL_RADIUS = 20.dp

/**
 * The road spans 11dp to 41dp, so its centre at 26dp is half of RAIL_WIDTH. That is why the
 * checkpoint circles and the flag, centred in 52dp rail boxes, sit on the dashed centre line.
 * Changing one value without the other moves the icons off the lane.
 */
private val ROAD_LEFT = 11.dp
private val ROAD_WIDTH = 30.dp
private val AsphaltTop = Color(0xFF1B241D)
private val AsphaltBottom = Color(0xFF0E1710)

@Composable
fun SpecialTrainingRail(
    entries: List<SpecialEntry>,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // 底层：白色面板 + 边框 + 沥青跑道 + 虚线中线
        Canvas(modifier = Modifier.matchParentSize()) {
            val radius = CornerRadius(PANEL_RADIUS.toPx(), PANEL_RADIUS.toPx())
            drawRoundRect(color = Color.White, cornerRadius = radius)
            drawRoundRect(
                color = cardBorder,
                cornerRadius = radius,
                style = Stroke(width = 1.dp.toPx())
            )

            val roadLeftPx = ROAD_LEFT.toPx()
            val roadWidthPx = ROAD_WIDTH.toPx()
            // A corner radius of half the road width makes each end a semicircle, so the road is a
            // pill running the full panel height.
            val pillRadius = CornerRadius(roadWidthPx / 2f)

            // 沥青跑道（整段连续）
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(AsphaltTop, AsphaltBottom),
                    startY = 0f,
                    endY = size.height
                ),
                topLeft = Offset(roadLeftPx, 0f),
                size = Size(roadWidthPx, size.height),
                cornerRadius = pillRadius
            )

            val laneCx = roadLeftPx + roadWidthPx / 2f
            val lineInset = 4.dp.toPx()

            // 跑道描边（白色低透明度）
            val edgeColor = Color.White.copy(alpha = 0.10f)
            // Each edge line sits 4dp inside its road edge. The lines start and stop 15dp (half
            // the road width) from the ends, which keeps them on the straight part of the pill and
            // off the rounded caps.
            drawLine(
                color = edgeColor,
                start = Offset(roadLeftPx + lineInset, roadWidthPx / 2f),
                end = Offset(roadLeftPx + lineInset, size.height - roadWidthPx / 2f),
                strokeWidth = 1.dp.toPx()
            )
            drawLine(
                color = edgeColor,
                start = Offset(roadLeftPx + roadWidthPx - lineInset, roadWidthPx / 2f),
                end = Offset(roadLeftPx + roadWidthPx - lineInset, size.height - roadWidthPx / 2f),
                strokeWidth = 1.dp.toPx()
            )

            // 中线虚线
            val dashLen = 9.dp.toPx()
            // Dashes are 9dp on and 9dp off with phase 0, inset 4dp from top and bottom. Round
            // caps make each visible dash slightly longer than 9dp.
            drawLine(
                color = Color.White.copy(alpha = 0.52f),
                start = Offset(laneCx, 4.dp.toPx()),
                end = Offset(laneCx, size.height - 4.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLen, dashLen), 0f)
            )

            // 每行分割线
            val rowPx = ROW_HEIGHT.toPx()
            // Dividers start 4dp right of the road, at 45dp, and end 14dp before the right edge.
            val dividerX0 = (ROAD_LEFT + ROAD_WIDTH + 4.dp).toPx()
            // Dividers go only between consecutive checkpoint rows, at y = idx × 76dp. With three
            // entries they fall at 76dp and 152dp, with none above the finish row. With zero or
            // one entry the range is empty, but the road still fills the panel.
            for (idx in 1 until entries.size) {
                val y = idx * rowPx
                drawLine(
                    color = divider,
                    start = Offset(dividerX0, y),
                    end = Offset(size.width - 14.dp.toPx(), y),
                    strokeWidth = 0.8.dp.toPx()
                )
            }
        }

        // 顶层：内容行
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            entries.forEach { entry ->
                CheckpointRow(entry)
            }
            // The finish row always follows the entries, so an empty list still yields a 46dp
            // panel with the flag.
            FinishRow()
        }
    }
}

@Composable
private fun CheckpointRow(entry: SpecialEntry) {
    // The whole row, rail circle included, is the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT)
            .clickable { entry.onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 38dp circle is centred in a RAIL_WIDTH box that spans the row height. This puts it
        // on the lane centre, midway between dividers. Its white background covers the dashed line
        // behind it.
        Box(
            modifier = Modifier
                .width(RAIL_WIDTH)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // 关卡：白底彩色描边小圆点，内嵌专项图标
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border(2.dp, entry.accent, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The entry title doubles as the icon's content description.
                Image(
                    painter = painterResource(entry.icon),
                    contentDescription = entry.title,
                    modifier = Modifier.size(20.dp)
                )
            }
        }

        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 6.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives this column all the width not used by the 13dp arrow. Long text is
            // therefore ellipsized rather than pushing the arrow out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = entry.title,
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(6.dp))
                    // The tag chip shows the accent colour at full strength for its text, on a 12%
                    // alpha tint of the same colour.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(entry.accent.copy(alpha = 0.12f))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = entry.tag,
                            color = entry.accent,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    text = entry.sub,
                    color = textHint,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The arrow is decorative, so it has no content description.
            Image(
                painter = painterResource(R.drawable.ic_skill_arrow),
                contentDescription = null,
                modifier = Modifier.size(13.dp)
            )
        }
    }
}

@Composable
private fun FinishRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(FOOT_HEIGHT),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(RAIL_WIDTH)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // The pole sits at 26% of the 20dp width, about 5.2dp, and runs from the bottom to 1dp
            // below the top.
            Canvas(modifier = Modifier.size(20.dp)) {
                val poleX = size.width * 0.26f
                // 旗杆
                drawLine(
                    color = Color(0xFF7E8B80),
                    start = Offset(poleX, size.height),
                    end = Offset(poleX, 1.dp.toPx()),
                    strokeWidth = 1.8.dp.toPx(),
                    cap = StrokeCap.Round
                )
                // 旗帜
                val flag = Path().apply {
                    // The pennant is a triangle filled with the theme primary colour. It runs from
                    // the pole top out to 96% of the width at 26% height, then back to the pole at
                    // 52% height.
                    moveTo(poleX, 1.dp.toPx())
                    lineTo(size.width * 0.96f, size.height * 0.26f)
                    lineTo(poleX, size.height * 0.52f)
                    close()
                }
                drawPath(path = flag, color = primary)
            }
        }
        // Unlike the checkpoint rows, this row has no click handler and shows a fixed message.
        Text(
            text = "全部练完，进考场心里更有底",
            modifier = Modifier.padding(start = 6.dp, end = 12.dp),
            color = textHint,
            fontSize = 10.5.sp
        )
    }
}
