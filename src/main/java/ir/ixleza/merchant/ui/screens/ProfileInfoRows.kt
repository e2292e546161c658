/*
 * Draws the merchant profile's info card as a fixed sequence of InfoRow entries with a CardDivider
 * between each pair, so it must be invoked from a composable context. Values come mainly from the
 * nullable MeUser, with DashboardData used as a fallback only for the store category and the
 * acceptance status. Any missing value is shown as a dash. Only the phone row can be copied: it
 * writes the raw phone to the given ClipboardManager and shows a short toast through the supplied
 * Context. The class keeps no state of its own and rereads its constructor values on each
 * recomposition.
 */
package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.MeUser
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.theme.ixlezaSuccess

// Info rows (icon + label + value).
internal class ProfileInfoRows(
    private val phone: String,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val me: MeUser?,
    private val dash: DashboardData?,
    private val createdAt: String?,
) {
    @Composable
    operator fun invoke() {
        // A blank phone shows a dash and passes a null copyValue, so no copy action is offered.
        // Otherwise the prettified form is displayed, but the unformatted phone string is what
        // lands on the clipboard.
        InfoRow(
            Icons.Filled.Smartphone, "شماره موبایل",
            if (phone.isNotBlank()) Fmt.phonePretty(phone) else "—",
            subtitle = "شناسهٔ ورود پذیرنده",
            copyValue = if (phone.isNotBlank()) {
                { clipboard.setText(AnnotatedString(phone)); Toast.makeText(ctx, "کپی شد", Toast.LENGTH_SHORT).show() }
            } else null,
            bigValue = true,
        )
        CardDivider()
        // The category name from me takes precedence. The dashboard's category is used only when
        // the merchant, its category or its name is missing from me.
        InfoRow(
            Icons.Filled.Storefront, "صنف فروشگاه",
            me?.merchant?.category?.name ?: dash?.merchant?.category ?: "—",
            subtitle = "کارمزد و زمان‌بندی تسویه بر اساس صنف تعیین می‌شود",
        )
        CardDivider()
        InfoRow(
            Icons.Filled.CreditCard, "شمارهٔ شبا",
            me?.merchant?.shebaMasked ?: "—",
            subtitle = "تسویه‌های شما به این حساب انجام می‌شود",
            bigValue = true,
        )
        CardDivider()
        InfoRow(
            Icons.Filled.Badge, "کد ملی",
            me?.nationalCodeMasked ?: "—",
            subtitle = "برای امنیت، فقط ۴ رقم آخر نمایش داده می‌شود",
            bigValue = true,
        )
        CardDivider()
        // Read-only status rows.
        InfoRow(
            Icons.Filled.VerifiedUser, "استعلام ثبت‌احوال",
            if (me?.identityVerifiedAt != null) "تأیید شده"
            else if (me?.nationalCode != null) "تأیید شده" else "—",
            valueColor = ixlezaSuccess,
        )
        CardDivider()
        // A shebaVerified of true wins. Otherwise, a masked sheba being present means the check is
        // pending. Green is applied only in the verified case, and the pending and dash cases use
        // the neutral color.
        InfoRow(
            Icons.Filled.Verified, "استعلام مالکیت شبا",
            when {
                me?.merchant?.shebaVerified == true -> "تأیید شده"
                me?.merchant?.shebaMasked != null -> "در انتظار"
                else -> "—"
            },
            valueColor = if (me?.merchant?.shebaVerified == true)
                ixlezaSuccess else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        CardDivider()
        // Both the Jalali date and the relative time are derived from the same createdAt string.
        // When it is null, the row shows a dash and null is passed in place of the relative time.
        InfoRow(
            Icons.Filled.CalendarMonth, "تاریخ عضویت",
            if (createdAt != null) Fmt.jalaliDateOnly(createdAt) else "—",
            null,
            if (createdAt != null) Fmt.timeAgo(createdAt) else null,
        )
        CardDivider()
        // The status from me wins over the dashboard's. An unknown code shows me's raw status, or
        // the approved label when only the dashboard supplied it. Green is used only for an active
        // or approved status.
        val status = me?.merchant?.status ?: dash?.merchant?.status
        InfoRow(
            Icons.Filled.CheckCircle, "وضعیت پذیرندگی",
            when (status) {
                // For example, "PENDING_EXPERT" maps to the expert-waiting label in the neutral
                // color. An unrecognised code that only the dashboard supplied, such as "X", shows
                // the approved label, yet stays neutral rather than green, because the color check
                // below tests the raw code, not the label.
                null -> "—"
                "ACTIVE", "APPROVED" -> "تأییدشده"
                "PENDING" -> "در انتظار تأیید"
                "PENDING_MANAGER" -> "در انتظار مدیر"
                "PENDING_EXPERT" -> "در انتظار کارشناس"
                "REJECTED" -> "برگشت خورده"
                "SUSPENDED" -> "معلق"
                else -> me?.merchant?.status ?: "تأییدشده"
            },
            valueColor = if (status == "ACTIVE" || status == "APPROVED") ixlezaSuccess else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
