/*
 * Outcome of QrPayload.route: an accepted merchant code or a rejection message.
 */
package ir.ixleza.merchant.ui.components

sealed class QrRoute {
    data class Code(val code: String) : QrRoute()
    data class Rejected(val message: String) : QrRoute()
}
