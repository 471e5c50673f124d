package de.bellevan.iris

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.bellevan.iris.stubs.IrisRelay
import de.bellevan.iris.stubs.ServiceHost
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

/** Jobs 2 to 5 through the screen and the services, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class IrisRelayJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val relay = IrisRelay().start()
    private val host = ServiceHost()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        host.stopAll()
        relay.close()
    }

    private fun register(pkg: String, server: String = relay.url) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Register new app").performClick()
        compose.onNodeWithText("Push-Server").performTextReplacement(server)
        compose.onNodeWithText("App-Paketname (Ziel)").performTextInput(pkg)
        compose.onNodeWithText("Registrieren").performClick()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            host.run()
            compose.mainClock.advanceTimeBy(500)
            Thread.sleep(20)
        }
    }

    private fun registerAndConnect(pkg: String, server: String = relay.url): String {
        register(pkg, server)
        waitFor("$pkg Running") { shows(pkg) && shows("Running") }
        return relay.tokenOf(pkg)!!
    }

    @Test
    fun registerSavesUrlUpsertsAndKeepsDeviceId() {
        register("com.dritte.app")
        waitFor("registration") { IrisConfig.getRegistrations(app).isNotEmpty() }
        val token = relay.tokenOf("com.dritte.app")!!
        assertEquals(listOf(IrisRegistration("com.dritte.app", token)), IrisConfig.getRegistrations(app))
        assertEquals(relay.url, IrisConfig.getServerUrl(app))
        waitFor("list") { shows("com.dritte.app") }
        // Gleiche Geraete-ID beim zweiten Mal: der Server vergibt dasselbe Token, es bleibt ein Eintrag.
        register("com.dritte.app")
        compose.waitForIdle()
        waitFor("dialog closed") { !shows("Registrieren") }
        assertEquals(listOf(IrisRegistration("com.dritte.app", token)), IrisConfig.getRegistrations(app))
    }

    @Test
    fun registerButtonAndServerErrors() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Register new app").performClick()
        compose.onNodeWithText("Registrieren").assertIsNotEnabled()
        compose.onNodeWithText("App-Paketname (Ziel)").performTextInput(" COM.LETHE.APP ")
        compose.onNodeWithText("Registrieren").assertIsNotEnabled()
        assertTrue(shows("Lethe Messenger verbindet sich bereits selbst", substring = true))
        compose.onNodeWithText("Abbrechen").performClick()

        val saved = IrisConfig.getServerUrl(app)
        register("com.dritte.app", server = relay.url + "/kein-relay")
        waitFor("failure") { shows("Registrierung fehlgeschlagen") }
        assertEquals(saved, IrisConfig.getServerUrl(app))
        assertTrue(IrisConfig.getRegistrations(app).isEmpty())
    }

    private fun shows(text: String, substring: Boolean) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun screenShowsStatusesAndAsksForNotifications() {
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList(),
        )
        registerAndConnect("com.dritte.app")
        assertTrue(shows("Stopped")) // kein irisd: die Daemon-Karte
        assertEquals(mapOf("com.dritte.app" to true), IrisPushService.connectionStatus.value)
    }

    @Test
    fun pushFromRelayArrivesAsBroadcast() {
        // Ein "/" am Ende der Server-URL verdoppelt sich in keinem Pfad.
        val token = registerAndConnect("com.dritte.app", relay.url + "/")
        waitFor("installed report") { relay.installed.isNotEmpty() }
        assertEquals(token, relay.installed[0].get("token").asString)
        assertEquals("apk", relay.installed[0].get("component").asString)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("1/1 App(s) verbunden", notification.extras.getCharSequence("android.text").toString())

        // Robolectric stellt nur Empfaengern mit derselben Permission zu.
        val received = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter(IrisPushService.ACTION_PUSH), IrisPushService.PERMISSION_RECEIVE_PUSH, null, Context.RECEIVER_EXPORTED)
        assertEquals(1, relay.send(token, """{"type":"status","title":"nein"}"""))
        assertEquals(1, relay.push(token, "Hallo", "Welt", mapOf("id" to 7)))
        waitFor("broadcast") { received.isNotEmpty().also { shadowOf(Looper.getMainLooper()).idle() } }
        val push = received.single()
        assertEquals("com.dritte.app", push.`package`)
        assertEquals("com.dritte.app", push.getStringExtra("package_name"))
        assertEquals("Hallo", push.getStringExtra("title"))
        assertEquals("Welt", push.getStringExtra("body"))
        assertEquals("""{"id":7.0}""", push.getStringExtra("data_json"))
    }

    @Test
    fun removeEndsTheConnection() {
        val token = registerAndConnect("com.dritte.app")
        assertEquals(1, relay.openSockets(token))
        compose.onNodeWithText("Remove").performClick()
        waitFor("socket closed") { relay.openSockets(token) == 0 }
        assertTrue(IrisConfig.getRegistrations(app).isEmpty())
        assertFalse(shows("com.dritte.app"))
        assertFalse(host.isRunning(IrisPushService::class.java))
    }
}
