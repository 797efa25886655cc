/*
 * Sets up the app's look: a font family with four bundled weights, a theme composable that builds
 * a light color scheme, a typography and corner shapes and passes them to MaterialTheme, and a
 * small icon composable. The theme builds these values on each call and passes content through
 * unchanged. NavIcon reads the current content color, picks a drawing by its kind string, and
 * paints it with lines, circles and rectangles on a 24-unit grid. Any kind it does not match gets
 * one fixed drawing.
 */
package com.zalsalor.customer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only these four weights are bundled, so a style that asks for another weight, such as Light, is
 * served by the closest of them.
 */
val ZalsaLorFont = FontFamily(
    Font(R.font.google_sans_400, FontWeight.Normal),
    Font(R.font.google_sans_500, FontWeight.Medium),
    Font(R.font.google_sans_600, FontWeight.SemiBold),
    Font(R.font.google_sans_700, FontWeight.Bold)
)

@Composable
fun ZalsaLorCustomerTheme(content: @Composable () -> Unit) {
    // Each style below is a copy of this Material 3 default, so line height, letter spacing and
    // any size not overridden keep the library values.
    val defaultTypography = androidx.compose.material3.Typography()
    // Roles left out, such as onError and the tertiary group, keep the library's light defaults.
    // No dark scheme is built, so these colors stay the same in system dark mode.
    val colors = lightColorScheme(
        primary = Color(0xFF0067B8),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE5F0FA),
        onPrimaryContainer = Color(0xFF17384F),

        secondary = Color(0xFF087BC1),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFEAF3FB),
        onSecondaryContainer = Color(0xFF17384F),

        error = Color(0xFFB3261E),
        errorContainer = Color(0xFFFCE8E6),
        onErrorContainer = Color(0xFF8C1D18),

        background = Color(0xFFF5F8FB),
        onBackground = Color(0xFF1A1A1A),

        surface = Color.White,
        onSurface = Color(0xFF1A1A1A),
        surfaceVariant = Color(0xFFF0F5FA),
        onSurfaceVariant = Color(0xFF616161),

        outline = Color(0xFF9BAAB5),
        outlineVariant = Color(0xFFDCE5ED),

        surfaceContainerLow = Color(0xFFF7FAFD),
        surfaceContainer = Color(0xFFF2F7FC),
        surfaceContainerHighest = Color(0xFFEAF1F7)
    )

    // displayLarge and displayMedium are not passed, so those two styles keep the default font
    // family instead of ZalsaLorFont.
    val typography = androidx.compose.material3.Typography(
        displaySmall = defaultTypography.displaySmall.copy(fontSize = 30.sp, fontWeight = FontWeight.SemiBold, fontFamily = ZalsaLorFont),
        headlineLarge = defaultTypography.headlineLarge.copy(fontFamily = ZalsaLorFont),
        headlineMedium = defaultTypography.headlineMedium.copy(fontFamily = ZalsaLorFont),
        headlineSmall = defaultTypography.headlineSmall.copy(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = ZalsaLorFont),
        titleLarge = defaultTypography.titleLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = ZalsaLorFont),
        titleMedium = defaultTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = ZalsaLorFont),
        titleSmall = defaultTypography.titleSmall.copy(fontFamily = ZalsaLorFont),
        bodyLarge = defaultTypography.bodyLarge.copy(fontFamily = ZalsaLorFont),
        bodyMedium = defaultTypography.bodyMedium.copy(fontFamily = ZalsaLorFont),
        bodySmall = defaultTypography.bodySmall.copy(fontFamily = ZalsaLorFont),
        labelLarge = defaultTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = ZalsaLorFont),
        labelMedium = defaultTypography.labelMedium.copy(fontFamily = ZalsaLorFont),
        labelSmall = defaultTypography.labelSmall.copy(fontFamily = ZalsaLorFont)
    )

    // extraSmall and extraLarge are not set, so they keep their Material 3 defaults.
    val shapes = Shapes(
        small = RoundedCornerShape(6.dp),
        medium = RoundedCornerShape(10.dp),
        large = RoundedCornerShape(14.dp)
    )

    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        shapes = shapes,
        content = content
    )
}

@Composable
fun NavIcon(kind: String) {
    val tint = LocalContentColor.current
    // The drawing lambda is rebuilt only when tint or kind changes. Size is read inside it at draw
    // time, so a resize needs no new lambda.
    val draw = remember(tint, kind) {
        // Icons are laid out on a 24x24 grid scaled to the canvas width.
        val block: DrawScope.() -> Unit = {
            val u = size.width / 24f
            val stroke = 1.8f * u
            when (kind) {
                "Scan" -> {
                    // Draws an L at each corner of the 3..21 frame, each arm 5 units long and
                    // pointing inward; for the corner at x=21, y=3 the arms run 21→16 along y=3
                    // and 3→8 along x=21.
                    listOf(3f, 21f).forEach { x ->
                        listOf(3f, 21f).forEach { y ->
                            drawLine(tint, Offset(x * u, y * u), Offset((if (x == 3f) 8f else 16f) * u, y * u), stroke)
                            drawLine(tint, Offset(x * u, y * u), Offset(x * u, (if (y == 3f) 8f else 16f) * u), stroke)
                        }
                    }
                    drawRect(tint, Offset(8f * u, 8f * u), Size(8f * u, 8f * u), style = Stroke(stroke))
                }
                "History" -> {
                    // With no center given, the circle sits at the canvas center, so radius 9
                    // spans 3 to 21 on each axis.
                    drawCircle(tint, radius = 9f * u, style = Stroke(stroke))
                    drawLine(tint, Offset(12f * u, 6f * u), Offset(12f * u, 12f * u), stroke)
                    drawLine(tint, Offset(12f * u, 12f * u), Offset(16f * u, 14f * u), stroke)
                }
                "Exit", "Entry" -> {
                    // The Exit icon is the Entry icon mirrored horizontally.
                    fun x(v: Float) = if (kind == "Exit") 24f - v else v
                    // Entry draws a bracket over x 14..20 and an arrow from x 3 to a tip at 15.
                    // For Exit, x() maps 14→10, 20→4, 3→21 and 15→9, which puts the bracket on the
                    // left with the arrow pointing away from it.
                    drawLine(tint, Offset(x(14f) * u, 4f * u), Offset(x(20f) * u, 4f * u), stroke)
                    drawLine(tint, Offset(x(20f) * u, 4f * u), Offset(x(20f) * u, 20f * u), stroke)
                    drawLine(tint, Offset(x(14f) * u, 20f * u), Offset(x(20f) * u, 20f * u), stroke)
                    drawLine(tint, Offset(x(3f) * u, 12f * u), Offset(x(15f) * u, 12f * u), stroke)
                    drawLine(tint, Offset(x(11f) * u, 8f * u), Offset(x(15f) * u, 12f * u), stroke)
                    drawLine(tint, Offset(x(11f) * u, 16f * u), Offset(x(15f) * u, 12f * u), stroke)
                }
                else -> {
                    // Any kind not matched above gets this drawing: a baseline at y=20 and three
                    // bars at x 6, 12 and 18, rising from 16 to 11, 5 and 8.
                    drawLine(tint, Offset(4f * u, 20f * u), Offset(20f * u, 20f * u), stroke)
                    drawLine(tint, Offset(6f * u, 16f * u), Offset(6f * u, 11f * u), stroke)
                    drawLine(tint, Offset(12f * u, 16f * u), Offset(12f * u, 5f * u), stroke)
                    drawLine(tint, Offset(18f * u, 16f * u), Offset(18f * u, 8f * u), stroke)
                }
            }
        }
        block
    }
    // The canvas is fixed at 24dp, so one grid unit is 1dp in pixels and the stroke is 1.8dp wide.
    Canvas(Modifier.size(24.dp), onDraw = draw)
}
