package de.bellevan.iris

/**
 * Status des systemweiten Iris-Daemon.
 *
 * @param available true, wenn der Daemon verfuegbar ist.
 * @param version aktuelle irisd-Version.
 * @param perAppConnected Verbindungsstatus pro Ziel-App (package_name → connected).
 */
data class DaemonStatus(
    val available: Boolean,
    val version: String? = null,
    val perAppConnected: Map<String, Boolean> = emptyMap()
)
