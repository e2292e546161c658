/*
 * Requests the full financial statement for a date range from the shared API client.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.StatementData
import java.time.LocalDate

/**
 * LocalDate.toString gives ISO yyyy-MM-dd text for both bounds, and nothing here checks that from
 * is not after to.
 */
suspend fun fetchStatement(from: LocalDate, to: LocalDate): ApiResponse<StatementData> =
    ServiceLocator.api.financialStatement(
        from = from.toString(),
        to = to.toString(),
        full = true,
    )
