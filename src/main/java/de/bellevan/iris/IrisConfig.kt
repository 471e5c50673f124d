package de.bellevan.iris

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokal gespeicherte Iris-Konfiguration in SharedPreferences: Server-URL,
 * Geraete-ID und App-Registrierungen (package_name + Token).
 *
 * Die Liste haelt eine Registrierung pro Eintrag. Alte Installationen
 * (Einzeltoken unter `token` / `package_name`) migrieren beim ersten Lesen
 * in diese Liste.
 */
object IrisConfig {
    private const val PREFS = "iris_config"

    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_REGISTRATIONS = "registrations"
    // Alt: ein einzelnes Token/Zielapp, nur fuer die Migration noch gelesen.
    private const val KEY_LEGACY_TOKEN = "token"
    private const val KEY_LEGACY_PACKAGE_NAME = "package_name"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // -- Server -----------------------------------------------------------------

    fun getServerUrl(context: Context): String =
        prefs(context).getString(KEY_SERVER_URL, "https://push.example")
            ?: "https://push.example"

    fun setServerUrl(context: Context, value: String) =
        prefs(context).edit().putString(KEY_SERVER_URL, value).apply()

    fun getDeviceId(context: Context): String? = prefs(context).getString(KEY_DEVICE_ID, null)
    fun setDeviceId(context: Context, value: String?) =
        prefs(context).edit().putString(KEY_DEVICE_ID, value).apply()

    // -- App-Registrierungen (Liste) --------------------------------------------

    /** Alle lokalen Registrierungen. Migriert eine alte Einzel-Konfiguration bei Bedarf. */
    fun getRegistrations(context: Context): List<IrisRegistration> {
        migrateLegacyIfNeeded(context)
        val raw = prefs(context).getString(KEY_REGISTRATIONS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val pkg = obj.optString("package_name").takeIf { it.isNotBlank() } ?: continue
                    val token = obj.optString("token").takeIf { it.isNotBlank() } ?: continue
                    add(IrisRegistration(pkg, token))
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveRegistrations(context: Context, regs: List<IrisRegistration>) {
        val array = JSONArray()
        for (r in regs) {
            array.put(JSONObject().apply {
                put("package_name", r.packageName)
                put("token", r.token)
            })
        }
        prefs(context).edit().putString(KEY_REGISTRATIONS, array.toString()).apply()
    }

    /** Setzt das Token einer App, ersetzt eine vorhandene Registrierung derselben App (idempotent). */
    fun upsertRegistration(context: Context, packageName: String, token: String) {
        val updated = getRegistrations(context).filter { it.packageName != packageName } +
            IrisRegistration(packageName, token)
        saveRegistrations(context, updated)
    }

    /** Entfernt alle Registrierungen zu dieser App. */
    fun removeRegistration(context: Context, packageName: String) {
        val updated = getRegistrations(context).filter { it.packageName != packageName }
        saveRegistrations(context, updated)
    }

    /** True, sobald mindestens eine App registriert ist. */
    fun isConfigured(context: Context): Boolean = getRegistrations(context).isNotEmpty()

    /** WebSocket-URL fuer ein Token: server_url mit ws(s):// statt http(s):// + "/iris/connect/" + token. */
    fun websocketUrl(context: Context, token: String): String {
        val base = getServerUrl(context).trimEnd('/')
        val host = when {
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            else -> base
        }
        return "$host/iris/connect/$token"
    }

    /**
     * Überführt eine alte Einzel-Konfiguration (Schlüssel `token`/`package_name`) in die
     * Registrierungsliste (ein Eintrag). Idempotent: solange `registrations` existiert,
     * passiert nichts mehr; alte Schlüssel werden danach entfernt.
     */
    private fun migrateLegacyIfNeeded(context: Context) {
        val prefs = prefs(context)
        if (prefs.contains(KEY_REGISTRATIONS)) return
        val pkg = prefs.getString(KEY_LEGACY_PACKAGE_NAME, null)
        val token = prefs.getString(KEY_LEGACY_TOKEN, null)
        val editor = prefs.edit()
        if (!pkg.isNullOrBlank() && !token.isNullOrBlank()) {
            val array = JSONArray().put(JSONObject().apply {
                put("package_name", pkg)
                put("token", token)
            })
            editor.putString(KEY_REGISTRATIONS, array.toString())
        } else {
            // Marker setzen, damit die Migration nicht erneut laeuft.
            editor.putString(KEY_REGISTRATIONS, JSONArray().toString())
        }
        editor
            .remove(KEY_LEGACY_PACKAGE_NAME)
            .remove(KEY_LEGACY_TOKEN)
            .apply()
    }
}
