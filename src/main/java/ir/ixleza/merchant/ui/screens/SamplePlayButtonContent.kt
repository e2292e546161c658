/*
 * Fills a button's row with a 16dp hearing icon, an 8dp gap and a 13sp label. The RowScope
 * receiver means it can only be invoked inside a row, such as a button's content lambda. The label
 * reads the shared samplePlaying state, so it switches between the playing text and the sound-test
 * text whenever that MutableState is changed elsewhere.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SamplePlayButtonContent(
    private val samplePlaying: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Filled.Hearing, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            if (samplePlaying.value) "در حال پخش…" else "تست صدا",
            fontSize = 13.sp
        )
    }
}
