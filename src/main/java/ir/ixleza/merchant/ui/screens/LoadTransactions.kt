package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.TxnListData

// Fetches only the latest transaction (first page, one item).
suspend fun loadTransactions(): ApiResponse<TxnListData> =
    ServiceLocator.api.transactions(page = 1, limit = 1)
