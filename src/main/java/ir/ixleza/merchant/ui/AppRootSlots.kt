/*
 * Holds composable lambdas as fields so they can be passed directly as content parameters. There
 * is a route body for the statement screen, the bell icon for a badge, and button labels typed for
 * RowScope. MainScaffold passes them as `composable(content = …)`, `BadgedBox(content = …)` and
 * `Button(content = …)`.
 */
package ir.ixleza.merchant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import ir.ixleza.merchant.ui.screens.StatementScreen

/**
 * Each body is built once with this object and shared by every caller.
 */
object AppRootSlots {

    /**
     * The receiver and parameter match the content type of Navigation's `composable`. The
     * back-stack entry is ignored, since StatementScreen takes no arguments.
     */
    internal val statementRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        StatementScreen()
    }

    /**
     * The BoxScope receiver is what BadgedBox expects for its content. The string is the icon's
     * content description and contains a zero-width non-joiner.
     */
    internal val notificationsIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Filled.Notifications, "اعلان\u200cها")
    }

    internal val viewReceiptLabel: @Composable RowScope.() -> Unit = {
        Text("مشاهده\u0654 رسید", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This label and the two below use RowScope because Button and OutlinedButton give their
     * content a Row. They set their own size and weight rather than inheriting the button's.
     */
    internal val stayButtonLabel: @Composable RowScope.() -> Unit = {
        Text("نه، می\u200cمانم", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    internal val exitButtonLabel: @Composable RowScope.() -> Unit = {
        Text("بله، خارج می\u200cشوم", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }

    internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("بعدا\u064b — بدون این دسترسی\u200cها ادامه بده", fontSize = 12.5.sp)
    }
}
