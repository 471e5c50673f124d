package de.bellevan.iris

import android.content.Context

/**
 * Calls IrisDelivery.start on whatever dispatcher the caller is using.
 */
private suspend fun IrisDeliveryStartDirect(context: Context) {
    IrisDelivery.start(context)
}
