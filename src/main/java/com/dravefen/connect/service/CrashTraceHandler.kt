package com.dravefen.connect.service

import android.content.Context

import androidx.tracing.Trace

/** Records the crash, then hands it on to the previously installed handler. */
class CrashTraceHandler(
    private val previous: Thread.UncaughtExceptionHandler?,
    private val context: Context,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread?, e: Throwable?) {
        // runCatching keeps a failed write, or a null thread or throwable, from skipping the
        // previous handler.
        runCatching { Trace.write(context, thread!!, e!!) }
        previous?.uncaughtException(thread, e)
    }
}
