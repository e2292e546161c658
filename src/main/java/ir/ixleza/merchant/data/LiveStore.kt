package ir.ixleza.merchant.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-scoped state holding the last known balance.
 */
object LiveStore {
  /** Merchant's current balance in rials, or null if not yet seen this run. */
  val balanceRial = MutableStateFlow<Long?>(null)

  /**
   * Null puts the balance back to the not-yet-seen state.
   */
  fun set(balanceRial: Long?) {
    LiveStore.balanceRial.value = balanceRial
  }
}
