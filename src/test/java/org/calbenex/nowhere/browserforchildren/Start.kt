package org.calbenex.nowhere.browserforchildren

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.calbenex.nowhere.browserforchildren.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the Android host's part and no more. Robolectric creates App from the manifest;
 * this starts the launcher activity, then each activity that the app itself starts, in turn, and
 * for each prints the texts its screen shows and saves the screen as target/start/N-Name.png.
 *
 *     mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dparents=true]
 *
 * -Dparents=true runs the parents' version, switched on by Config.changeToParent().
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        if (System.getProperty("parents") == "true") Config.changeToParent()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity::class.java)
        val queue = ArrayDeque(listOf(launcher))
        val started = HashSet<String>()
        val dir = File("target/start").apply { mkdirs() }
        while (queue.isNotEmpty()) {
            val intent = queue.removeFirst()
            val name = intent.component!!.className
            if (!started.add(name)) continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Give sign-in, the database and the screen's own timers a few seconds.
            try { waitUntil(seconds = 3) { false } } catch (_: AssertionError) {}
            val view = activity.window.decorView
            println("== ${started.size}. ${type.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
            visibleTexts(view).forEach { println("   $it") }
            val file = File(dir, "${started.size}-${type.simpleName}.png")
            file.outputStream().use { screenshot(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   saved $file")
            while (true) queue.addLast(shadowOf(activity).nextStartedActivity ?: break)
        }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun screenshot(view: View): Bitmap {
        val metrics = view.resources.displayMetrics
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
