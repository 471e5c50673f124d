package de.bellevan.iris

/** Eine registrierte App: Paketname + ihr Iris-Token. */
data class IrisRegistration(val packageName: String, val token: String)
