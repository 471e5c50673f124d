/*
 * Runs a screen's startup work and then polls status without end, writing each result into Compose
 * state holders the caller owns. It first asks for the notification permission if needed and loads
 * the registrations once. The loop then reads the daemon status, the per-app connection status and
 * the battery exemption, waits three seconds and reloads the registrations. The loop has no exit,
 * so it stops only when the calling coroutine is cancelled.
 */
package de.bellevan.iris

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun irisScreenStartup(
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    registrations: MutableState<List<IrisRegistration>>,
    daemonStatus: MutableState<DaemonStatus>,
    appStatus: MutableState<Map<String, Boolean>>,
    batteryExempt: MutableState<Boolean>,
) {
    // Notifications need a runtime permission only from API 33 (Tiramisu) on, so older devices
    // skip the request and do not wait for an answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    registrations.value = IrisConfig.getRegistrations(context)
    // Refresh the displayed state every three seconds
    while (true) {
        daemonStatus.value = IrisStatus.queryDaemon()
        // The connection status is the only query here that is moved to the IO dispatcher.
        appStatus.value = withContext(Dispatchers.IO) { IrisStatus.appConnectionStatus(context) }
        batteryExempt.value = isBatteryExempt(context)
        delay(3000)
        // The registrations are reloaded after the wait, so the first pass shows the list loaded
        // before the loop.
        registrations.value = IrisConfig.getRegistrations(context)
    }
}
