package ir.ixleza.merchant

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import ir.ixleza.merchant.ui.AppRoot
import ir.ixleza.merchant.ui.theme.IxlezaTheme

/** The launcher activity; a FragmentActivity because the biometric prompt needs one. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { IxlezaTheme { AppRoot() } }
    }
}
