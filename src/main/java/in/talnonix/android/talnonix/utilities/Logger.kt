/*
 * Gates Android log calls by a process-wide minimum level and forwards selected exceptions to
 * Firebase Crashlytics. Levels compare by enum order, so a call is written only when its level is
 * at or above loglevel, and OFF silences all four methods.
 */
package `in`.talnonix.android.talnonix.utilities

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.HashMap

object Logger {
    @JvmStatic
    fun error(tag: String, message: String, exception: Throwable? = null, logInFirebase: Boolean = true) {
        // Errors go to Crashlytics by default, but only when an exception is supplied.
        if (loglevel > LogLevel.ERROR) return
        Log.e(tag, message, exception)
        if (!logInFirebase || exception == null) return
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    @JvmStatic
    fun warn(
        tag: String,
        message: String,
        exception: Throwable? = null,
        logInFirebase: Boolean = false,
        custom_keys: HashMap<String, String>? = null
    ) {
        if (loglevel > LogLevel.WARN) return
        Log.w(tag, message, exception)
        // Warnings reach Crashlytics only on opt-in and with an exception; the custom keys are set
        // first so that they accompany this report.
        if (!logInFirebase || exception == null) return
        if (custom_keys != null) {
            for ((key, value) in custom_keys.entries) {
                FirebaseCrashlytics.getInstance().setCustomKey(key, value)
            }
        }
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        if (loglevel > LogLevel.INFO) return
        Log.i(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        if (loglevel > LogLevel.DEBUG) return
        Log.d(tag, message)
    }

    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR, OFF
    }


    /**
     * With the default of WARN, info and debug messages are dropped until setLogLevel lowers the
     * level.
     */
    private var loglevel: LogLevel = LogLevel.WARN

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        synchronized(Logger::class.java) {
            loglevel = level
        }
    }

}
