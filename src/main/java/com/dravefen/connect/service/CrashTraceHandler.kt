package com.dravefen.connect.service

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Records the crash, then hands it on to the previously installed handler. */
class CrashTraceHandler(
    private val previous: Thread.UncaughtExceptionHandler?,
    private val context: Context,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread?, e: Throwable?) {
        // runCatching keeps a failed write, or a null thread or throwable, from skipping the
        // previous handler.
        runCatching { write(context, thread!!, e!!) }
        previous?.uncaughtException(thread, e)
    }

    companion object {
        /** The trace file: the last crash in the app's files. */
        fun file(context: Context) = File(context.filesDir, "crash-trace.txt")

        /** Writes the crash synchronously, before the previous handler ends the process. */
        fun write(context: Context, thread: Thread, throwable: Throwable) {
            val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
            file(context).writeText("$time, поток ${thread.name}\n$stack")
        }
    }
}
