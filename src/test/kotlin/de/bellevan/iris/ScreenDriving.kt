/*
 * Helpers shared by the screen tests: filling in the register dialog, checking for visible text,
 * pumping services and clocks until a condition holds, and collecting push broadcasts.
 */
package de.bellevan.iris

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.bellevan.iris.stubs.ServiceHost
import org.robolectric.Shadows.shadowOf

/** Menu "Register new app", both fields filled in, "Registrieren" clicked. */
internal fun ComposeTestRule.registerApp(pkg: String, server: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText("Register new app").performClick()
    // Replacement clears any URL already in the field; the package field is expected empty, so
    // typing suffices.
    onNodeWithText("Push-Server").performTextReplacement(server)
    onNodeWithText("App-Paketname (Ziel)").performTextInput(pkg)
    onNodeWithText("Registrieren").performClick()
}

/**
 * fetchSemanticsNodes asserts nothing, so a missing text gives false instead of failing.
 */
internal fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Lets the host run services and the screen's clock go on until [done] holds, 15 s at most. */
internal fun ComposeTestRule.waitFor(host: ServiceHost, what: String, done: () -> Boolean) {
    // The wall clock bounds the wait, because mainClock only moves when it is advanced below.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each round runs recorded services, advances Compose time 500 ms and drains the main
        // looper. The short sleep gives background socket threads time to act.
        host.run()
        mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The pushes that reach a receiver holding RECEIVE_PUSH (Robolectric matches the permission). */
internal fun Context.receivePushes(): List<Intent> {
    // Filled on the main thread when the looper runs, so callers read it after waitFor has idled
    // it.
    val received = mutableListOf<Intent>()
    registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }, IntentFilter(IrisPushService.ACTION_PUSH), IrisPushService.PERMISSION_RECEIVE_PUSH, null, Context.RECEIVER_EXPORTED)
    return received
}
