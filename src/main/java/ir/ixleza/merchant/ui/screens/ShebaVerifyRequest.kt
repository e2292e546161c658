package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.ServiceLocator
import ir.ixleza.merchant.data.ShebaBody

// شبا با پیشوندِ IR برای تأییدِ مالکیت فرستاده می‌شود.
suspend fun shebaVerifyRequest(digits: String) =
    ServiceLocator.api.shebaVerifyOwnership(ShebaBody("IR$digits"))
