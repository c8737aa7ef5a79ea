/*
 * Follows the app's start in Robolectric. It stores a config, then builds the launcher activity
 * and each activity that a screen starts in turn, until none is started. Every step passes the
 * started intent, waits for the config refresh thread and idles the main looper before looking for
 * the next start. The final screen and any showing dialog share one 1080 × 1920 canvas.
 */
package com.elvarex.cloudstream3

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start as Android makes it: WaveStreamApp, then the manifest's launcher and the screens
 * it hands on to. Prints what the screen shows and saves a picture of it in target/start-screen.png.
 * The stored config comes from src/test/resources/start-config.json, or from -Dwavestream.config=FILE.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WaveStreamStart : AppTest() {

    @Test
    fun start() {
        // The -Dwavestream.config file wins over the bundled resource. With neither, the !!
        // throws.
        val config = System.getProperty("wavestream.config")?.let { File(it).readText() }
            ?: javaClass.getResource("/start-config.json")!!.readText()
        storeConfig(config)
        var next = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        // The loop stops when no activity was started or its intent names no component class.
        while (next?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, next).setup().get()
            Thread.sleep(1500) // the config refresh on its own thread
            idle()
            next = shadowOf(app).nextStartedActivity
        }
        val shown = screen!!
        println("Screen: ${shown.javaClass.simpleName}")
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        for (view in listOfNotNull(shown.window.decorView, dialog?.window?.decorView)) {
            // The screen is forced to the full 1080 × 1920, while a dialog may be smaller and is
            // centred. For example, a 900 × 600 dialog is drawn at (90, 660).
            val mode = if (view === shown.window.decorView) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, mode), View.MeasureSpec.makeMeasureSpec(1920, mode))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            canvas.save()
            canvas.translate((1080 - view.width) / 2f, (1920 - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        print(dialog?.window?.decorView ?: shown.window.decorView)
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }

    private fun print(v: View) {
        // A hidden view ends the walk for its whole subtree, and clickable text views are marked
        // as buttons.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(if (v.isClickable) "  [button] ${v.text}" else "  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
