/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package ir.ixleza.merchant.ui.screens

internal class ReceiveItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
