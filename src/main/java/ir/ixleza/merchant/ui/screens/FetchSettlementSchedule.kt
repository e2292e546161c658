/*
 * Suspends while the shared API client fetches the settlement schedule, returning its response
 * unchanged.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.SettlementScheduleData

suspend fun fetchSettlementSchedule(): ApiResponse<SettlementScheduleData> =
    ServiceLocator.api.settlementSchedule()
