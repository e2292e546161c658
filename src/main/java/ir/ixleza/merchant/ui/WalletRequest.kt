/*
 * Fetches wallet info through the shared API, the same call that paymentWalletRequest makes.
 */
package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.WalletInfo

internal suspend fun walletRequest(): ApiResponse<WalletInfo> = ServiceLocator.api.wallet()
