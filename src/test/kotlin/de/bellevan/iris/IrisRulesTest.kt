/*
 * Checks the app's rules without a screen. It covers the start and crash log, trimming of the log
 * file, one-time migration of old config keys and upsert order, the WebSocket URL, and parsing of
 * the daemon's status line. Tests read and write the app's files and preferences directly under
 * the names iris_log.txt, iris_crashes.txt and iris_config.
 */
package de.bellevan.iris

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App start and crash log, config and migration, log upkeep, and the rules that they rest on. */
@RunWith(RobolectricTestRunner::class)
class IrisRulesTest {
    /**
     * IrisApplication.onCreate has already run when the test starts, which is why the start line
     * is already in the log.
     */
    private val app = ApplicationProvider.getApplicationContext<IrisApplication>()
    private fun file(name: String) = File(app.filesDir, name)

    @Test
    fun startLogsAndCrashReachesLogsAndPreviousHandler() {
        assertTrue(file("iris_log.txt").readText().contains("Prozess gestartet"))
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var reached: Throwable? = null
        try {
            // Installed before the second onCreate, so the app's handler takes this one as its
            // previous handler. The finally block restores the real one.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
            app.onCreate()
            val boom = IllegalStateException("kaputt")
            // Calling the handler directly keeps the crash on this thread and synchronous.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, reached)
            assertTrue(file("iris_crashes.txt").readText().contains("IllegalStateException: kaputt"))
            assertTrue(file("iris_log.txt").readText().contains("CRASH: java.lang.IllegalStateException: kaputt"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun logOver256KiBKeepsItsNewerHalf() {
        // Emptying the file first makes the line numbers below count from zero.
        file("iris_log.txt").writeText("")
        repeat(3000) { IrisLog.log(app, "T", "Zeile $it " + "x".repeat(80)) }
        val lines = file("iris_log.txt").readLines()
        // ~110 Bytes je Zeile: bei ~2380 Zeilen halbiert, danach wieder angewachsen.
        assertTrue(file("iris_log.txt").length() <= 256 * 1024)
        // About 2380 lines reach 256 KiB; halving keeps about 1190, and the remaining 620 bring it
        // to about 1810, inside 1100..2300.
        assertTrue(lines.size in 1100..2300)
        // The kept lines are consecutive: 1810 lines start at "Zeile 1190 ". The trailing space
        // keeps "Zeile 1" from matching "Zeile 12".
        assertTrue(lines.first().contains("Zeile ${3000 - lines.size} ") && lines.last().contains("Zeile 2999 "))
    }

    @Test
    fun legacyConfigMigratesOnceAndUpsertReplaces() {
        val prefs = app.getSharedPreferences("iris_config", Context.MODE_PRIVATE)
        // commit is synchronous, so the keys are stored before the read below.
        prefs.edit().putString("token", "t-alt").putString("package_name", "com.alt.app").commit()
        assertEquals(listOf(IrisRegistration("com.alt.app", "t-alt")), IrisConfig.getRegistrations(app))
        // The first read both migrates the old keys and removes them.
        assertFalse(prefs.contains("token") || prefs.contains("package_name"))
        // Ein spaeter wieder auftauchender Altschluessel migriert nicht erneut.
        prefs.edit().putString("token", "t-neu").putString("package_name", "com.neu.app").commit()
        IrisConfig.upsertRegistration(app, "com.b.app", "t-b")
        // Upserting an existing package replaces its token and moves it to the end, so com.b.app
        // now comes first. The reappearing old keys add nothing.
        IrisConfig.upsertRegistration(app, "com.alt.app", "t-2")
        assertEquals(
            listOf(IrisRegistration("com.b.app", "t-b"), IrisRegistration("com.alt.app", "t-2")),
            IrisConfig.getRegistrations(app),
        )
        IrisConfig.removeRegistration(app, "com.b.app")
        assertEquals(listOf("com.alt.app"), IrisConfig.getRegistrations(app).map { it.packageName })
    }

    @Test
    fun websocketUrlTakesTheServersScheme() {
        IrisConfig.setServerUrl(app, "http://relay.local:8080/")
        // The scheme follows the server's: http becomes ws and https becomes wss. A trailing slash
        // is not doubled.
        assertEquals("ws://relay.local:8080/iris/connect/t1", IrisConfig.websocketUrl(app, "t1"))
        IrisConfig.setServerUrl(app, "https://push.example")
        assertEquals("wss://push.example/iris/connect/t1", IrisConfig.websocketUrl(app, "t1"))
    }

    @Test
    fun parseStatusLineReadsAppsAndToleratesBadInput() {
        val status = IrisStatus.parseStatusLine(
            """{"daemon_version":"2.0","apps":[{"package_name":"a","connected":true},""" +
                """{"connected":true},{"package_name":"b"},{"package_name":"a","connected":false}]}"""
        )
        // An entry without package_name is dropped, a missing connected counts as false, and a
        // repeated package takes its later value: "a" goes true, then false.
        assertEquals(DaemonStatus(true, "2.0", mapOf("a" to false, "b" to false)), status)
        // Unreadable text still means the daemon answered: running, with no version and no apps.
        assertEquals(DaemonStatus(true), IrisStatus.parseStatusLine("kein json"))
    }
}
