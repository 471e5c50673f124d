package de.bellevan.iris

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import de.bellevan.iris.stubs.IrisDaemon
import de.bellevan.iris.stubs.IrisRelay
import de.bellevan.iris.stubs.ServiceHost
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Start example, not a test: plays the host's part under Robolectric. Robolectric creates
 * IrisApplication, the rule launches MainActivity as the launcher does, and [ServiceHost] runs the
 * services that the app starts. Against the relay stand-in on 127.0.0.1 it registers one app through
 * the menu, as a user does, waits for its connection and writes the screen as a PNG to the path that
 * it prints. With -Dirisd=up the irisd stand-in runs too (and reports that app as connected), so the
 * daemon card reads Running and the bridge delivers.
 *
 *   mvn -q test -Dtest=StartApp [-Dirisd=up] [-Discreen=target/iris-screen.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val host = ServiceHost()
        // Only the exact value "up" starts the daemon. Any other value, or none, leaves it null,
        // and every later daemon step is skipped.
        val daemon = if (System.getProperty("irisd") == "up") IrisDaemon().start() else null
        daemon?.setApp("com.example.empfaenger", true)
        IrisRelay().start().use { relay ->
            compose.registerApp("com.example.empfaenger", relay.url)
            // Without the daemon, its card never reads Running, so one match (the app card's) is
            // enough.
            val running = if (daemon != null) 2 else 1 // Daemon-Karte und App-Karte
            compose.waitFor(host, "Running") { compose.onAllNodesWithText("Running").fetchSemanticsNodes().size >= running }
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("iscreen") ?: "target/iris-screen.png").absoluteFile
            // Android ignores the quality value 100 for PNG, which is lossless.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Iris Push screen: $out")
            // Services stop while the relay still listens, so their sockets close against a live
            // server.
            host.stopAll()
        }
        daemon?.close()
    }
}
