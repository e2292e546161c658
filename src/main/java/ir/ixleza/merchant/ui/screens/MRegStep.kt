/*
 * Models a multi-step flow as a closed set of steps, so an exhaustive when over MRegStep must
 * handle each one; object steps carry no data.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.IdentityNames

internal sealed class MRegStep {
    data object Phone : MRegStep()
    data class Terms(val identity: IdentityNames?) : MRegStep()
    /**
     * BirthDate, IdentityConfirm, Nc and SetPin all hold phone and tempToken, letting either value
     * pass between these steps unchanged.
     */
    data class BirthDate(val phone: String, val tempToken: String) : MRegStep()
    data class IdentityConfirm(val phone: String, val tempToken: String, val identity: IdentityNames) : MRegStep()
    data class Nc(val phone: String, val tempToken: String) : MRegStep()
    data class SetPin(val phone: String, val tempToken: String, val welcome: String?, val identity: IdentityNames?) : MRegStep()
    data class Otp(val phone: String) : MRegStep()
    data class StoreBasics(val identity: IdentityNames?) : MRegStep()
    data class Sheba(val identity: IdentityNames?) : MRegStep()
    data class Docs(val identity: IdentityNames?) : MRegStep()
    data object Submitting : MRegStep()
    data object Submitted : MRegStep()
}
