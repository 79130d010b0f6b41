/*
 * An activity that keeps a latitude/longitude pair and a filter intensity in shared preferences,
 * gates the filter controls behind a license, and starts or stops ZenmeNexHyperOSService. License
 * state lives in licenseValid, which is set by the background validation in checkLicense or by the
 * activation screen's result. applyLicenseGating must run after each change so the buttons match
 * the flag. The location comes either from the text fields or from an IP lookup, and both write
 * the same preference keys. Starting the filter checks the license first and overlay permission
 * second.
 */
package com.zenmenex.hyperos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var txtStatus: TextView
    private lateinit var edtLat: EditText
    private lateinit var edtLon: EditText
    private lateinit var btnIniciar: Button
    private lateinit var btnDetener: Button
    private lateinit var btnSuave: Button
    private lateinit var btnMedia: Button
    private lateinit var btnFuerte: Button

    // Se valida la licencia contra el backend en un hilo secundario, así que
    // este flag puede ser leído por handlers de UI en cualquier momento.
    @Volatile
    private var licenseValid = false

    /**
     * The launcher is created during construction because registerForActivityResult must be called
     * before the activity starts. On RESULT_OK it trusts the activation screen and enables the
     * controls without revalidating. On any other result it changes the UI only when no key is
     * stored, so cancelling while a key exists leaves the current state untouched.
     */
    private val licenseActivationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            licenseValid = true
            applyLicenseGating()
            txtStatus.text = "Licencia activada."
        } else {
            val stored = LicenseService.storedLicenseKey(this)
            if (stored.isNullOrBlank()) {
                txtStatus.text = "Sin licencia activa. Activa o compra una para usar el filtro."
                applyLicenseGating()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        txtStatus = findViewById(R.id.txtStatus)
        edtLat = findViewById(R.id.edtLat)
        edtLon = findViewById(R.id.edtLon)
        btnIniciar = findViewById(R.id.btnIniciar)
        btnDetener = findViewById(R.id.btnDetener)
        btnSuave = findViewById(R.id.btnSuave)
        btnMedia = findViewById(R.id.btnMedia)
        btnFuerte = findViewById(R.id.btnFuerte)

        // The defaults 40.4168 and -3.7038 fill the fields on first launch and also replace any
        // text that fails to parse.
        val prefs = getSharedPreferences("salud_visual_prefs", MODE_PRIVATE)
        edtLat.setText(prefs.getFloat("latitude", 40.4168f).toString())
        edtLon.setText(prefs.getFloat("longitude", -3.7038f).toString())

        findViewById<Button>(R.id.btnGuardarUbicacion).setOnClickListener {
            // Empty or non-numeric text, such as "abc", is saved silently as the default value.
            // The status line shows the value actually saved, not the typed text.
            val latVal = edtLat.text.toString().toFloatOrNull() ?: 40.4168f
            val lonVal = edtLon.text.toString().toFloatOrNull() ?: -3.7038f
            prefs.edit().putFloat("latitude", latVal).putFloat("longitude", lonVal).apply()
            txtStatus.text = "Ubicacion guardada: $latVal, $lonVal"
        }

        findViewById<Button>(R.id.btnActualizarPorIp).setOnClickListener {
            updateLocationByIp()
        }

        findViewById<Button>(R.id.btnComprarLicencia).setOnClickListener {
            openLicenseActivation()
        }

        btnSuave.setOnClickListener { setIntensity(1) }
        btnMedia.setOnClickListener { setIntensity(2) }
        btnFuerte.setOnClickListener { setIntensity(3) }

        findViewById<Button>(R.id.btnPermisoOverlay).setOnClickListener {
            requestOverlayPermission()
        }

        btnIniciar.setOnClickListener {
            startFilterService()
        }

        btnDetener.setOnClickListener {
            // Stopping is gated like starting, so without a valid license a running service cannot
            // be stopped from this screen.
            stopService(Intent(this, ZenmeNexHyperOSService::class.java))
        }

        // Gating runs first so the controls start disabled, because licenseValid is false until
        // the background check finishes.
        applyLicenseGating()
        checkLicense()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so on first launch the status usually shows the
        // license as pending while the initial check is still in flight.
        val overlayState = if (canDrawOverlays()) "Permiso overlay: OK" else "Permiso overlay: pendiente"
        val licenseState = if (licenseValid) "" else " · Licencia: pendiente"
        txtStatus.text = overlayState + licenseState
        // Re-check a valid license on resume in case it was revoked. onCreate has already started the
        // first check, and without a license the activation screen is not reopened on every return.
        if (licenseValid) checkLicense()
    }

    /**
     * Only the start, stop and intensity buttons are gated; the location, purchase and overlay
     * buttons stay enabled regardless of the license.
     */
    private fun applyLicenseGating() {
        val enabled = licenseValid
        btnIniciar.isEnabled = enabled
        btnDetener.isEnabled = enabled
        btnSuave.isEnabled = enabled
        btnMedia.isEnabled = enabled
        btnFuerte.isEnabled = enabled
    }

    /**
     * Validates any stored license against the backend on a background thread.
     */
    private fun checkLicense() {
        val stored = LicenseService.storedLicenseKey(this)
        // Without a stored key the backend is not contacted; the activation screen opens straight
        // away.
        if (stored.isNullOrBlank()) {
            licenseValid = false
            applyLicenseGating()
            openLicenseActivation()
            return
        }
        // The network call runs off the main thread, and runOnUiThread brings the flag and view
        // updates back to it.
        Thread {
            val result = LicenseService.validate(this, stored)
            runOnUiThread {
                if (result.success) {
                    licenseValid = true
                    applyLicenseGating()
                    return@runOnUiThread
                }
                val httpCode = result.httpCode
                // Only a 4xx code clears the stored key and disables the controls. Any other
                // failure, such as a 503, keeps the key and leaves licenseValid as it was, so
                // controls that were enabled stay enabled.
                val isDefinitiveRejection = httpCode in 400..499
                if (isDefinitiveRejection) {
                    LicenseService.clearLicense(this)
                    licenseValid = false
                    applyLicenseGating()
                    txtStatus.text = "La licencia guardada ya no es válida. Vuelve a activar."
                    openLicenseActivation()
                }
            }
        }.start()
    }

    private fun openLicenseActivation() {
        licenseActivationLauncher.launch(Intent(this, LicenseActivationActivity::class.java))
    }

    /**
     * For example, setIntensity(2) stores 2 under "intensity" and shows "media"; any value other
     * than 1 or 3 also shows "media".
     */
    private fun setIntensity(value: Int) {
        if (!licenseValid) {
            txtStatus.text = "Activa la licencia para usar el filtro."
            openLicenseActivation()
            return
        }
        val prefs = getSharedPreferences("salud_visual_prefs", MODE_PRIVATE)
        prefs.edit().putInt("intensity", value).apply()
        txtStatus.text = when (value) {
            1 -> "Intensidad: suave"
            3 -> "Intensidad: fuerte"
            else -> "Intensidad: media"
        }
    }

    private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(this)

    private fun requestOverlayPermission() {
        if (canDrawOverlays()) {
            txtStatus.text = "Permiso overlay ya concedido."
            return
        }
        // The package URI opens the overlay settings for this app only. No result is awaited;
        // onResume refreshes the status when the user returns.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        startActivity(intent)
    }

    private fun startFilterService() {
        if (!licenseValid) {
            txtStatus.text = "Activa la licencia para usar el filtro."
            openLicenseActivation()
            return
        }
        // Because the license is checked first, an unlicensed user is sent to activation rather
        // than to the overlay settings.
        if (!canDrawOverlays()) {
            txtStatus.text = "Concede el permiso de overlay primero."
            requestOverlayPermission()
            return
        }
        startForegroundService(Intent(this, ZenmeNexHyperOSService::class.java))
        txtStatus.text = "Filtro iniciado."
    }

    private fun updateLocationByIp() {
        txtStatus.text = "Obteniendo ubicacion por IP..."
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // The IP lookup uses 8-second connect and read timeouts and runs on its own
                // thread, since network access on the main thread is not allowed.
                connection = URL("https://ipapi.co/json/").openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000

                // A non-200 response is thrown into the catch block, whose message becomes the
                // status text.
                if (connection.responseCode != 200) {
                    throw IllegalStateException("Respuesta HTTP ${connection.responseCode}")
                }

                val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                val json = JSONObject(body)
                // NaN marks a missing or non-numeric field. If either field is missing, the lookup
                // aborts before anything is saved.
                val latitude = json.optDouble("latitude", Double.NaN)
                val longitude = json.optDouble("longitude", Double.NaN)
                if (latitude.isNaN() || longitude.isNaN()) {
                    throw IllegalStateException("No se recibieron coordenadas validas")
                }

                // The preferences hold Float values while the fields show the full Double. On the
                // next onCreate the fields therefore show the Float-rounded coordinates.
                getSharedPreferences("salud_visual_prefs", MODE_PRIVATE)
                    .edit()
                    .putFloat("latitude", latitude.toFloat())
                    .putFloat("longitude", longitude.toFloat())
                    .apply()

                runOnUiThread {
                    edtLat.setText(latitude.toString())
                    edtLon.setText(longitude.toString())
                    txtStatus.text = "Ubicacion por IP actualizada: $latitude, $longitude"
                }
            } catch (e: Exception) {
                runOnUiThread {
                    txtStatus.text = "Error al obtener ubicacion por IP: ${e.message}"
                }
            } finally {
                // The finally block disconnects on both the success path and the error path.
                connection?.disconnect()
            }
        }.start()
    }
}
