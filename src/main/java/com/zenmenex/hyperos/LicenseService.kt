/*
 * Activates and validates a license key against a remote HTTP service and keeps the key in the
 * app's private SharedPreferences. Both network calls send the normalized key plus a SHA-256
 * device fingerprint as a JSON POST and return a Result instead of throwing. The network calls
 * block the calling thread for up to the timeouts, so they belong off the main thread. Saved keys
 * are read back with storedLicenseKey and can be passed to validate.
 */
package com.zenmenex.hyperos

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object LicenseService {
    private const val PREFS_NAME = "salud_visual_license"
    private const val KEY_LICENSE_KEY = "license_key"

    const val API_BASE_URL = "https://api.license-service.example"
    private const val ENDPOINT_ACTIVATE = "/v1/licenses/activate"
    private const val ENDPOINT_VALIDATE = "/v1/licenses/validate"
    private const val TAG = "ZenmeNexLicense"

    /**
     * A missing or blank stored value both come back as null, so callers only need one check.
     */
    fun storedLicenseKey(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LICENSE_KEY, null)
            ?.takeIf { it.isNotBlank() }

    /**
     * The key is trimmed and upper-cased before storing, so " ab-12 " is saved as "AB-12"; apply()
     * writes asynchronously.
     */
    fun saveLicenseKey(context: Context, licenseKey: String) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LICENSE_KEY, licenseKey.trim().uppercase())
            .apply()
    }

    fun clearLicense(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LICENSE_KEY)
            .apply()
    }

    /**
     * Huella por dispositivo (hex SHA-256).
     */
    fun deviceFingerprint(context: Context): String {
        // Any failure reading ANDROID_ID yields an empty string, which the placeholder below then
        // replaces.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) {
            ""
        }
        // Fields are joined as id|manufacturer|model|sdk; since the SDK level is included, an OS
        // upgrade on the same device produces a different fingerprint.
        val stable = buildString {
            append(androidId.ifBlank { "unknown-android-id" })
            append("|")
            append(android.os.Build.MANUFACTURER ?: "?")
            append("|")
            append(android.os.Build.MODEL ?: "?")
            append("|")
            append(android.os.Build.VERSION.SDK_INT)
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(stable.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two uppercase hex digits (a byte of -1 formats as
        // "FF"), giving a 64-character string.
        return digest.joinToString("") { String.format("%02X", it) }
    }

    fun activate(context: Context, licenseKey: String): Result =
        post(ENDPOINT_ACTIVATE, licenseKey, deviceFingerprint(context))

    fun validate(context: Context, licenseKey: String): Result =
        post(ENDPOINT_VALIDATE, licenseKey, deviceFingerprint(context))

    data class Result(
        val success: Boolean,
        val httpCode: Int,
        val errorMessage: String?
    )

    /**
     * Success means any 2xx status; the connection is released in finally on every path.
     */
    private fun post(endpoint: String, licenseKey: String, fingerprint: String): Result {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("$API_BASE_URL$endpoint")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("User-Agent", "ZenmeNex-Android-HyperOS/license")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            // The key is normalized the same way saveLicenseKey does, so a key typed with spaces
            // or lowercase matches the stored one.
            val body = JSONObject()
                .put("licenseKey", licenseKey.trim().uppercase())
                .put("deviceFingerprint", fingerprint)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code in 200..299) {
                Result(true, code, null)
            } else {
                // Falls back to inputStream when the server sent no error body; for an error code that
                // one throws too, and the body counts as empty.
                val err = conn.errorStream ?: try { conn.inputStream } catch (_: Exception) { null }
                val raw = err?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A JSON "error" or "message" field is preferred; otherwise up to the first 240
                // characters of the raw body are used.
                val msg = parseErrorMessage(raw) ?: raw.take(240)
                Log.w(TAG, "$endpoint HTTP $code → $msg")
                Result(false, code, msg)
            }
        } catch (e: Exception) {
            Log.w(TAG, "$endpoint exception: ${e.javaClass.simpleName} ${e.message}")
            // An httpCode of 0 marks a failure before any HTTP status was obtained, such as a
            // timeout or unreachable host.
            Result(false, 0, "Conexión: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns null for blank or non-JSON input, and for JSON whose "error" and "message" are both
     * absent or blank.
     */
    private fun parseErrorMessage(json: String): String? {
        if (json.isBlank()) return null
        return try {
            val o = JSONObject(json)
            o.optString("error", "").takeIf { it.isNotBlank() }
                ?: o.optString("message", "").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}
