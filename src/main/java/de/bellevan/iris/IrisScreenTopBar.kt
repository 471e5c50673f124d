/*
 * Draws a top app bar whose overflow menu turns on one of three dialog flags. Every visibility
 * flag is a MutableState passed in, so the caller owns and shows the dialogs, and this class only
 * writes to those states. The title, icon and item labels come from composable slots. Calling the
 * instance as a function renders the bar.
 */
package de.bellevan.iris

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Top bar whose overflow menu opens the register, log and info dialogs
private class IrisScreenTopBar(
    private val showMenu: MutableState<Boolean>,
    private val showRegisterDialog: MutableState<Boolean>,
    private val showLogDialog: MutableState<Boolean>,
    private val showInfoDialog: MutableState<Boolean>,
    private val title: @Composable () -> Unit,
    private val menuIcon: @Composable () -> Unit,
    private val registerLabel: @Composable () -> Unit,
    private val logLabel: @Composable () -> Unit,
    private val infoLabel: @Composable () -> Unit,
) {

    /**
     * TopAppBar is marked experimental in Material 3, so this opt-in is needed to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The icon sets showMenu, and the DropdownMenu reads that value as its expanded state. A
        // dismiss request clears it again.
        TopAppBar(
            title = title,
            actions = {
                IconButton(onClick = { showMenu.value = true }, content = menuIcon)
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false },
                ) {
                    // Each item clears showMenu before it sets its dialog flag, so the menu does
                    // not stay open behind the dialog it opened.
                    DropdownMenuItem(
                        text = registerLabel,
                        onClick = {
                            showMenu.value = false
                            showRegisterDialog.value = true
                        },
                    )
                    DropdownMenuItem(
                        text = logLabel,
                        onClick = {
                            showMenu.value = false
                            showLogDialog.value = true
                        },
                    )
                    // No item ever clears a dialog flag. Closing the dialogs is left to the code
                    // that reads these states.
                    DropdownMenuItem(
                        text = infoLabel,
                        onClick = {
                            showMenu.value = false
                            showInfoDialog.value = true
                        },
                    )
                }
            },
        )
    }
}
