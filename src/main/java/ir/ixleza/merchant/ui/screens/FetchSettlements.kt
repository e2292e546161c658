/*
 * Suspends while the shared API client fetches settlements, always passing a limit of 10.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.SettlementsData

suspend fun fetchSettlements(): ApiResponse<SettlementsData> =
    ServiceLocator.api.settlements(limit = 10)
