/*
 * Draws one document row whose icon and button text depend on whether that document is already
 * present. Tapping the button writes the row's type into a caller-owned state, which the caller
 * observes to start capture. The row never reads that state.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.ui.theme.ixlezaSuccess

/** یک ردیف مدرک: آیکون وضعیت + نام + توضیح + دکمهٔ عکس/دوباره. */
@Composable
fun DocumentRow(has: Boolean, type: String, capturingType: MutableState<String?>) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // has=true shows a check icon in the success colour, and false shows a camera icon in the
        // muted colour. The null content description means accessibility services do not announce
        // the icon.
        Icon(if (has) Icons.Filled.CheckCircle else Icons.Filled.CameraAlt, null, Modifier.size(24.dp), tint = if (has) ixlezaSuccess else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the icon and button, so long
        // hints wrap instead of pushing the button aside.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // An unknown type code falls back to showing the raw code.
            Text(DOC_LABELS[type] ?: type, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The hint line appears only when DOC_HINTS has an entry for this type.
            DOC_HINTS[type]?.let { Text(it, fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 15.sp) }
        }
        // First capture and retake trigger the same action; only the button label differs.
        TextButton(onClick = { capturingType.value = type }) { Text(if (has) "دوباره" else "عکس گرفتن", fontSize = 12.5.sp) }
    }
}
