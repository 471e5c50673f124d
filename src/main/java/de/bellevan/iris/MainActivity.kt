package de.bellevan.iris

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                IrisScreen()
            }
        }
    }

    /**
     * IrisScreen is a member of the activity so that its button can call
     * requestBatteryOptimizationExemption, which uses the activity's packageName and
     * startActivity.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun IrisScreen() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // The registrations are read once here so the list is filled on the first frame. The
        // effect below reads them again after the permission request.
        val registrations = remember { mutableStateOf(IrisConfig.getRegistrations(context)) }
        val appConnectionStatuses = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
        // DaemonStatus(false) makes the daemon card read Stopped until the effect has loaded the
        // real status.
        val daemonStatus = remember { mutableStateOf(DaemonStatus(false)) }
        val batteryOptimizationExempt = remember { mutableStateOf(isBatteryExempt(context)) }
        val showOverflowMenu = remember { mutableStateOf(false) }
        val showRegisterAppDialog = remember { mutableStateOf(false) }
        val showLogDialog = remember { mutableStateOf(false) }
        val showInfoDialog = remember { mutableStateOf(false) }

        // The result is ignored. The screen behaves the same whether the permission is granted or
        // denied.
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { }
        )

        // Keyed on Unit, this runs once each time IrisScreen enters the composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // Notification permission only exists as a runtime permission from Android 13 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val permission = Manifest.permission.POST_NOTIFICATIONS
                // The permission dialog is launched only while the permission is missing, so it is
                // not shown again once granted.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionLauncher.launch(permission)
                }
            }
            registrations.value = IrisConfig.getRegistrations(context)
            // The connection check runs on the IO dispatcher so that it stays off the main thread.
            // The daemon and battery checks that follow run back on the composition's own
            // dispatcher.
            appConnectionStatuses.value = withContext(Dispatchers.IO) {
                IrisStatus.appConnectionStatus(context)
            }
            daemonStatus.value = IrisStatus.daemonStatus(context)
            batteryOptimizationExempt.value = isBatteryExempt(context)
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Iris") },
                    actions = {
                        Box {
                            IconButton(onClick = { showOverflowMenu.value = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                            }
                            DropdownMenu(
                                expanded = showOverflowMenu.value,
                                onDismissRequest = { showOverflowMenu.value = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Register new app") },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        showRegisterAppDialog.value = true
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Log") },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        showLogDialog.value = true
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Info") },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        showInfoDialog.value = true
                                    }
                                )
                            }
                        }
                    }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                Text("Daemon reachability", style = MaterialTheme.typography.titleMedium)
                OutlinedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = if (daemonStatus.value.gotify) "Running" else "Stopped",
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (daemonStatus.value.gotify) Color(0xFF2E7D32) else Color(0xFFC62828)
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text("Registered Lethe apps", style = MaterialTheme.typography.titleMedium)

                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(registrations.value) { reg ->
                        val status = appConnectionStatuses.value[reg.packageName] == true
                        // The status is false when the package has no entry in the map. Before the
                        // first load the map is empty, so every app shows Stopped.
                        val statusText = if (status) "Running" else "Stopped"
                        val statusColor = if (status) Color(0xFF2E7D32) else Color(0xFFC62828)

                        OutlinedCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(reg.packageName, style = MaterialTheme.typography.bodyLarge)
                                Text(statusText, style = MaterialTheme.typography.bodySmall, color = statusColor)
                                // After removing, the list is read back from IrisConfig rather
                                // than edited in place, so it matches what is stored. The statuses
                                // are then reloaded in the background.
                                TextButton(
                                    onClick = {
                                        IrisConfig.removeRegistration(context, reg.packageName)
                                        registrations.value = IrisConfig.getRegistrations(context)
                                        scope.launch {
                                            appConnectionStatuses.value = IrisStatus.appConnectionStatus(context)
                                        }
                                    }
                                ) { Text("Remove") }
                            }
                        }
                    }
                }

                // The button is shown only while Iris is not exempt. The flag is set from
                // isBatteryExempt at first composition and again in the effect.
                if (!batteryOptimizationExempt.value) {
                    TextButton(onClick = { requestBatteryOptimizationExemption() }) {
                        Text("Disable battery optimization for Iris")
                    }
                }
            }
        }

        // The dialogs are composed after the Scaffold, so they draw over the whole screen. Each
        // one is controlled by its own flag, cleared on dismiss.
        if (showRegisterAppDialog.value) {
            RegisterAppDialog(
                onDismiss = { showRegisterAppDialog.value = false },
                onRegister = { packageName, token ->
                    IrisConfig.upsertRegistration(context, packageName, token)
                    registrations.value = IrisConfig.getRegistrations(context)
                    scope.launch { IrisStatus.appConnectionStatus(context) }
                    showRegisterAppDialog.value = false
                }
            )
        }

        if (showLogDialog.value) {
            LogDialog(onDismiss = { showLogDialog.value = false })
        }

        if (showInfoDialog.value) {
            InfoDialog(onDismiss = { showInfoDialog.value = false })
        }
    }

    private fun requestBatteryOptimizationExemption() {
        val powerManager = getSystemService(PowerManager::class.java)
        // The system prompt is skipped when Iris is already exempt. If getSystemService returns
        // null, the check fails and the prompt is still launched.
        if (powerManager?.isIgnoringBatteryOptimizations(packageName) == true) {
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // This action expects a "package:" URI naming the app the exemption is requested for.
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }
}
