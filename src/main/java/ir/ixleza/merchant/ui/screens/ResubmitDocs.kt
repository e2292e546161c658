package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.MerchantRegisterData
import ir.ixleza.merchant.data.RegisterDocBody
import ir.ixleza.merchant.data.ResubmitDocsBody
import ir.ixleza.merchant.data.ServiceLocator

/** ارسال مجدد مدارک. */
suspend fun resubmitDocs(docs: List<RegisterDocBody>): ApiResponse<MerchantRegisterData> =
    ServiceLocator.api.merchantResubmitDocs(ResubmitDocsBody(docs))

/** نوع مدرک → dataUrl، به همان شکلی که صفحهٔ وضعیت درخواست (MerchantStatusScreen) مدارک برگشتی را می‌سازد. */
internal suspend fun resubmitDocuments(docs: Map<String, String>): ApiResponse<MerchantRegisterData> =
    resubmitDocs(docs.map { (code, b64) -> RegisterDocBody(DOC_LABELS[code] ?: code, code, b64) })
