package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.MeData
import ir.ixleza.merchant.data.ServiceLocator

// Loads the current merchant profile from the API.
internal suspend fun fetchMe(): ApiResponse<MeData> = ServiceLocator.api.me()
