/*
 * Starts IrisDelivery with the given context on the caller's own dispatcher.
 */
package de.bellevan.iris

import android.content.Context

private suspend fun irisDeliveryStartDirect(context: Context) {
    IrisDelivery.start(context)
}
