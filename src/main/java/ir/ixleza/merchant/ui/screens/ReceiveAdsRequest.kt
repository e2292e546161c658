package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.AdsData
import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator

/** Load the ads. */
internal suspend fun receiveAdsRequest(): ApiResponse<AdsData> =
    ServiceLocator.api.ads()
