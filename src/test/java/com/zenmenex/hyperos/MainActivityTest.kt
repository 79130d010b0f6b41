package com.zenmenex.hyperos

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend()
    private val prefs = app.getSharedPreferences("salud_visual_prefs", Context.MODE_PRIVATE)

    @After
    fun stop() = backend.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun Activity.status() = findViewById<TextView>(R.id.txtStatus).text.toString()
    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()
    private fun Activity.enabled() = findViewById<Button>(R.id.btnIniciar).isEnabled
    private fun nextOpened() = shadowOf(app).nextStartedActivity?.component?.className

    private fun licensed(): MainActivity {
        LicenseService.saveLicenseKey(app, "SV-GOOD-KEY")
        backend.answers["/v1/licenses/validate"] = 200 to "{}"
        return launch().also { a -> waitFor { a.enabled() } }
    }

    @Test
    fun launchWithoutKeyLocksControlsAndOpensActivation() {
        val a = launch()
        for (id in listOf(R.id.btnIniciar, R.id.btnDetener, R.id.btnSuave, R.id.btnMedia, R.id.btnFuerte)) {
            assertFalse(a.findViewById<Button>(id).isEnabled)
        }
        assertEquals(LicenseActivationActivity::class.java.name, nextOpened())
        assertNull("opened once", nextOpened())
        assertEquals("Permiso overlay: pendiente · Licencia: pendiente", a.status())
    }

    @Test
    fun storedKeyIsClearedOnlyWhenTheServerRejectsIt() {
        LicenseService.saveLicenseKey(app, "SV-OLD-KEY")
        backend.answers["/v1/licenses/validate"] = 503 to "{}"
        val a = launch()
        validated(1)
        backend.stop()
        launch()
        validated(2)
        assertEquals("SV-OLD-KEY", LicenseService.storedLicenseKey(app))
        assertFalse(a.enabled())
        assertNull(nextOpened())

        val rejecting = Backend().apply { answers["/v1/licenses/validate"] = 403 to "{}" }
        val b = launch()
        waitFor { b.status() == "La licencia guardada ya no es válida. Vuelve a activar." }
        assertNull(LicenseService.storedLicenseKey(app))
        assertEquals(LicenseActivationActivity::class.java.name, nextOpened())
        rejecting.stop()
    }

    /** Waits for the n-th answer (or failure) of the licence server to be handled. */
    private fun validated(n: Int) {
        waitFor { ShadowLog.getLogsForTag("ZenmeNexLicense").size >= n }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun saveLocationStoresFieldsAndFallsBackOnUnparsableOnes() {
        val a = launch()
        a.findViewById<EditText>(R.id.edtLat).setText("41.5")
        a.findViewById<EditText>(R.id.edtLon).setText("abc")
        a.click(R.id.btnGuardarUbicacion)
        assertEquals("Ubicacion guardada: 41.5, -3.7038", a.status())
        val next = launch()
        assertEquals("41.5", next.findViewById<EditText>(R.id.edtLat).text.toString())
        assertEquals("-3.7038", next.findViewById<EditText>(R.id.edtLon).text.toString())
    }

    @Test
    fun locationByIpFillsFieldsOrReportsError() {
        val a = launch()
        backend.answers["/json/"] = 200 to "{\"latitude\": 48.85, \"longitude\": 2.35}"
        a.click(R.id.btnActualizarPorIp)
        waitFor { a.status() == "Ubicacion por IP actualizada: 48.85, 2.35" }
        assertEquals("48.85", a.findViewById<EditText>(R.id.edtLat).text.toString())
        assertEquals(2.35f, prefs.getFloat("longitude", 0f))

        backend.answers["/json/"] = 200 to "{\"latitude\": 1.0}"
        a.click(R.id.btnActualizarPorIp)
        waitFor { a.status() == "Error al obtener ubicacion por IP: No se recibieron coordenadas validas" }
        backend.answers["/json/"] = 503 to "{}"
        a.click(R.id.btnActualizarPorIp)
        waitFor { a.status() == "Error al obtener ubicacion por IP: Respuesta HTTP 503" }
        assertEquals(48.85f, prefs.getFloat("latitude", 0f))
    }

    @Test
    fun buyLicenseOpensActivationAndItsResultUnlocks() {
        val a = launch()
        nextOpened()
        a.click(R.id.btnComprarLicencia)
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(LicenseActivationActivity::class.java.name, request.component?.className)
        shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("Sin licencia activa. Activa o compra una para usar el filtro.", a.status())
        assertFalse(a.enabled())
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("Licencia activada.", a.status())
        assertTrue(a.enabled())
    }

    @Test
    fun intensityIsStoredAndLabelled() {
        val a = licensed()
        a.click(R.id.btnFuerte)
        assertEquals(3, prefs.getInt("intensity", 0))
        assertEquals("Intensidad: fuerte", a.status())
    }

    @Test
    fun intensityAndStartWithoutLicenseOpenActivation() {
        val a = launch()
        nextOpened()
        for (id in listOf(R.id.btnMedia, R.id.btnIniciar)) {
            a.click(id)
            assertEquals("Activa la licencia para usar el filtro.", a.status())
            assertEquals(LicenseActivationActivity::class.java.name, nextOpened())
        }
        assertFalse(prefs.contains("intensity"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun overlayPermissionOpensSettingsUntilGranted() {
        val a = licensed()
        a.click(R.id.btnIniciar)
        assertEquals("Concede el permiso de overlay primero.", a.status())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:com.zenmenex.hyperos", intent.dataString)
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        a.click(R.id.btnPermisoOverlay)
        assertEquals("Permiso overlay ya concedido.", a.status())
        assertNull(nextOpened())
    }

    @Test
    fun startAndStopTheFilterService() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = licensed()
        a.click(R.id.btnIniciar)
        assertEquals("Filtro iniciado.", a.status())
        assertEquals(ZenmeNexHyperOSService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        a.click(R.id.btnDetener)
        assertEquals(ZenmeNexHyperOSService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
