/*
 * Renders the body of a post-registration dialog that invites the user to turn on biometric
 * sign-in, with a title, an explanation, three numbered steps, a fingerprint icon and two buttons.
 * The class only holds the two callbacks and keeps no state of its own. The brand button runs
 * onEnable and the text button runs onDismiss, so closing the dialog and starting enrollment are
 * both left to the caller.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.ixleza.merchant.ui.components.BrandButton

internal class RegBiometricEnrollDialogContent(
    private val onEnable: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * As an operator, an instance is drawn by calling it like a function, for example content(),
     * inside the caller's dialog.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "ورود سریع با اثر انگشت / چهره",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "حساب شما ساخته شد — برای ورودهای بعدی بدون پیامک، همین حالا اثر انگشت را فعال کنید.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The steps are fixed strings drawn in list order, each with 4dp padding above and
            // below, so neighbouring lines sit 8dp apart.
            listOf(
                "۱. دکمه «فعال‌سازی» را بزنید",
                "۲. اجازه دسترسی به قفل صفحه را تأیید کنید",
                "۳. انگشت خود را روی حسگر بگذارید یا با چهره تأیید کنید",
            )
                .forEach { Text(it, Modifier.padding(vertical = 4.dp), fontSize = 13.sp) }
            Spacer(Modifier.height(12.dp))
            // The null content description marks the icon as decorative, and align overrides the
            // column's Start alignment for this child only.
            Icon(
                Icons.Filled.Fingerprint,
                null,
                Modifier
                    .size(56.dp)
                    .align(Alignment.CenterHorizontally),
                MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(14.dp))
            BrandButton(
                "فعال‌سازی",
                onEnable,
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Full width matches the BrandButton above it, so the two actions line up.
            TextButton(
                onDismiss,
                Modifier.fillMaxWidth(),
            ) { Text("بعداً", fontWeight = FontWeight.SemiBold) }
        }
    }
}
