package ir.ixleza.merchant.ui.components

// رنگ‌ها به‌صورت ARGB
private const val PREVIEW_BG = 0xFFFFFFFF.toInt()
/**
 * toInt() keeps the ARGB bit pattern, so opaque colours become negative Ints.
 */
private const val PREVIEW_BG2 = 0xFFEDF5F2.toInt()
private const val INK = 0xFF0C2D2A.toInt()
private const val PLATE = 0xFFFFFFFF.toInt()
private const val MUTED = 0xFF5F7A72.toInt()
