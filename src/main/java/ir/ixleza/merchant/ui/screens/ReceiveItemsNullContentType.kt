/*
 * Content-type function that returns null for every item.
 */
package ir.ixleza.merchant.ui.screens

internal object ReceiveItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
