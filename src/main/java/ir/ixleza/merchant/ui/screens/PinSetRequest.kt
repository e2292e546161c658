package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.PinSetBody
import ir.ixleza.merchant.data.ServiceLocator

// رمز هم به‌عنوانِ رمز و هم به‌عنوانِ تکرارِ آن فرستاده می‌شود.
suspend fun pinSetRequest(phone: String, p: String, tempToken: String) =
    ServiceLocator.api.pinSet(PinSetBody(phone, p, p, tempToken))
