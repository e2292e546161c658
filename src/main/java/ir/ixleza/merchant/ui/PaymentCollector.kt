/*
 * Turns a flow of incoming payments into calls to MainScaffold.handlePaymentReceived, passing
 * along every state holder given to the constructor. Each payment becomes a small JSON object and
 * is handled on the handler's thread, not the collecting coroutine's.
 */
package ir.ixleza.merchant.ui

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.Fcm
import ir.ixleza.merchant.data.WalletInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Forwards incoming payments to the main thread as a JSON payload.
class PaymentCollector(
    private val mainHandler: Handler,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val popup: MutableState<PaymentPopupData?>,
    private val pulseRef: MutableState<String?>,
    private val refreshTick: MutableState<Int>,
    private val bellPulse: MutableState<Int>,
    private val socketCards: MutableState<Map<String, String>>,
    private val loading: MutableState<Boolean>,
    private val dash: MutableState<DashboardData?>,
    private val wallet: MutableState<WalletInfo?>
) : FlowCollector<Fcm.IncomingPayment> {
    override suspend fun emit(ip: Fcm.IncomingPayment) {
        // emit returns once the block is queued, so the collector never waits for the handling to
        // finish.
        mainHandler.post {
            MainScaffold.handlePaymentReceived(ctx, scope, popup, pulseRef, refreshTick, bellPulse, socketCards, loading, dash, wallet,
                buildJsonObject {
                    // The amount travels as a string, for example 50000 becomes "50000".
                    put("amount", ip.amountRial.toString())
                    // A null payerCard or reference leaves its key out of the object entirely
                    // rather than writing a JSON null.
                    ip.payerCard?.let { put("payerCard", it) }
                    ip.reference?.let { put("reference", it) }
                }
            )
        }
    }
}
