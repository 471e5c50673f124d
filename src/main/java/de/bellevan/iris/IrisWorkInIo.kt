package de.bellevan.iris

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller until IrisDelivery.start returns, running it on the IO dispatcher instead.
 */
suspend fun irisWorkInIo(context: Context) {
    withContext(Dispatchers.IO) {
        IrisDelivery.start(context)
    }
}
