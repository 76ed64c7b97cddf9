/*
 * Renders a store category as a small outline icon next to a cleaned-up, single-line title.
 * StoreCategoryLine feeds the raw title through storeCategoryDisplayTitle and passes the category
 * id and color to StoreCategoryIcon. StoreCategoryIcon trims and lowercases the id and draws a
 * matching glyph on a Canvas. Any id without a matching case gets a generic ring with three dots.
 * Every shape is scaled from the canvas size, so the same glyph works at any icon size.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import tv.eva.app.EvaAppearanceRuntime

// Replaces symbols (e.g. emoji) with spaces and collapses whitespace; falls back to the trimmed title if nothing is left.
fun storeCategoryDisplayTitle(title: String): String =
    title
        .replace(Regex("[^\\p{L}\\p{N}\\s/\\-&()+]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .ifBlank { title.trim() }

/**
 * Text and icon share one color, and the icon is boxed to iconSize, so the label reads as a single
 * tinted unit.
 */
@Composable
fun StoreCategoryLine(
    categoryId: String,
    title: String,
    fontSize: TextUnit,
    color: Color,
    iconSize: Dp = 13.dp,
    fontWeight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    // Vertical centering keeps the icon on the text's midline whatever fontSize is, with a fixed
    // 5.dp between them.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets its size only from this modifier, since a Canvas has no size of its own.
        StoreCategoryIcon(categoryId, Modifier.size(iconSize), color)
        // The title is cleaned first: "★ Players" becomes " Players", then trims to "Players". A
        // title made only of symbols, such as "★★", cleans to blank and is shown trimmed as given.
        Text(
            text = storeCategoryDisplayTitle(title),
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = 1,
        )
    }
}

// Icon shapes are laid out as fractions of the canvas width (w), height (h) and smaller side (s).
@Composable
fun StoreCategoryIcon(
    categoryId: String,
    modifier: Modifier = Modifier,
    color: Color = EvaAppearanceRuntime.colors.accent,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val s = size.minDimension
        // Stroke width is 9.5% of the smaller side, in pixels, with a floor of 1.4px. A 26px icon
        // gets 26 × 0.095 ≈ 2.47px, while a 12px icon would compute 1.14px and is raised to 1.4px.
        val stroke = Stroke(width = (s * 0.095f).coerceAtLeast(1.4f), cap = StrokeCap.Round)
        // Because the id is trimmed and lowercased, " Movies " and "MOVIES" both draw the movies
        // glyph. Empty or unknown ids fall through to the else branch.
        when (categoryId.trim().lowercase()) {
            "favorites" -> {
                // The heart starts at its bottom tip and is built from four cubic curves, with the
                // two lobes meeting at the top notch (0.50, 0.27).
                val path = Path().apply {
                    moveTo(w * 0.50f, h * 0.86f)
                    cubicTo(w * 0.42f, h * 0.78f, w * 0.16f, h * 0.60f, w * 0.16f, h * 0.36f)
                    cubicTo(w * 0.16f, h * 0.13f, w * 0.43f, h * 0.08f, w * 0.50f, h * 0.27f)
                    cubicTo(w * 0.57f, h * 0.08f, w * 0.84f, h * 0.13f, w * 0.84f, h * 0.36f)
                    cubicTo(w * 0.84f, h * 0.60f, w * 0.58f, h * 0.78f, w * 0.50f, h * 0.86f)
                    close()
                }
                drawPath(path, color, style = stroke)
            }
            "movies" -> {
                drawRoundRect(color, Offset(w * 0.13f, h * 0.30f), Size(w * 0.74f, h * 0.52f), CornerRadius(s * 0.07f, s * 0.07f), style = stroke)
                // A slanted bar rises from the rectangle's top-left corner toward the upper right.
                // Three short strokes at x = 0.29, 0.49 and 0.69 each lean 0.08 of the width to
                // the right, drawn at three quarters of the stroke width.
                drawLine(color, Offset(w * 0.16f, h * 0.30f), Offset(w * 0.80f, h * 0.13f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                listOf(0.29f, 0.49f, 0.69f).forEach { x ->
                    drawLine(color, Offset(w * x, h * 0.26f), Offset(w * (x + 0.08f), h * 0.15f), strokeWidth = stroke.width * 0.75f, cap = StrokeCap.Round)
                }
            }
            "tv_channels" -> {
                drawRoundRect(color, Offset(w * 0.13f, h * 0.32f), Size(w * 0.74f, h * 0.52f), CornerRadius(s * 0.08f, s * 0.08f), style = stroke)
                // Compose measures arc angles clockwise from 3 o'clock, so sweeping from 205° to
                // 335° traces only the upper part of each oval. Both ovals are centered near x =
                // 0.50, and useCenter = false leaves out the wedge lines.
                drawArc(color, 205f, 130f, false, Offset(w * 0.23f, h * 0.05f), Size(w * 0.54f, h * 0.46f), style = stroke)
                drawArc(color, 215f, 110f, false, Offset(w * 0.34f, h * 0.15f), Size(w * 0.32f, h * 0.27f), style = stroke)
                // The filled dot sits just below both arc centers, which are at about h × 0.28.
                drawCircle(color, s * 0.055f, Offset(w * 0.50f, h * 0.36f))
            }
            "iptv" -> {
                drawRoundRect(color, Offset(w * 0.12f, h * 0.24f), Size(w * 0.76f, h * 0.54f), CornerRadius(s * 0.10f, s * 0.10f), style = stroke)
                // One short horizontal line below the rectangle, plus two lines splaying outward
                // above it from y = 0.18 up to 0.07.
                drawLine(color, Offset(w * 0.38f, h * 0.88f), Offset(w * 0.62f, h * 0.88f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.42f, h * 0.18f), Offset(w * 0.30f, h * 0.07f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.58f, h * 0.18f), Offset(w * 0.70f, h * 0.07f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
            "file_transfer" -> {
                // The folder outline steps up from 0.30 to 0.20 of the height to form a tab at the
                // upper right.
                val folder = Path().apply {
                    moveTo(w * 0.10f, h * 0.30f)
                    lineTo(w * 0.37f, h * 0.30f)
                    lineTo(w * 0.45f, h * 0.20f)
                    lineTo(w * 0.88f, h * 0.20f)
                    lineTo(w * 0.88f, h * 0.78f)
                    lineTo(w * 0.10f, h * 0.78f)
                    close()
                }
                drawPath(folder, color, style = stroke)
                // An arrow shaft with two head strokes that all meet at (0.70, 0.49).
                drawLine(color, Offset(w * 0.27f, h * 0.49f), Offset(w * 0.70f, h * 0.49f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.62f, h * 0.40f), Offset(w * 0.70f, h * 0.49f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.62f, h * 0.58f), Offset(w * 0.70f, h * 0.49f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
            "vpn_proxy" -> {
                val shield = Path().apply {
                    moveTo(w * 0.50f, h * 0.08f)
                    lineTo(w * 0.82f, h * 0.21f)
                    lineTo(w * 0.76f, h * 0.62f)
                    quadraticTo(w * 0.69f, h * 0.82f, w * 0.50f, h * 0.93f)
                    quadraticTo(w * 0.31f, h * 0.82f, w * 0.24f, h * 0.62f)
                    lineTo(w * 0.18f, h * 0.21f)
                    close()
                }
                drawPath(shield, color, style = stroke)
                // The two check strokes share the point (0.46, 0.61), so they join into a single
                // tick.
                drawLine(color, Offset(w * 0.36f, h * 0.51f), Offset(w * 0.46f, h * 0.61f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.46f, h * 0.61f), Offset(w * 0.67f, h * 0.38f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
            "mods" -> {
                val hex = Path().apply {
                    moveTo(w * 0.50f, h * 0.08f)
                    lineTo(w * 0.84f, h * 0.28f)
                    lineTo(w * 0.84f, h * 0.70f)
                    lineTo(w * 0.50f, h * 0.92f)
                    lineTo(w * 0.16f, h * 0.70f)
                    lineTo(w * 0.16f, h * 0.28f)
                    close()
                }
                drawPath(hex, color, style = stroke)
                // The hub is filled, because no style is given. Each spoke starts 0.07 of the size
                // from the center, which on a square canvas is the hub's edge.
                drawCircle(color, s * 0.07f, Offset(w * 0.50f, h * 0.50f))
                drawLine(color, Offset(w * 0.50f, h * 0.43f), Offset(w * 0.50f, h * 0.24f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.44f, h * 0.55f), Offset(w * 0.29f, h * 0.66f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.56f, h * 0.55f), Offset(w * 0.71f, h * 0.66f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
            "launchers" -> {
                // The box side uses s, so the squares stay square on a non-square canvas. On a
                // square one they span 0.12–0.42 and 0.58–0.88, leaving even margins and a 0.16
                // gap.
                val box = s * 0.30f
                drawRoundRect(color, Offset(w * 0.12f, h * 0.14f), Size(box, box), CornerRadius(s * 0.05f, s * 0.05f), style = stroke)
                drawRoundRect(color, Offset(w * 0.58f, h * 0.14f), Size(box, box), CornerRadius(s * 0.05f, s * 0.05f), style = stroke)
                drawRoundRect(color, Offset(w * 0.12f, h * 0.58f), Size(box, box), CornerRadius(s * 0.05f, s * 0.05f), style = stroke)
                drawRoundRect(color, Offset(w * 0.58f, h * 0.58f), Size(box, box), CornerRadius(s * 0.05f, s * 0.05f), style = stroke)
            }
            "players" -> {
                // The ring is centered on the canvas. The triangle below is filled and pushed
                // right to x 0.43–0.70 so it looks centered inside the ring.
                drawCircle(color, s * 0.39f, center, style = stroke)
                val play = Path().apply {
                    moveTo(w * 0.43f, h * 0.31f)
                    lineTo(w * 0.43f, h * 0.69f)
                    lineTo(w * 0.70f, h * 0.50f)
                    close()
                }
                drawPath(play, color)
            }
            "other" -> {
                drawRoundRect(color, Offset(w * 0.19f, h * 0.32f), Size(w * 0.62f, h * 0.53f), CornerRadius(s * 0.08f, s * 0.08f), style = stroke)
                // A 160° arc from 190° forms a handle over the top edge of the rounded body.
                drawArc(color, 190f, 160f, false, Offset(w * 0.34f, h * 0.12f), Size(w * 0.32f, h * 0.36f), style = stroke)
            }
            "video_hosts" -> {
                // A wide rounded frame with a filled play triangle inside, drawn without the
                // players ring.
                drawRoundRect(color, Offset(w * 0.10f, h * 0.18f), Size(w * 0.80f, h * 0.64f), CornerRadius(s * 0.11f, s * 0.11f), style = stroke)
                val play = Path().apply {
                    moveTo(w * 0.43f, h * 0.34f)
                    lineTo(w * 0.43f, h * 0.66f)
                    lineTo(w * 0.68f, h * 0.50f)
                    close()
                }
                drawPath(play, color)
            }
            "all" -> {
                // The grid is centered from the real width and height. On a 100px square, total =
                // 29 × 2 + 11 = 69, so cells start at 15.5 and 55.5 on both axes.
                val cell = s * 0.29f
                val gap = s * 0.11f
                val total = cell * 2f + gap
                val left = (w - total) / 2f
                val top = (h - total) / 2f
                for (row in 0..1) {
                    for (column in 0..1) {
                        drawRoundRect(
                            color,
                            Offset(left + column * (cell + gap), top + row * (cell + gap)),
                            Size(cell, cell),
                            CornerRadius(s * 0.06f, s * 0.06f),
                            style = stroke,
                        )
                    }
                }
            }
            else -> {
                // Fallback glyph: a ring of radius 0.36 of the size with three filled dots stacked
                // vertically at 0.33, 0.50 and 0.67 of the height.
                drawCircle(color, s * 0.36f, center, style = stroke)
                drawCircle(color, s * 0.055f, Offset(w * 0.50f, h * 0.33f))
                drawCircle(color, s * 0.055f, Offset(w * 0.50f, h * 0.50f))
                drawCircle(color, s * 0.055f, Offset(w * 0.50f, h * 0.67f))
            }
        }
    }
}
