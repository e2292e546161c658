/*
 * Builds a device display name from manufacturer and model, capped at 80 characters.
 */
package ir.ixleza.merchant.data

import android.os.Build

object DeviceName {
    fun get(): String {
        val manufacturer = Build.MANUFACTURER?.trim()?.let { capitalizeWords(it) } ?: ""
        val model = Build.MODEL?.trim() ?: ""
        // Blank parts are dropped, so a missing manufacturer gives just the model, with no leading
        // space.
        val name = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ")
        if (name.isBlank()) return "Android"
        return name.take(80)
    }

    private fun capitalizeWords(s: String): String =
        s.split(" ").joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
        }
}
