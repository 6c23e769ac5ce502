/*
 * Sends the app's debug, warning and error lines to Android's log, with all three entry points
 * going through one private dispatcher.
 */
package com.garderel.shared.logging

import android.util.Log
import com.garderel.data.Logger

/** Logger of debug builds: writes to Android's log. */
class PlatformLogger : Logger {
    override fun d(tag: String, message: () -> String) = write(LogLevel.DEBUG, tag, null, message)
    override fun e(tag: String, throwable: Throwable?, message: () -> String) = write(LogLevel.ERROR, tag, throwable, message)
    override fun w(tag: String, throwable: Throwable?, message: () -> String) = write(LogLevel.WARN, tag, throwable, message)

    /**
     * The message lambda is called here, once per log call, and the throwable is handed to the
     * matching android.util.Log method unchanged.
     */
    private fun write(level: LogLevel, tag: String, throwable: Throwable?, message: () -> String) {
        when (level) {
            LogLevel.DEBUG -> Log.d(tag, message(), throwable)
            LogLevel.WARN -> Log.w(tag, message(), throwable)
            LogLevel.ERROR -> Log.e(tag, message(), throwable)
        }
    }
}
