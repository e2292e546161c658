package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of POST /auth/check: whether the phone has an account, a PIN, and a PIN lock. */
@Serializable
data class AuthCheckData(
    val exists: Boolean = false,
    val hasPin: Boolean = false,
    val pinLocked: Boolean = false,
    val pinLockMinutes: Int = 0,
)
