/*
 * Waits 220 ms, then eases the card's rise value from wherever it is up to 1 over 600 ms,
 * suspending until the animation ends.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun animateCardRise(cardRise: Animatable<Float, AnimationVector1D>) {
    delay(220)
    cardRise.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
}
