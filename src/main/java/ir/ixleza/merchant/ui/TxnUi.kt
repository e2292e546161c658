package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.Txn

/**
 * Persian labels and list buckets for transactions. The API's codes are matched as sent (upper
 * case); settlement and refund types are recognised by the words in their code.
 */
object TxnUi {
    /** Customer payments into the store whose row may come without an entry direction. */
    private val INCOME_TYPES = setOf("PAYMENT", "DEPOSIT", "MERCHANT_PAYMENT", "QR_PAYMENT")

    private fun isSettlement(type: String?) = type?.contains("SETTLE") == true
    private fun isRefund(type: String?) = type != null && ("REFUND" in type || "REVERS" in type)

    /**
     * The type chip a transaction falls under on the transactions screen: "SETTLEMENT", "REFUND",
     * "INCOME" (money coming in) or "OTHER" (e.g. the store's own purchases), which has no chip.
     */
    fun filterBucket(t: Txn): String = bucket(t.type, t.entryDirection)

    private fun bucket(type: String?, direction: String?): String = when {
        isSettlement(type) -> "SETTLEMENT"
        isRefund(type) -> "REFUND"
        direction == "CREDIT" || (direction == null && type in INCOME_TYPES) -> "INCOME"
        else -> "OTHER"
    }

    /** The formal title of a transaction row, from its type and entry direction. */
    fun formalTitle(t: Txn): String = title(t.type, t.entryDirection)

    private fun title(type: String?, direction: String?): String = when {
        type == "MERCHANT_PURCHASE" -> "پرداخت به پذیرنده"
        isSettlement(type) -> "تسویه به حساب بانکی"
        isRefund(type) -> if (direction == "DEBIT") "برگشت وجه به مشتری" else "برگشت وجه"
        bucket(type, direction) == "INCOME" -> "دریافت وجه از مشتری"
        type?.contains("FEE") == true -> "کارمزد"
        direction == "DEBIT" -> "برداشت از صندوق"
        else -> "تراکنش صندوق"
    }

    /** The document type shown for a payment rail; a missing or unknown rail is a wallet payment. */
    fun railLabel(rail: String?): String = when (rail) {
        "MERCHANT_PURCHASE" -> "پرداخت به پذیرنده"
        "QR", "MERCHANT_QR" -> "پرداخت با کد QR"
        "CARD", "SHETAB" -> "کارت بانکی (شتاب)"
        "IPG", "GATEWAY" -> "درگاه پرداخت اینترنتی"
        "SETTLEMENT", "PAYA", "SATNA" -> "تسویه بانکی"
        else -> "پرداخت از کیف پول کارنیلا"
    }

    /** The Persian status of a transaction; an unknown code is shown as sent. */
    fun statusLabel(status: String): String = when (status) {
        "COMPLETED", "SUCCESS" -> "موفق"
        "PENDING", "PROCESSING" -> "در انتظار"
        "FAILED" -> "ناموفق"
        "REVERSED", "REFUNDED" -> "برگشت خورده"
        "CANCELLED", "CANCELED" -> "لغو شده"
        else -> status
    }
}
