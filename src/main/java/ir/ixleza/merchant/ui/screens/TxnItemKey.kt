/*
 * Maps a list index to the key computed for the transaction there.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.Txn

class TxnItemKey(
    private val key: (Txn) -> Any,
    private val items: List<Txn>
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any {
        return key(items[i])
    }
}
