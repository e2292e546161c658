/*
 * Shows a switch bound to bio only when canBio is true, so on devices without biometrics nothing
 * is drawn.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.ixleza.merchant.data.Prefs

/** Biometric switch: turning it on prompts for biometrics, turning it off disables it right away. */
@Composable
internal fun BioSwitch(canBio: Boolean, ctx: Context, bio: MutableState<Boolean>) {
    if (canBio) {
        Switch(
            checked = bio.value,
            onCheckedChange = remember(ctx) {
                { req: Boolean ->
                    if (req) promptBiometric(ctx = ctx, bio = bio) else {
                        // Turning it off clears both the UI state and the persisted Prefs flag at
                        // once, then confirms with a short toast.
                        bio.value = false; Prefs.biometric = false
                        Toast.makeText(ctx, "اثر انگشت غیرفعال شد", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
}
