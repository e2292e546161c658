/*
 * Requests the application status through the API object held by ServiceLocator.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ServiceLocator

/**
 * Being private and suspending, it can only be called from coroutines within this file.
 */
private suspend fun fetchApplicationStatus() = ServiceLocator.api.applicationStatus()
