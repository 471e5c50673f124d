/*
 * Starts IrisDelivery with the given context after switching to the IO dispatcher, resuming the
 * caller once the call returns.
 */
package de.bellevan.iris

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun irisDeliveryStartIo(context: Context): Unit = withContext(Dispatchers.IO) {
    IrisDelivery.start(context)
}
