/*
 * Lays out the body of a biometric enrollment prompt: a title and subtitle, three numbered steps,
 * a fingerprint icon and two full-width actions. It keeps no state and draws no frame of its own.
 * The primary button calls onEnable and the text button calls onDismiss, so the caller decides
 * what each action does.
 */
package ir.ixleza.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.ixleza.merchant.ui.components.BrandButton

@Composable
fun BiometricEnrollDialogContent(onEnable: () -> Unit, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ورود سریع با اثر انگشت / چهره", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "مرحله‌به‌مرحله با هم فعالش می‌کنیم — فقط یک تأیید لازم است.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The steps are built from a list, so changing one means editing only its string. The
        // Persian numeral is written into each string rather than computed, so the numbering must
        // be kept in order by hand.
        listOf(
            "۱. دکمه «فعال‌سازی» را بزنید",
            "۲. اجازه دسترسی به قفل صفحه را تأیید کنید",
            "۳. انگشت خود را روی حسگر بگذارید یا با چهره تأیید کنید",
        ).forEach {
            Text(
                text = it,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        // A null contentDescription makes accessibility services skip the icon, which only echoes
        // the title. align centers this one child and overrides the column's Start alignment.
        Icon(
            imageVector = Icons.Filled.Fingerprint,
            contentDescription = null,
            modifier = Modifier
                .size(56.dp)
                .align(Alignment.CenterHorizontally),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(14.dp))
        // onEnable is passed straight through, so any system prompt or permission flow runs in the
        // caller, not here.
        BrandButton(
            text = "فعال‌سازی",
            onClick = onEnable,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Dismiss is a low-emphasis TextButton below the main action, also full width so both tap
        // targets line up.
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text("بعداً")
        }
    }
}
