/*
 * Sets one fixed Russian content description on a semantics configuration so that accessibility
 * services can read it out.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

internal object DirectOrbitSemantics : Function1<SemanticsConfiguration, Unit> {
    override fun invoke(config: SemanticsConfiguration) {
        config.contentDescription = "Прямое подключение к узлу"
    }
}
