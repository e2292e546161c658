package ir.ixleza.merchant.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** MainActivity's content. */
@Composable
fun AppRoot() {
    Text("ixleza")
}
