/*
 * Drives the menu's Log and Info dialogs and the battery-optimization button, checking the intents
 * they start. Each nextStartedActivity call takes the next recorded intent off the shadow
 * application's queue. So each check reads it right after the click that caused it, and an earlier
 * unread intent would be taken instead.
 */
package de.bellevan.iris

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screen's menu dialogs and the battery button. */
@RunWith(RobolectricTestRunner::class)
class IrisScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun openMenu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun logDialogSharesAndClears() {
        openMenu("Log")
        // The log already holds the start line written when the process started.
        compose.onNodeWithText("Prozess gestartet", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Teilen").performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload is deprecated since API 33 but still works.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(true, send.getStringExtra(Intent.EXTRA_TEXT)?.contains("Prozess gestartet"))
        compose.onNodeWithText("Leeren").performClick()
        compose.onNodeWithText("(keine Abstürze aufgezeichnet)", substring = true).assertIsDisplayed()
        compose.onNodeWithText("(leer)", substring = true).assertIsDisplayed()
        // readText would throw on a missing file, so this shows that clearing empties the log
        // rather than deleting it.
        assertEquals("", compose.activity.filesDir.resolve("iris_log.txt").readText())
    }

    @Test
    fun infoDialogOpensLinks() {
        openMenu("Info")
        compose.onNodeWithText("Über Iris Push").assertIsDisplayed()
        compose.onNodeWithText("Iris Push v1.3.1 (6)").assertIsDisplayed()
        compose.onNodeWithText("Protokoll-Dokumentation").performClick()
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://github.com/example-dev/iris-push/blob/main/PROTOCOL.md", view.dataString)
    }

    @Test
    fun batteryButtonAsksForExemptionUntilExempt() {
        compose.onNodeWithText("Disable battery optimization for Iris").assertIsDisplayed().performClick()
        val request = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The data is "package:" plus the application id.
        assertEquals("package:de.bellevan.iris", request.dataString)

        val power = compose.activity.getSystemService(PowerManager::class.java)
        shadowOf(power).setIgnoringBatteryOptimizations("de.bellevan.iris", true)
        // Recreating the activity makes the screen check the exemption again; the button must then
        // be gone.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Disable battery optimization for Iris").assertDoesNotExist()
    }
}
