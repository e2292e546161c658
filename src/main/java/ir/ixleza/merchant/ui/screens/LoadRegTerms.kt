package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.MerchantTermsData
import ir.ixleza.merchant.data.callApi

// Fetch the merchant terms; on failure the error text is stored in loadError.
internal suspend fun loadRegTerms(
    terms: MutableState<MerchantTermsData>,
    loadError: MutableState<String>,
) {
    // Failures leave terms unchanged, and success never clears loadError; Fail stores fixed text
    // instead of a server message.
    when (val outcome = callApi { fetchMerchantTerms() }) {
        is ApiOutcome.Ok -> terms.value = outcome.data
        is ApiOutcome.Err -> loadError.value = outcome.message
        is ApiOutcome.Fail -> loadError.value = "ارتباط با سرور برقرار نشد"
    }
}
