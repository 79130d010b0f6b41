package com.zenmenex.hyperos

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseActivationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend()
    private val a = Robolectric.buildActivity(LicenseActivationActivity::class.java).setup().get()
    private val status get() = a.findViewById<TextView>(R.id.txtActivationStatus).text.toString()

    @After
    fun stop() = backend.stop()

    private fun activate(key: String) {
        a.findViewById<EditText>(R.id.edtLicenseKey).setText(key)
        a.findViewById<TextView>(R.id.btnActivate).performClick()
    }

    @Test
    fun acceptedKeyIsStoredAndReturnsOk() {
        backend.answers["/v1/licenses/activate"] = 200 to "{}"
        activate("  sv-abcde-12345 ")
        waitFor { a.isFinishing }
        assertEquals("SV-ABCDE-12345", LicenseService.storedLicenseKey(app))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun shortKeyShowsTheHintWithoutAsking() {
        activate(" sv-1234 ")
        assertEquals("Introduce una clave válida (SV-XXXXX-XXXXX-XXXXX-XXXXX).", status)
        assertTrue(backend.received.isEmpty())
    }

    @Test
    fun failuresShowHumanErrorWithTheServerDetail() {
        val cases = listOf(
            400 to "{\"error\":\"E\",\"message\":\"M\"}" to "Clave inválida o mal formada.\nE",
            401 to "{\"error\":\" \",\"message\":\"M\"}" to "Clave rechazada por el servidor.\nM",
            404 to "" to "Esa clave no existe.",
            409 to "{}" to "Esta clave ya se está usando en otro dispositivo. Si quieres cambiarte, contacta con soporte.\n{}",
            429 to "{}" to "Demasiados intentos. Espera un par de minutos y vuelve a probar.\n{}",
            502 to "x".repeat(300) to "Servidor de licencias no disponible. Inténtalo en unos minutos.\n" + "x".repeat(240),
            418 to "{}" to "Error al activar (HTTP 418).\n{}",
        )
        for ((answer, shown) in cases) {
            backend.answers["/v1/licenses/activate"] = answer
            activate("SV-ABCDE-12345")
            waitFor { status != "Activando…" }
            assertEquals(shown, status)
        }
        backend.stop()
        activate("SV-ABCDE-12345")
        waitFor { status != "Activando…" }
        assertTrue(status, status.startsWith("Sin conexión con el servidor de licencias. Conexión: "))
        assertNull(LicenseService.storedLicenseKey(app))
        assertFalse(a.isFinishing)
    }

    @Test
    fun sentKeyIsNormalizedWithAStableFingerprint() {
        backend.answers["/v1/licenses/validate"] = 200 to "{}"
        assertTrue(LicenseService.validate(app, " sv-abcde-12345\n").success)
        val sent = JSONObject(backend.received.single())
        assertEquals("SV-ABCDE-12345", sent.getString("licenseKey"))
        val fingerprint = sent.getString("deviceFingerprint")
        assertTrue(fingerprint, fingerprint.matches(Regex("[0-9A-F]{64}")))
        assertEquals(fingerprint, LicenseService.deviceFingerprint(app))
    }

    @Test
    fun buyOpensTheReturnedCheckoutUrl() {
        backend.answers["/v1/licenses/stripe/create-checkout-session"] = 200 to "{\"checkoutUrl\":\"https://pay.test/s/42\"}"
        a.findViewById<TextView>(R.id.btnBuy).performClick()
        waitFor { status == "Abriendo Stripe Checkout…" }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://pay.test/s/42", opened.dataString)
    }

    @Test
    fun checkoutErrorOrNonJsonAnswerIsShown() {
        val path = "/v1/licenses/stripe/create-checkout-session"
        backend.answers[path] = 500 to "{\"error\":\"sin stock\"}"
        a.findViewById<TextView>(R.id.btnBuy).performClick()
        waitFor { status == "No se pudo iniciar el pago: sin stock" }
        backend.answers[path] = 200 to "<html>"
        a.findViewById<TextView>(R.id.btnBuy).performClick()
        waitFor { status.startsWith("No se pudo iniciar el pago: ") && !status.endsWith("sin stock") }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backReturnsCanceled() {
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
