package de.bellevan.iris

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.bellevan.iris.stubs.IrisDaemon
import de.bellevan.iris.stubs.ServiceHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bridge, the daemon status query and the daemon card, against the irisd stand-in. */
@RunWith(RobolectricTestRunner::class)
class IrisDaemonBridgeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The version "9.9" is what STATUS reports, as checked in the second test.
     */
    private val daemon = IrisDaemon("9.9")
    private val host = ServiceHost()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Services stop before the daemon closes, so the bridge ends against an open socket.
        host.stopAll()
        daemon.close()
    }

    private fun waitFor(what: String, done: () -> Boolean) = compose.waitFor(host, what, done)

    private fun shows(text: String) = compose.shows(text)

    @Test
    fun daemonCardFollowsTheDaemon() {
        daemon.start()
        waitFor("Running") { shows("Running") }
        daemon.close()
        // Also requiring that no "Running" remains keeps the wait from passing while both texts
        // briefly show.
        waitFor("Stopped") { shows("Stopped") && !shows("Running") }
    }

    @Test
    fun statusComesFromTheDaemonElseFromThePushService() = runBlocking {
        listOf("com.a", "com.b", "com.c").forEach { IrisConfig.upsertRegistration(app, it, "t-$it") }
        // The push service's static status for com.c is set here and reset to null at the end, so
        // it does not carry into other tests.
        IrisPushService.setStatus("com.c", true)
        // With no daemon listening, the query gives DaemonStatus(false), and only com.c is
        // connected, from the push service.
        assertEquals(DaemonStatus(false), IrisStatus.queryDaemon())
        assertEquals(mapOf("com.a" to false, "com.b" to false, "com.c" to true), IrisStatus.appConnectionStatus(app))

        daemon.start()
        daemon.setApp("com.a", true)
        daemon.setApp("com.b", false)
        // com.fremd is not registered: the daemon lists it, but appConnectionStatus below reports
        // only the three registered apps.
        daemon.setApp("com.fremd", true)
        assertEquals(
            DaemonStatus(true, "9.9", mapOf("com.a" to true, "com.b" to false, "com.fremd" to true)),
            IrisStatus.queryDaemon(),
        )
        // With the daemon up, its answer decides each registered app. com.c turns false although
        // the push service still says true, because the daemon does not list it.
        assertEquals(mapOf("com.a" to true, "com.b" to false, "com.c" to false), IrisStatus.appConnectionStatus(app))
        IrisPushService.setStatus("com.c", null)
    }

    @Test
    fun bridgeHandsDaemonPushesOn() {
        val received = app.receivePushes()
        IrisConfig.upsertRegistration(app, "com.dritte.app", "t1")
        IrisConfig.setServerUrl(app, "http://localhost:1") // kein Relay: der Push-Service verbindet nie
        IrisDelivery.start(app)
        // host.run turns the startService recorded by IrisDelivery.start into a running
        // IrisPushService.
        host.run()
        assertTrue(host.isRunning(IrisPushService::class.java))
        daemon.start()
        // A second start, now with the daemon reachable, is expected to run the bridge and stop
        // the push service.
        IrisDelivery.start(app)
        host.run()
        assertTrue(host.isRunning(IrisBridgeService::class.java))
        assertFalse(host.isRunning(IrisPushService::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 2 carries the bridge's text. The wait also needs the bridge's connection
        // counted at the daemon before anything is pushed.
        waitFor("bridge") {
            notifications.getNotification(2)?.extras?.getCharSequence("android.text") == "Verbunden mit Systemdienst" &&
                daemon.bridgeCount() == 1
        }
        // Kaputte Zeilen und solche ohne package_name fallen weg.
        daemon.send("{kein json")
        daemon.send("""{"title":"ohne Paket"}""")
        // The count is 1 because STATUS connections leave the daemon's list after their answer, so
        // only the bridge gets the line.
        assertEquals(1, daemon.push("com.dritte.app", "Hallo", "Welt", mapOf("id" to 7)))
        waitFor("broadcast") { received.isNotEmpty() }
        val push = received.single()
        assertEquals("com.dritte.app", push.`package`)
        assertEquals("com.dritte.app", push.getStringExtra("package_name"))
        assertEquals("Hallo", push.getStringExtra("title"))
        assertEquals("Welt", push.getStringExtra("body"))
        // The number keeps the form 7 here, while the relay test expects 7.0 for the same data.
        assertEquals("""{"id":7}""", push.getStringExtra("data_json"))
        // Endet die Bruecke, endet auch ihre Verbindung zum Daemon.
        IrisDelivery.stop(app)
        host.run()
        waitFor("bridge closed") { daemon.bridgeCount() == 0 }
    }
}
