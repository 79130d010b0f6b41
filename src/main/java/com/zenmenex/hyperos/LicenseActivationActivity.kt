/*
 * Screen for entering a license key or starting a purchase. Activation trims and uppercases the
 * key, calls LicenseService.activate on a worker thread, and on success saves the key and finishes
 * with RESULT_OK; on failure humanError turns the result into a message. Purchase POSTs to the
 * licensing server, reads checkoutUrl from the JSON reply and opens it in a Custom Tab. Both paths
 * call setBusy before and after the request, and update the UI only through runOnUiThread.
 */
package com.zenmenex.hyperos

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Pantalla de activación de licencia.
 *
 * Permite:
 *  1. **Activar** — el técnico teclea la clave (`SV-XXXXX-XXXXX-XXXXX-XXXXX`).
 *  2. **Comprar** — abre Stripe Checkout en Custom Tabs.
 */
class LicenseActivationActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate. The click handlers and setBusy read them, so they must
     * not run before that.
     */
    private lateinit var edtKey: EditText
    private lateinit var txtStatus: TextView
    private lateinit var btnActivate: Button
    private lateinit var btnBuy: Button
    private lateinit var prg: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_activation)
        title = "Salud Visual — Activación"

        edtKey = findViewById(R.id.edtLicenseKey)
        txtStatus = findViewById(R.id.txtActivationStatus)
        btnActivate = findViewById(R.id.btnActivate)
        btnBuy = findViewById(R.id.btnBuy)
        prg = findViewById(R.id.prgActivation)

        // Fills the field with the key saved by an earlier activation; if none is stored, null
        // becomes an empty field.
        val stored = LicenseService.storedLicenseKey(this)
        edtKey.setText(stored.orEmpty())

        btnActivate.setOnClickListener { tryActivate() }
        btnBuy.setOnClickListener { openCheckout() }
    }

    /**
     * Back returns RESULT_CANCELED, so the caller can tell it apart from the RESULT_OK set after a
     * successful activation.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun tryActivate() {
        // For example, " sv-abcde-… " becomes "SV-ABCDE-…". The length check only rejects very
        // short input such as "SV-123" (6 characters); the server judges the full format.
        val key = edtKey.text.toString().trim().uppercase()
        if (key.length < 8) {
            txtStatus.text = "Introduce una clave válida (SV-XXXXX-XXXXX-XXXXX-XXXXX)."
            return
        }
        // Disabling the button and the field stops a second request from starting while this one
        // runs.
        setBusy(true)
        txtStatus.text = "Activando…"
        Thread {
            val result = LicenseService.activate(this, key)
            runOnUiThread {
                setBusy(false)
                if (result.success) {
                    // The key is saved only after the server accepts it, so a rejected key never
                    // replaces the stored one.
                    LicenseService.saveLicenseKey(this, key)
                    txtStatus.text = "Licencia activada."
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    txtStatus.text = humanError(result)
                }
            }
        }.start()
    }

    /**
     * Crea una sesión de Stripe Checkout en el servidor y la abre en Custom Tabs.
     */
    private fun openCheckout() {
        txtStatus.text = "Preparando pago seguro…"
        setBusy(true)
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val endpoint = "https://api.licensing.example/v1/licenses/stripe/create-checkout-session"
                conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "ZenmeNex-Android-HyperOS/checkout")
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                }
                // The request body is an empty JSON object. doOutput, set above, is needed before
                // writing to outputStream.
                conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream so the server's JSON can be parsed.
                // Its "error" field, or else the raw body, becomes the exception message.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
                    .use { it.readText() }
                val json = JSONObject(body)
                if (code !in 200..299) {
                    throw IllegalStateException(json.optString("error", body))
                }
                // If checkoutUrl is missing, this throws a JSONException. A body that is not JSON
                // throws at the parse above. The catch below handles both.
                val checkoutUrl = json.getString("checkoutUrl")
                runOnUiThread {
                    setBusy(false)
                    txtStatus.text = "Abriendo Stripe Checkout…"
                    val custom = CustomTabsIntent.Builder().build()
                    custom.launchUrl(this, Uri.parse(checkoutUrl))
                }
            } catch (e: Exception) {
                // Every failure, whether network, parsing or an HTTP error, ends here and shows
                // the exception message.
                runOnUiThread {
                    setBusy(false)
                    txtStatus.text = "No se pudo iniciar el pago: ${e.message}"
                }
            } finally {
                // The connection is closed on every path, and any error from disconnect is
                // ignored.
                try { conn?.disconnect() } catch (_: Exception) { }
            }
        }.start()
    }

    private fun setBusy(busy: Boolean) {
        prg.visibility = if (busy) View.VISIBLE else View.GONE
        btnActivate.isEnabled = !busy
        btnBuy.isEnabled = !busy
        edtKey.isEnabled = !busy
    }

    private fun humanError(result: LicenseService.Result): String {
        // An httpCode of 0 means no HTTP reply arrived. With a null errorMessage the text ends in
        // a space, which trim removes.
        if (result.httpCode == 0) {
            return "Sin conexión con el servidor de licencias. ${result.errorMessage ?: ""}".trim()
        }
        // For example, 503 gives the "unavailable" text, while 418 falls to the default, "Error al
        // activar (HTTP 418)."
        val base = when {
            result.httpCode == 404 -> "Esa clave no existe."
            result.httpCode == 409 -> "Esta clave ya se está usando en otro dispositivo. " +
                    "Si quieres cambiarte, contacta con soporte."
            result.httpCode == 400 -> "Clave inválida o mal formada."
            result.httpCode == 401 || result.httpCode == 403 -> "Clave rechazada por el servidor."
            result.httpCode == 429 -> "Demasiados intentos. Espera un par de minutos y vuelve a probar."
            result.httpCode in 500..599 -> "Servidor de licencias no disponible. Inténtalo en unos minutos."
            else -> "Error al activar (HTTP ${result.httpCode})."
        }
        // El detalle del servidor se añade en una línea aparte si no está vacío.
        val detail = result.errorMessage?.takeIf { it.isNotBlank() }
        return if (detail != null) "$base\n$detail" else base
    }
}
