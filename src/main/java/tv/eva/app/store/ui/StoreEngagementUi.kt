/*
 * Composables for a store app's engagement widgets: a counter row for downloads, favourites and
 * ratings, a five-star rating row, and a QR card. shortStoreCount turns raw counts into the short
 * labels the counter row shows, and StoreStar draws the star glyph used by both the counters and
 * each rating button. The rating row keeps no rating state of its own: the caller passes the
 * current rating, the saving flag and the status text, and gets taps back through onRate. The QR
 * card builds its own Coil image loader on the shared API client.
 */
package tv.eva.app.store.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.ImageLoader
import coil.compose.AsyncImage

import java.util.Locale

import tv.eva.app.EvaAppearanceRuntime
import tv.eva.app.EvaNetwork
import tv.eva.app.store.model.StoreApp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Picks the first threshold the value reaches. Locale.ROOT keeps a dot as the decimal separator
 * whatever the device locale is. Negative values fall through to the plain toString branch.
 */
internal fun shortStoreCount(value: Long): String = when {
    // 2_400_000 gives 2.4 formatted as "2.4M".
    value >= 1_000_000L -> String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0)
    // From 10_000 up the decimal is dropped, so 25_300 gives "25K".
    value >= 10_000L -> String.format(Locale.ROOT, "%.0fK", value / 1_000.0)
    // Below 10_000 one decimal is kept, so 1_540 gives "1.5K".
    value >= 1_000L -> String.format(Locale.ROOT, "%.1fK", value / 1_000.0)
    else -> value.toString()
}

@Composable
internal fun StoreStar(filled: Boolean, modifier: Modifier = Modifier) {
    // Filled stars use a fixed amber colour. Empty ones take the theme's muted text colour.
    val color = if (filled) Color(0xFFFFC857) else EvaAppearanceRuntime.colors.textMuted
    Canvas(modifier) {
        val path = Path()
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Five-pointed star: vertices alternate between outer and inner radius.
        repeat(10) { index ->
            val angle = Math.PI * index / 5.0 - Math.PI / 2.0
            // Even indices are outer points and odd ones are inner notches. Both use the shorter
            // side so the star fits a non-square canvas. At 23dp the outer radius is about 10.6dp
            // and the inner about 4.8dp.
            val radius = if (index % 2 == 0) min(size.width, size.height) * 0.46f
            else min(size.width, size.height) * 0.21f
            val x = cx + cos(angle).toFloat() * radius
            val y = cy + sin(angle).toFloat() * radius
            // Vertex 0 starts the contour and the rest connect to it. close() then joins the last
            // notch back to the top point.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // Empty stars are stroked at 1.5dp so the unrated slots still show an outline.
        drawPath(path, color, style = if (filled) Fill else Stroke(1.5.dp.toPx()))
    }
}

@Composable
internal fun StoreAppCounters(
    app: StoreApp,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
) {
    val textSecondary = EvaAppearanceRuntime.colors.textSecondary
    Row(
        modifier = modifier.semantics {
            contentDescription =
                "Скачиваний ${app.downloads}, в избранном ${app.favoritesCount}, оценок ${app.ratingCount}"
        },
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Download icon: downward arrow above a baseline.
        Canvas(Modifier.size(if (compact) 11.dp else 15.dp)) {
            val width = size.width
            val height = size.height
            // The coordinates are fractions of the canvas, so the same icon scales between 11dp
            // and 15dp. This line draws the shaft from the top down to 70% of the height.
            drawLine(textSecondary, Offset(width * 0.5f, 0f), Offset(width * 0.5f, height * 0.7f), 1.5.dp.toPx())
            // The two diagonals meet at the shaft tip to form the arrowhead.
            drawLine(textSecondary, Offset(width * 0.2f, height * 0.4f), Offset(width * 0.5f, height * 0.7f), 1.5.dp.toPx())
            drawLine(textSecondary, Offset(width * 0.8f, height * 0.4f), Offset(width * 0.5f, height * 0.7f), 1.5.dp.toPx())
            // The baseline sits at 95% of the height, under the arrow.
            drawLine(textSecondary, Offset(width * 0.1f, height * 0.95f), Offset(width * 0.9f, height * 0.95f), 1.5.dp.toPx())
        }
        Text(
            text = shortStoreCount(app.downloads),
            color = textSecondary,
            fontSize = if (compact) 9.sp else 12.sp,
            maxLines = 1,
        )
        // The heart is always drawn selected, in the accent colour. Here it only labels the count
        // and is not a toggle.
        StoreFavoriteIcon(
            selected = true,
            modifier = Modifier.size(if (compact) 12.dp else 16.dp),
            color = EvaAppearanceRuntime.colors.accent,
        )
        Text(
            text = shortStoreCount(app.favoritesCount),
            color = textSecondary,
            fontSize = if (compact) 9.sp else 12.sp,
            maxLines = 1,
        )
        // The star is filled and the average shown only when at least one rating exists. With zero
        // ratings the text is "-" instead of an average.
        StoreStar(app.ratingCount > 0L, Modifier.size(if (compact) 12.dp else 16.dp))
        Text(
            text = if (app.ratingCount > 0L) {
                String.format(Locale.ROOT, "%.1f", app.ratingAverage)
            } else "-",
            color = textSecondary,
            fontSize = if (compact) 9.sp else 12.sp,
            maxLines = 1,
        )
    }
}

@Composable
internal fun StoreRatingRow(
    app: StoreApp,
    myRating: Int,
    saving: Boolean,
    message: String,
    onRate: (Int) -> Unit,
    allowed: Boolean = true,
    eligibilityMessage: String = "",
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label changes once the user has a rating above zero.
        Text(if (myRating > 0) "Ваша оценка" else "Оценить", color = EvaAppearanceRuntime.colors.textSecondary, fontSize = 12.sp)
        // star runs from 1 to 5 and is the value passed to onRate. A star is filled when star <=
        // myRating, so 3 fills the first three and 0 fills none.
        repeat(5) { index ->
            val star = index + 1
            // remember inside repeat gives each of the five buttons its own focus flag. That flag
            // drives the motion value that sets the tint and the border.
            val focused = remember { mutableStateOf(false) }
            val motion = rememberStoreFocusMotion(focused.value)
            // Buttons are disabled while a save is running or when rating is not allowed, so
            // repeat taps cannot send another rating mid-save.
            Button(
                onClick = { onRate(star) },
                enabled = !saving && allowed,
                modifier = Modifier.size(38.dp).storeFocusLayer(motion, 8.dp).onFocusChanged { focused.value = it.isFocused }
                    .semantics { contentDescription = "Оценка $star из 5" },
                shape = RoundedCornerShape(8.dp), colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = motion.tint(EvaAppearanceRuntime.colors.surface)),
                border = motion.border(), contentPadding = PaddingValues(6.dp),
            ) { StoreStar(star <= myRating, modifier = Modifier.size(23.dp)) }
        }
        Text("(${app.ratingCount})", color = EvaAppearanceRuntime.colors.textMuted, fontSize = 11.sp)
        }
        // If the caller gives no eligibility text, a default "checking installed app" message is
        // shown.
        if (!allowed) {
            Text(
                eligibilityMessage.ifBlank { "Проверка установленного приложения..." },
                color = EvaAppearanceRuntime.colors.textSecondary,
                fontSize = 11.sp,
            )
        }
        // While saving, the saving text replaces any message.
        if (message.isNotBlank() || saving) {
            Text(if (saving) "Сохранение..." else message, color = EvaAppearanceRuntime.colors.textSecondary, fontSize = 11.sp)
        }
    }
}

@Composable
internal fun StoreQrCard(app: StoreApp, compact: Boolean) {
    val context = LocalContext.current
    // Keyed on context, so the loader is rebuilt only when the context changes. QR images load
    // through the same OkHttp client as the API calls.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context).okHttpClient(EvaNetwork.apiClient).build()
    }
    Column(
        modifier = Modifier.width(if (compact) 132.dp else 166.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The accessibility label falls back to a generic QR label when the description is blank.
        AsyncImage(
            model = app.qrImageUrl,
            contentDescription = app.qrDescription.ifBlank { "QR приложения" },
            imageLoader = imageLoader,
            modifier = Modifier.size(if (compact) 112.dp else 144.dp),
            contentScale = ContentScale.Fit,
        )
        // The caption is shown only when non-blank, capped at three lines with an ellipsis.
        if (app.qrDescription.isNotBlank()) {
            Text(
                text = app.qrDescription,
                modifier = Modifier.padding(top = 5.dp),
                color = Color.White,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}
