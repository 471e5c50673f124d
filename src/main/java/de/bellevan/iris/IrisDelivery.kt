package de.bellevan.iris

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Startet die passende Zustellquelle, abhaengig davon, ob der
 * systemweite iris-Daemon erreichbar ist:
 *
 * - irisd erreichbar → die Bruecke-Quelle übernimmt, der lokale
 *   Push-Service wird beendet.
 * - irisd nicht erreichbar → der lokale Push-Service übernimmt die
 *   Zustellung, die Bruecke wird beendet.
 *
 * Ziel ist genau eine aktive Quelle, damit keine Pushes doppelt ankommen.
 */
object IrisDelivery {

    /** Startet die dem irisd-Status entsprechende Quelle. Tut nichts, wenn keine App registriert ist. */
    fun start(context: Context) {
        if (!IrisConfig.isConfigured(context)) return
        if (IrisBridgeService.isDaemonAvailable()) {
            context.stopService(Intent(context, IrisPushService::class.java))
            ContextCompat.startForegroundService(context, Intent(context, IrisBridgeService::class.java))
        } else {
            context.stopService(Intent(context, IrisBridgeService::class.java))
            ContextCompat.startForegroundService(context, Intent(context, IrisPushService::class.java))
        }
    }

    /** Beendet alle Zustellquellen. */
    fun stop(context: Context) {
        context.stopService(Intent(context, IrisPushService::class.java))
        context.stopService(Intent(context, IrisBridgeService::class.java))
    }
}
