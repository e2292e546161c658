/*
 * Suspends while the shared API client sends a settlement request whose body carries the given
 * amount.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.SettlementRequestBody
import ir.ixleza.merchant.data.SettlementRequestData

/**
 * rial is sent as a string, with no parsing or validation here.
 */
suspend fun requestSettlement(rial: String): ApiResponse<SettlementRequestData> =
    ServiceLocator.api.settlementRequest(SettlementRequestBody(rial))
