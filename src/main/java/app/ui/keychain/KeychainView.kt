/*
 * Compound view that inflates view_keychain into itself. It keeps a keychain, an angle and a
 * selection listener as plain mutable fields for other code to set, and KeychainClickListener
 * reads the listener and keychain at click time.
 */
package app.ui.keychain

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.data.Keychain
import com.brinovio.canblu.view.components.wave.WaveView

class KeychainView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var listener: KeychainSelectListener? = null
    var keychain: Keychain? = null
    var angle: Int = 0
    init {
        // Inflation has to come first, because the WaveView lookup below finds only views that
        // this inflation adds; if that id is absent, the requestLayout call throws.
        View.inflate(context, R.layout.view_keychain, this)
        // TODO move this to xml
        findViewById<WaveView>(R.id.viewKeychainImageWaves).requestLayout()

    }
}
