/*
 * Starts the AppState latency measurement from screen code through one function.
 */
package com.dravefen.connect.ui.screens

import com.dravefen.connect.model.AppState
import com.dravefen.connect.model.measureLatencies

internal fun startLatencyMeasure(app: AppState) { app.measureLatencies() }
