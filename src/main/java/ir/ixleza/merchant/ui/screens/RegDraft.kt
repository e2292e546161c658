package ir.ixleza.merchant.ui.screens

/**
 * Empty strings mark fields not yet entered; the nullable fields use null instead.
 */
internal class RegDraft {
    var storeName: String = ""
    var ownerName: String = ""
    var ownerNc: String = ""        // کد ملی
    var storeAddress: String? = null
    var storePhone: String? = null

    // شبا و شناسه استعلام
    var sheba: String = ""
    var shebaVerificationId: String = ""

    var termsHash: String = ""
    var docIdCard: String? = null      // کارت ملی
    var docLicense: String? = null     // پروانه کسب
    var docSelfie: String? = null      // سلفی
}
