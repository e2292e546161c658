package ir.ixleza.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.TxnUi

/** Doc-style detail rows of the payment. */
private class PaymentPopupDetailsContent(
    private val reference: String?,
    private val payerCard: String?,
    private val payeeCard: String?,
    private val rail: String?,
    private val status: String?,
    private val description: String?,
    private val createdAtIso: String?,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(Modifier.padding(12.dp, 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            DocRow("شماره سند", reference?.let(Fmt::en) ?: "—", mono = true)
            DocDivider()
            DocRow("کارت پرداخت‌کننده", payerCard?.let(::payerCardLabel) ?: "—", mono = true)
            DocDivider()
            // The payee row and its divider appear only for a non-blank card, so a missing card
            // leaves no doubled divider.
            payeeCard?.takeIf { it.isNotBlank() }?.let {
                DocRow("کارت فروشگاه", Fmt.en(it), mono = true)
                DocDivider()
            }
            // A null rail still goes through railLabel(null), so its default label comes from
            // there, not from the dash.
            DocRow("نوع سند", rail?.let(TxnUi::railLabel) ?: TxnUi.railLabel(null))
            DocDivider()
            // A missing status falls back to a fixed label, not the dash used for other empty
            // fields.
            DocRow("وضعیت", status?.let(TxnUi::statusLabel) ?: "موفق")
            // The divider goes before the row, so skipping a blank description leaves no dangling
            // divider.
            if (!description.isNullOrBlank()) {
                DocDivider(); DocRow("توضیحات", description)
            }
            DocDivider()
            DocRow(
                "زمان ثبت",
                createdAtIso?.let { "${Fmt.jalaliDate(it)} — ${Fmt.clockFa(it)}" } ?: "—",
            )
        }
    }
}
