/*
 * Maps a list index to the content type of the transaction at that index.
 */
package ir.ixleza.merchant.ui.screens

import ir.ixleza.merchant.data.Txn

class TxnItemContentType(
    private val contentType: (Txn) -> Any?,
    private val items: List<Txn>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
