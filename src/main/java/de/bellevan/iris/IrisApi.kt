/*
 * Reports an installation to the server by POSTing the token and component as JSON to
 * /push/installed on a shared OkHttpClient; any failure is swallowed, so callers learn nothing of
 * the outcome.
 */
package de.bellevan.iris

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object IrisApi {
    private val client = OkHttpClient()

    /**
     * Meldet die Installation bei IrisRelay (POST `/push/installed`).
     * Netzwerk-/Serverfehler werden still geschluckt.
     */
    fun reportInstalled(serverUrl: String, token: String, component: String = "apk") {
        try {
            val body = JSONObject().apply {
                put("token", token)
                put("component", component)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("${serverUrl.trimEnd('/')}/push/installed")
                .post(body)
                .build()

            // execute blocks the calling thread; the response status is never checked, so any HTTP
            // reply counts as done.
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            // best effort
        }
    }
}
