/*
 * Fetches the application status through the shared ServiceLocator API client.
 */
package ir.ixleza.merchant.ui

import ir.ixleza.merchant.data.ApiResponse
import ir.ixleza.merchant.data.ApplicationStatusData
import ir.ixleza.merchant.data.ServiceLocator

suspend fun fetchApplicationStatus(): ApiResponse<ApplicationStatusData> {
    // The ApiResponse is passed back to the caller exactly as returned.
    return ServiceLocator.api.applicationStatus()
}
