/*
 * Suspends until the shared service locator's API returns the dashboard data response.
 */
package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.DashboardData
import ir.ixleza.merchant.data.ServiceLocator

internal suspend fun dashboardRequest(): ApiResponse<DashboardData> = ServiceLocator.api.dashboard()
