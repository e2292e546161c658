/*
 * Maps a list index to the key computed for that item.
 */
package ir.ixleza.merchant.ui.screens

internal class ReceiveItemsKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
