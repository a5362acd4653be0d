/*
 * Starts latency measurement in the view model scope without suspending the caller.
 */
package com.dravefen.connect.model

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AppState.measureLatencies() {
    viewModelScope.launch {
        measureLatenciesNow()
    }
}
