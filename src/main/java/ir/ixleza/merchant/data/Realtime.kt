package ir.ixleza.merchant.data

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live channel to the server while the app is in the foreground: a WebSocket whose payment
 * messages go to [Fcm.paymentIncoming], the same flow a foreground push payment takes.
 */
object Realtime {
    @Volatile
    var connected = false
        private set
    private var socket: WebSocket? = null

    @Synchronized
    fun start() {
        if (socket != null) return
        val token = Session.access() ?: return
        val req = Request.Builder()
            .url("${ServerConfig.baseUrl()}/api/v1/merchant/live")
            .header("Authorization", "Bearer $token")
            .build()
        socket = ServiceLocator.plainHttp.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = runCatching { ServiceLocator.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                if (o["type"]?.jsonPrimitive?.contentOrNull?.uppercase() != "PAYMENT") return
                Fcm.paymentIncoming(
                    Fcm.IncomingPayment(
                        o["amountRial"]?.jsonPrimitive?.longOrNull ?: 0L,
                        o["payerCard"]?.jsonPrimitive?.contentOrNull,
                        o["reference"]?.jsonPrimitive?.contentOrNull,
                    )
                )
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                ended(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended(webSocket)
        })
    }

    @Synchronized
    fun stop() {
        socket?.close(1000, null)
        socket = null
        connected = false
    }

    @Synchronized
    private fun ended(ws: WebSocket) {
        if (socket === ws) { socket = null; connected = false }
    }
}
