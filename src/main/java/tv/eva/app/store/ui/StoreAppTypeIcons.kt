/*
 * Draws the store's small vector icons with Compose Canvas: a favorite heart, a notification bell
 * and a release-type glyph, plus two compact badges built from them. Every point is a fraction of
 * the canvas width or height, so each shape scales to whatever size the caller's modifier gives.
 * Stroke widths and radii use minDimension instead, so line weight stays even on non-square
 * canvases. The heart and bell switch between a filled and an outlined form through their selected
 * flag. StoreModBadge reuses StoreReleaseTypeIcon for its MOD glyph, and StoreDeveloperBadge wraps
 * StoreStar in the same dark rounded background.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.eva.app.store.model.StoreReleaseType

/**
 * Draws a heart in the caller's color, filled when selected and outlined otherwise; it has no
 * intrinsic size, so the modifier must give the Canvas a size.
 */
@Composable
fun StoreFavoriteIcon(
    selected: Boolean,
    modifier: Modifier,
    color: Color,
) {
    Canvas(modifier) {
        // The path starts at the bottom tip (0.50, 0.86) and climbs the left lobe to the top notch
        // at (0.50, 0.28). It then mirrors that route on the right and returns to the tip. Every
        // control point is reflected around x = 0.5 (0.18 with 0.82, 0.07 with 0.93), which keeps
        // the heart symmetric.
        val heart = Path().apply {
            moveTo(size.width * 0.50f, size.height * 0.86f)
            cubicTo(
                size.width * 0.18f,
                size.height * 0.66f,
                size.width * 0.07f,
                size.height * 0.46f,
                size.width * 0.16f,
                size.height * 0.27f,
            )
            cubicTo(
                size.width * 0.25f,
                size.height * 0.08f,
                size.width * 0.44f,
                size.height * 0.13f,
                size.width * 0.50f,
                size.height * 0.28f,
            )
            cubicTo(
                size.width * 0.56f,
                size.height * 0.13f,
                size.width * 0.75f,
                size.height * 0.08f,
                size.width * 0.84f,
                size.height * 0.27f,
            )
            cubicTo(
                size.width * 0.93f,
                size.height * 0.46f,
                size.width * 0.82f,
                size.height * 0.66f,
                size.width * 0.50f,
                size.height * 0.86f,
            )
            close()
        }
        // The outline uses a stroke 9% of the smaller side, for example 2.16 px on a 24 px canvas;
        // round caps soften the joins where the curves meet.
        if (selected) {
            drawPath(heart, color)
        } else {
            drawPath(
                heart,
                color,
                style = Stroke(size.minDimension * 0.09f, cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Draws a bell with a clapper and a top stem; selection fills the body and enlarges the clapper.
 */
@Composable
fun StoreNotificationIcon(
    selected: Boolean,
    modifier: Modifier,
    color: Color,
) {
    Canvas(modifier) {
        // This stroke width is reused by the stem line below, so the outline and the stem share
        // one weight.
        val stroke = Stroke(size.minDimension * 0.085f, cap = StrokeCap.Round)
        // The bell body curves from the left rim (0.24, 0.66) up to the crown at (0.50, 0.18) and
        // down to (0.76, 0.66). It then closes with a flat lip at y = 0.72.
        val bell = Path().apply {
            moveTo(size.width * 0.24f, size.height * 0.66f)
            quadraticTo(
                size.width * 0.33f,
                size.height * 0.56f,
                size.width * 0.34f,
                size.height * 0.39f,
            )
            quadraticTo(
                size.width * 0.35f,
                size.height * 0.18f,
                size.width * 0.50f,
                size.height * 0.18f,
            )
            quadraticTo(
                size.width * 0.65f,
                size.height * 0.18f,
                size.width * 0.66f,
                size.height * 0.39f,
            )
            quadraticTo(
                size.width * 0.67f,
                size.height * 0.56f,
                size.width * 0.76f,
                size.height * 0.66f,
            )
            lineTo(size.width * 0.76f, size.height * 0.72f)
            lineTo(size.width * 0.24f, size.height * 0.72f)
            close()
        }
        // The clapper sits below the lip at y = 0.82. Its radius is 7.5% of the smaller side when
        // selected and 4.5% when not, for example 1.8 px against 1.08 px on 24 px.
        if (selected) {
            drawPath(bell, color)
            drawCircle(
                color,
                radius = size.minDimension * 0.075f,
                center = Offset(size.width * 0.50f, size.height * 0.82f),
            )
        } else {
            drawPath(bell, color, style = stroke)
            drawCircle(
                color,
                radius = size.minDimension * 0.045f,
                center = Offset(size.width * 0.50f, size.height * 0.82f),
            )
        }
        // The stem is drawn in both states, from y 0.10 down to the crown at 0.18, so it joins the
        // top of the body.
        drawLine(
            color,
            start = Offset(size.width * 0.50f, size.height * 0.10f),
            end = Offset(size.width * 0.50f, size.height * 0.18f),
            strokeWidth = size.minDimension * 0.085f,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Draws ORIGINAL as a twelve-sided seal with a four-pointed star; every other release type falls
 * into the else branch and gets the hexagon glyph.
 */
@Composable
fun StoreReleaseTypeIcon(
    type: StoreReleaseType,
    modifier: Modifier,
    color: Color,
) {
    Canvas(modifier) {
        val stroke = Stroke(size.minDimension * 0.085f, cap = StrokeCap.Round)
        if (type == StoreReleaseType.ORIGINAL) {
            // The twelve vertices are reflected around x = 0.5, giving a near-round outline that
            // spans 0.08 to 0.92 horizontally.
            val badge = Path().apply {
                moveTo(size.width * 0.50f, size.height * 0.06f)
                lineTo(size.width * 0.72f, size.height * 0.13f)
                lineTo(size.width * 0.87f, size.height * 0.30f)
                lineTo(size.width * 0.92f, size.height * 0.50f)
                lineTo(size.width * 0.87f, size.height * 0.70f)
                lineTo(size.width * 0.72f, size.height * 0.87f)
                lineTo(size.width * 0.50f, size.height * 0.94f)
                lineTo(size.width * 0.28f, size.height * 0.87f)
                lineTo(size.width * 0.13f, size.height * 0.70f)
                lineTo(size.width * 0.08f, size.height * 0.50f)
                lineTo(size.width * 0.13f, size.height * 0.30f)
                lineTo(size.width * 0.28f, size.height * 0.13f)
                close()
            }
            drawPath(badge, color, style = stroke)
            // Each quadratic control point lies near the center, which pulls the edges inward.
            // This makes four sharp points at top 0.22, right 0.76, bottom 0.78 and left 0.24.
            val mark = Path().apply {
                moveTo(size.width * 0.50f, size.height * 0.22f)
                quadraticTo(
                    size.width * 0.54f,
                    size.height * 0.43f,
                    size.width * 0.76f,
                    size.height * 0.50f,
                )
                quadraticTo(
                    size.width * 0.54f,
                    size.height * 0.57f,
                    size.width * 0.50f,
                    size.height * 0.78f,
                )
                quadraticTo(
                    size.width * 0.46f,
                    size.height * 0.57f,
                    size.width * 0.24f,
                    size.height * 0.50f,
                )
                quadraticTo(
                    size.width * 0.46f,
                    size.height * 0.43f,
                    size.width * 0.50f,
                    size.height * 0.22f,
                )
                close()
            }
            drawPath(mark, color)
            // center is the DrawScope center of the canvas, so the dot sits where the star's
            // points meet.
            drawCircle(color, size.minDimension * 0.045f, center)
        } else {
            // A six-vertex outline, pointed at top and bottom, with flat sides at x 0.16 and 0.84.
            val keycap = Path().apply {
                moveTo(size.width * 0.50f, size.height * 0.08f)
                lineTo(size.width * 0.84f, size.height * 0.28f)
                lineTo(size.width * 0.84f, size.height * 0.68f)
                lineTo(size.width * 0.50f, size.height * 0.90f)
                lineTo(size.width * 0.16f, size.height * 0.68f)
                lineTo(size.width * 0.16f, size.height * 0.28f)
                close()
            }
            // The outline ignores the color parameter and always uses this fixed three-color
            // gradient. With no start or end given, the gradient runs from the top-left to the
            // bottom-right of the drawing area.
            drawPath(
                keycap,
                brush = Brush.linearGradient(listOf(Color(0xFF45DED9), Color(0xFFB49BFF), Color(0xFFF49BCF))),
                style = stroke,
            )
            // A ring with a radius of 10% of the smaller side sits at the center. The three lines
            // below run from just outside it: up, to the lower left and to the lower right.
            drawCircle(color, size.minDimension * 0.10f, center, style = stroke)
            drawLine(
                color,
                Offset(size.width * 0.50f, size.height * 0.40f),
                Offset(size.width * 0.50f, size.height * 0.23f),
                strokeWidth = size.minDimension * 0.085f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width * 0.42f, size.height * 0.58f),
                Offset(size.width * 0.29f, size.height * 0.68f),
                strokeWidth = size.minDimension * 0.085f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width * 0.58f, size.height * 0.58f),
                Offset(size.width * 0.71f, size.height * 0.68f),
                strokeWidth = size.minDimension * 0.085f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * A white MOD glyph stacked over a bold "Mod" label on a dark rounded background, meant to sit
 * over list items.
 */
@Composable
fun StoreModBadge(
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color(0xFF24203D), RoundedCornerShape(5.dp))
            .padding(horizontal = 3.dp, vertical = 1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is 13 dp square; the column's 3 dp horizontal and 1 dp vertical padding keep
        // the background tight around it.
        StoreReleaseTypeIcon(
            type = StoreReleaseType.MOD,
            modifier = Modifier.size(13.dp),
            color = Color.White,
        )
        // Turning off font padding and fixing lineHeight at 11 sp keeps the label's height
        // predictable, so the badge stays compact.
        Text(
            text = "Mod",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = TextStyle(
                fontSize = 10.sp,
                lineHeight = 11.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/**
 * Background is applied before padding and size, so it covers the full 17 dp square (13 dp plus 2
 * dp on each side) around the filled star. The semantics modifier gives the star a fixed content
 * description for accessibility services.
 */
@Composable
fun StoreDeveloperBadge(
    modifier: Modifier = Modifier,
) {
    StoreStar(
        filled = true,
        modifier = modifier
            .background(Color(0xFF24203D), RoundedCornerShape(5.dp))
            .padding(2.dp)
            .size(13.dp)
            .semantics { contentDescription = "Обновляет разработчик" },
    )
}
