/*
 * Static forwarders to WindowInsets.Builder and VpnService.Builder methods, marked @JvmStatic so
 * Java code can call them on the class without an instance. Each method makes exactly one builder
 * call with the arguments it is given. The abstract class only holds the companion.
 */
package com.dravefen.connect

import android.graphics.Insets
import android.net.VpnService
import android.view.WindowInsets

abstract class PlatformBuilders {
    companion object {
        @JvmStatic
        fun newWindowInsetsBuilder(): WindowInsets.Builder {
            return WindowInsets.Builder()
        }

        @JvmStatic
        fun setMandatorySystemGestureInsets(builder: WindowInsets.Builder, insets: Insets) {
            builder.setMandatorySystemGestureInsets(insets)
        }

        @JvmStatic
        fun newWindowInsetsBuilder(windowInsets: WindowInsets): WindowInsets.Builder {
            // Starts the builder from the values of an existing WindowInsets instead of empty
            // insets.
            return WindowInsets.Builder(windowInsets)
        }

        @JvmStatic
        fun setStableInsets(builder: WindowInsets.Builder, insets: Insets) {
            builder.setStableInsets(insets)
        }

        @JvmStatic
        fun setSystemGestureInsets(builder: WindowInsets.Builder, insets: Insets) {
            builder.setSystemGestureInsets(insets)
        }

        @JvmStatic
        fun setUnmetered(builder: VpnService.Builder) {
            // The metered flag is fixed to false, so the VPN network is reported as unmetered.
            builder.setMetered(false)
        }

        @JvmStatic
        fun setSystemWindowInsets(builder: WindowInsets.Builder, insets: Insets) {
            builder.setSystemWindowInsets(insets)
        }

        @JvmStatic
        fun setTappableElementInsets(builder: WindowInsets.Builder, insets: Insets) {
            builder.setTappableElementInsets(insets)
        }
    }
}
