/*
 * Chains a crash-logging handler before the previous default handler, then logs process start with
 * the version name.
 */
package de.bellevan.iris

import android.app.Application

class IrisApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { IrisLog.logCrash(this, thread, throwable) }
            defaultHandler?.uncaughtException(thread, throwable)
        }
        IrisLog.log(this, "App", "Prozess gestartet (versionName=${BuildConfig.VERSION_NAME})")
    }
}
