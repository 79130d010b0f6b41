package com.zenmenex.hyperos

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ZenmeNexHyperOSServiceTest {
    @Test
    fun overlayFollowsIntensityAndGoesWithTheService() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("salud_visual_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("intensity", 1).commit()
        val controller = Robolectric.buildService(ZenmeNexHyperOSService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        controller.startCommand(0, 2)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        val overlay = windows.views.single()
        val params = overlay.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        val suave = Color.alpha((overlay.background as ColorDrawable).color)

        prefs.edit().putInt("intensity", 3).commit()
        val fuerte = Color.alpha((overlay.background as ColorDrawable).color)
        assertTrue("$suave < $fuerte", suave in 1 until fuerte)

        controller.destroy()
        assertTrue(windows.views.isEmpty())
    }
}
