package androidx.tracing

import android.graphics.Insets
import android.net.VpnService
import android.view.WindowInsets

/**
 * Each method forwards one call to a platform builder. These builder calls need API 29 or later,
 * so callers check the SDK level first.
 */
abstract class `Trace$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m(): WindowInsets.Builder {
            return WindowInsets.Builder()
        }

        @JvmStatic
        fun `m$3`(builder: WindowInsets.Builder, insets: Insets) {
            builder.setMandatorySystemGestureInsets(insets)
        }

        @JvmStatic
        fun m(windowInsets: WindowInsets): WindowInsets.Builder {
            // Starts from the given insets, so types not set afterwards keep their values.
            return WindowInsets.Builder(windowInsets)
        }

        @JvmStatic
        fun `m$1`(builder: WindowInsets.Builder, insets: Insets) {
            builder.setStableInsets(insets)
        }

        @JvmStatic
        fun `m$2`(builder: WindowInsets.Builder, insets: Insets) {
            builder.setSystemGestureInsets(insets)
        }

        @JvmStatic
        fun m(builder: VpnService.Builder) {
            builder.setMetered(false)
        }

        @JvmStatic
        fun m(builder: WindowInsets.Builder, insets: Insets) {
            builder.setSystemWindowInsets(insets)
        }

        @JvmStatic
        fun `m$4`(builder: WindowInsets.Builder, insets: Insets) {
            builder.setTappableElementInsets(insets)
        }
    }
}
