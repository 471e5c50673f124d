package de.bellevan.iris

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/** Registering and removing apps, their status cards and push delivery, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class IrisRelayDeliveryTest {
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

    private fun register(pkg: String, server: String = relay.url) = compose.registerApp(pkg, server)

    private fun shows(text: String, substring: Boolean = false) = compose.shows(text, substring)

    private fun waitFor(what: String, done: () -> Boolean) = compose.waitFor(host, what, done)

    /**
     * The !! holds because a Running card needs a WebSocket that the relay accepts only for a
     * token it issued to this package.
     */
    private fun registerAndConnect(pkg: String, server: String = relay.url): String {
        register(pkg, server)
        waitFor("$pkg Running") { shows(pkg) && shows("Running") }
        return relay.tokenOf(pkg)!!
    }

    @Test
    fun registerSavesUrlUpsertsAndKeepsDeviceId() {
        register("com.dritte.app")
        // The relay has a token only once the registration request has gone through, so the test
        // waits for the saved entry before reading it.
        waitFor("registration") { IrisConfig.getRegistrations(app).isNotEmpty() }
        val token = relay.tokenOf("com.dritte.app")!!
        assertEquals(listOf(IrisRegistration("com.dritte.app", token)), IrisConfig.getRegistrations(app))
        // The URL typed into the dialog is saved only on success; the failure test below checks
        // the opposite.
        assertEquals(relay.url, IrisConfig.getServerUrl(app))
        waitFor("list") { shows("com.dritte.app") }
        // Gleiche Geraete-ID beim zweiten Mal: der Server vergibt dasselbe Token, es bleibt ein Eintrag.
        register("com.dritte.app")
        // The list already shows the app, so the wait is on the dialog closing instead.
        waitFor("dialog closed") { !shows("Registrieren") }
        // The relay keys tokens on (device id, package), so the same device id gets the same
        // token, and the upsert leaves one entry.
        assertEquals(listOf(IrisRegistration("com.dritte.app", token)), IrisConfig.getRegistrations(app))
    }

    @Test
    fun registerButtonAndServerErrors() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Register new app").performClick()
        // With both fields empty the button stays disabled.
        compose.onNodeWithText("Registrieren").assertIsNotEnabled()
        // Padded, upper-case input is still treated as that package: the button stays disabled,
        // and the hint below shows.
        compose.onNodeWithText("App-Paketname (Ziel)").performTextInput(" COM.LETHE.APP ")
        compose.onNodeWithText("Registrieren").assertIsNotEnabled()
        assertTrue(shows("Lethe Messenger verbindet sich bereits selbst", substring = true))
        compose.onNodeWithText("Abbrechen").performClick()

        val saved = IrisConfig.getServerUrl(app)
        // Under this prefix the relay answers the register POST with 404, so registration fails,
        // and neither the URL nor the list may change.
        register("com.dritte.app", server = relay.url + "/kein-relay")
        waitFor("failure") { shows("Registrierung fehlgeschlagen") }
        assertEquals(saved, IrisConfig.getServerUrl(app))
        assertTrue(IrisConfig.getRegistrations(app).isEmpty())
    }

    @Test
    fun screenShowsStatusesAndAsksForNotifications() {
        // The screen asks for POST_NOTIFICATIONS as soon as it launches.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList(),
        )
        registerAndConnect("com.dritte.app")
        assertTrue(shows("Stopped")) // kein irisd: die Daemon-Karte
        // The push service's static map holds exactly the one connected app.
        assertEquals(mapOf("com.dritte.app" to true), IrisPushService.connectionStatus.value)
    }

    @Test
    fun pushFromRelayArrivesAsBroadcast() {
        // Ein "/" am Ende der Server-URL verdoppelt sich in keinem Pfad.
        val token = registerAndConnect("com.dritte.app", relay.url + "/")
        // The installed report arrives after connecting; it must carry the issued token and the
        // component "apk".
        waitFor("installed report") { relay.installed.isNotEmpty() }
        assertEquals(token, relay.installed[0].get("token").asString)
        assertEquals("apk", relay.installed[0].get("component").asString)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        // Notification 1 counts connected apps against registered ones: here 1 of 1.
        assertEquals("1/1 App(s) verbunden", notification.extras.getCharSequence("android.text").toString())

        val received = app.receivePushes()
        // A frame whose type is not push still reaches the socket (count 1), but received.single()
        // below shows that it made no broadcast.
        assertEquals(1, relay.send(token, """{"type":"status","title":"nein"}"""))
        assertEquals(1, relay.push(token, "Hallo", "Welt", mapOf("id" to 7)))
        waitFor("broadcast") { received.isNotEmpty() }
        val push = received.single()
        assertEquals("com.dritte.app", push.`package`)
        assertEquals("com.dritte.app", push.getStringExtra("package_name"))
        assertEquals("Hallo", push.getStringExtra("title"))
        assertEquals("Welt", push.getStringExtra("body"))
        // 7 is sent but 7.0 comes back, a double; the bridge test keeps 7.
        assertEquals("""{"id":7.0}""", push.getStringExtra("data_json"))
    }

    @Test
    fun removeEndsTheConnection() {
        val token = registerAndConnect("com.dritte.app")
        // Exactly one open socket for the token before Remove.
        assertEquals(1, relay.openSockets(token))
        compose.onNodeWithText("Remove").performClick()
        waitFor("socket closed") { relay.openSockets(token) == 0 }
        Thread.sleep(300) // der abgebrochene Job traegt die entfernte App nicht wieder ein
        assertEquals(emptyMap<String, Boolean>(), IrisPushService.connectionStatus.value)
        assertTrue(IrisConfig.getRegistrations(app).isEmpty())
        assertFalse(shows("com.dritte.app"))
        // With no registration left, the push service must not keep running.
        assertFalse(host.isRunning(IrisPushService::class.java))
    }
}
