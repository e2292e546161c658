package ir.ixleza.merchant.ui.screens

import androidx.compose.runtime.MutableState
import ir.ixleza.merchant.data.ApiOutcome
import ir.ixleza.merchant.data.MerchantRegisterBody
import ir.ixleza.merchant.data.RegisterDocBody
import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.VanityCardData
import ir.ixleza.merchant.data.callApi
import kotlinx.coroutines.delay

private suspend fun verifyShebaStep(digits: String, verifyingState: MutableState<Boolean>, errorState: MutableState<String?>, verifiedState: MutableState<String?>, ownerNameState: MutableState<String?>, bankNameState: MutableState<String?>) {
    // The verifying flag is reset in every branch below, and the old error is cleared before the
    // call.
    verifyingState.value = true
    errorState.value = null
    val outcome = callApi { shebaVerifyRequest(digits) }
    when {
        outcome is ApiOutcome.Ok -> {
            verifyingState.value = false
            // Both a match and a non-null verification id are required, and a failed check clears
            // any earlier id so a stale one cannot be submitted.
            if (outcome.data.matched && outcome.data.verificationId != null) {
                verifiedState.value = outcome.data.verificationId
                // A missing owner name becomes an empty string, but the bank name may stay null.
                ownerNameState.value = outcome.data.ownerName ?: ""
                bankNameState.value = outcome.data.bankName
            } else {
                verifiedState.value = null
                errorState.value = outcome.data.message ?: "این شبا به نام شما نیست — شبا باید به نام شخص متقاضی باشد"
            }
        }
        outcome is ApiOutcome.Err -> {
            verifyingState.value = false
            errorState.value = outcome.message
        }
        else -> {
            verifyingState.value = false
            errorState.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
        }
    }
}

private suspend fun fetchMe() = ServiceLocator.api.me()

private suspend fun submitMerchantRegister(draft: RegDraft, docs: List<RegisterDocBody>) = ServiceLocator.api.merchantRegister(MerchantRegisterBody(draft.storeName, null, draft.sheba, draft.ownerName, draft.ownerNc, draft.storePhone, draft.storeAddress, docs, draft.termsHash, draft.shebaVerificationId, "ANDROID_APP"))

private suspend fun submitRegistration(draft: RegDraft, onSubmitted: (VanityCardData) -> Unit, onFailed: () -> Unit, errorState: MutableState<String?>) {
    // Documents with no file are dropped, so this list may be empty.
    val docs = listOfNotNull(
        draft.docIdCard?.let { RegisterDocBody("کارت ملی یا شناسنامه", "national_id_card", it) },
        draft.docLicense?.let { RegisterDocBody("جواز کسب / جواز فعالیت", "business_license", it) },
        draft.docSelfie?.let { RegisterDocBody("سلفی با مدرک شناسایی", "selfie_with_id", it) }
    )
    val res = callApi { submitMerchantRegister(draft, docs) }
    when {
        res is ApiOutcome.Ok -> onSubmitted(res.data.reservedVipCard)
        res is ApiOutcome.Err -> {
            errorState.value = res.message
            // Keep the error visible for a moment before leaving the step
            delay(2600)
            onFailed()
        }
        else -> {
            errorState.value = "ارتباط با سرور برقرار نشد — دوباره تلاش کنید"
            delay(2600)
            onFailed()
        }
    }
}

private suspend fun fetchMerchantTerms() = ServiceLocator.api.merchantTerms()
