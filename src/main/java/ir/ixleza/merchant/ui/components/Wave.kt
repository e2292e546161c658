/*
 * Groups one wave's amplitude, phase, color, alpha and stroke width.
 */
package ir.ixleza.merchant.ui.components

import androidx.compose.ui.graphics.Color

private data class Wave(
    val ampDp: Float,
    val phase: Float,
    val color: Color,
    val alpha: Float,
    val strokeDp: Float,
)
