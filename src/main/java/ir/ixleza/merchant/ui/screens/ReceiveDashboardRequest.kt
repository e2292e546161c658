package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.ServiceLocator

/** Load the merchant dashboard. */
internal suspend fun receiveDashboardRequest(): ApiResponse<DashboardData> =
    ServiceLocator.api.dashboard()
