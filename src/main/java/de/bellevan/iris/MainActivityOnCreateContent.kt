package de.bellevan.iris

import androidx.compose.runtime.Composable

internal class MainActivityOnCreateContent(private val activity: MainActivity) {
    /**
     * Operator invoke lets an instance be called like a composable, drawing IrisScreen.
     */
    @Composable
    operator fun invoke() {
        activity.IrisScreen()
    }
}
