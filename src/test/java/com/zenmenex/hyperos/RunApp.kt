package com.zenmenex.hyperos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start (README), not a test: Robolectric is the host. It launches MainActivity as the
 * launcher does, with the app's https requests sent to the stand-ins on -Dstubs.port, starts each
 * activity of the app that a screen opens, hands its result back, and prints every screen.
 * -Dsteps="id=text,id,back" types into a field, clicks a view or presses Back on the top screen.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayDeque<Pair<ActivityController<out Activity>, Intent?>>()

    @Test
    fun start() {
        Loopback.redirectTo(System.getProperty("stubs.port").toInt())
        screens.add(Robolectric.buildActivity(MainActivity::class.java).setup() to null)
        settle()
        for (step in System.getProperty("steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("\n> $step")
            val top = screens.last().first.get()
            when {
                step == "back" -> top.onBackPressed()
                '=' in step -> top.findViewById<EditText>(id(step.substringBefore('='))).setText(step.substringAfter('='))
                else -> top.findViewById<View>(id(step)).let { if (it.isEnabled) it.performClick() else println("(disabled)") }
            }
            settle()
        }
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    /** Lets the screen's background work finish, then does what Android would with its requests. */
    private fun settle() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val (top, request) = screens.last()
        if (top.get().isFinishing && screens.size > 1) {
            screens.removeLast()
            top.pause().stop().destroy()
            val caller = screens.last().first
            shadowOf(caller.get()).receiveResult(request, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
            caller.restart().resume()
            return settle()
        }
        show(top.get())
        shadowOf(app).nextStartedService?.let { println("Service started: ${it.component?.className}") }
        val intent = shadowOf(app).nextStartedActivity ?: return
        println("Opened: " + listOfNotNull(intent.action, intent.component?.className, intent.dataString).joinToString(" "))
        if (intent.component?.packageName == app.packageName) {
            top.pause().stop()
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screens.add(Robolectric.buildActivity(cls, intent).setup() to intent)
            settle()
        } else if (intent.dataString?.startsWith("http") == true) {
            println("Browser shows: " + URL(intent.dataString).readText())
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        fun walk(v: View) {
            if (v is ViewGroup) return (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            if (v.id == View.NO_ID || !v.isShown) return
            val text = (v as? TextView)?.text ?: ""
            println("  ${app.resources.getResourceEntryName(v.id)}: $text" + if (v.isEnabled) "" else "  (disabled)")
        }
        walk(activity.window.decorView.findViewById(android.R.id.content))
    }
}
