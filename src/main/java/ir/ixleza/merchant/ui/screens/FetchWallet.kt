/*
 * Suspends while the shared API client fetches wallet info, returning the response as is.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.WalletInfo

suspend fun fetchWallet(): ApiResponse<WalletInfo> = ServiceLocator.api.wallet()
