package de.bellevan.iris

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Caller resumes only after IrisDelivery.start returns on an IO dispatcher thread.
 */
suspend fun irisDeliveryInIo(context: Context) {
    withContext(Dispatchers.IO) {
        IrisDelivery.start(context)
    }
}
