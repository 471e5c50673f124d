package de.bellevan.iris.stubs

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for the part of Android that runs services: Robolectric only records startService and
 * stopService. [run] destroys each service that the app stopped and creates (once) and starts each
 * service that it started, in the order Android would handle the calls.
 */
class ServiceHost {
    private val running = mutableMapOf<String, ServiceController<out Service>>()

    @Suppress("UNCHECKED_CAST")
    fun run() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            running.remove(app.nextStoppedService?.component?.className ?: break)?.destroy()
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            // Every start gets start ID 1 here, unlike Android, which gives each start of a
            // service a new, higher ID.
            running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.startCommand(0, 1)
        }
    }

    fun isRunning(type: Class<out Service>): Boolean = type.name in running

    /** Ends every service, as Android does when the process goes. */
    fun stopAll() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
