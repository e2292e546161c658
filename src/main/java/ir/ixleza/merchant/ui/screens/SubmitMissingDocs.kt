package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.ApplicationStatusData
import ir.ixleza.merchant.data.RegisterDocBody
import ir.ixleza.merchant.data.callApi
import kotlinx.coroutines.CoroutineScope

private suspend fun submitMissingDocs(
    needed: List<String>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    captured: MutableState<Map<String, String>>,
    sentOk: MutableState<Boolean>,
    resubmitMode: MutableState<Boolean>,
    scope: CoroutineScope,
    onRefreshed: (ApplicationStatusData) -> Unit,
    loading: MutableState<Boolean>,
    status: MutableState<ApplicationStatusData>
) {
    // Clears the old error so it is not shown during this attempt.
    sending.value = true; error.value = null
    // Keeps the order of needed and skips codes with no captured image, so sending with nothing
    // captured sends an empty list.
    val docs = needed.mapNotNull { code ->
        val b64 = captured.value[code] ?: return@mapNotNull null
        // Uses the code itself as the label when DOC_LABELS has no entry for it.
        RegisterDocBody(DOC_LABELS[code] ?: code, code, b64)
    }
    val result = callApi { resubmitDocs(docs) }
    when (result) {
        is ApiOutcome.Ok -> {
            sending.value = false; sentOk.value = true; resubmitMode.value = false
            // refresh the real status
            loadMerchantStatus(scope, onRefreshed, loading, status, error)
        }
        is ApiOutcome.Err -> { sending.value = false; error.value = result.message }
        is ApiOutcome.Fail -> { sending.value = false; error.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید" }
    }
}
