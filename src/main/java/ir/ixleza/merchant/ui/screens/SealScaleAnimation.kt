/*
 * Springs the seal's scale to 1 with medium bounce and stiffness, so it overshoots a little before
 * settling. The call suspends until the spring comes to rest.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateSealScale(sealScale: Animatable<Float, AnimationVector1D>) {
    sealScale.animateTo(
        1f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)
    )
}
