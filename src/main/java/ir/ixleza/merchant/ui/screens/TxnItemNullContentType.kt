/*
 * Returns null for any item, so all rows share one content type.
 */
package ir.ixleza.merchant.ui.screens

object TxnItemNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
