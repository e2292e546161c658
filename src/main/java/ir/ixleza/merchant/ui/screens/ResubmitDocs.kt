package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.MerchantRegisterData
import ir.ixleza.merchant.data.RegisterDocBody
import ir.ixleza.merchant.data.ResubmitDocsBody
import ir.ixleza.merchant.data.ServiceLocator

/** ارسال مجدد مدارک. */
suspend fun resubmitDocs(docs: List<RegisterDocBody>): ApiResponse<MerchantRegisterData> =
    ServiceLocator.api.merchantResubmitDocs(ResubmitDocsBody(docs))
