/*
 * Launches the app under Robolectric and follows its chain of activity starts for eight seconds.
 * It then prints the name of the last activity built and writes a PNG of its window. main runs run
 * through JUnitCore, prints each failure's trace, and exits with 0 on success or 1 otherwise.
 */
package au.com.eldezo.eldezo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The start (not a test: surefire's patterns don't match the name): Robolectric hosts the app, launches the
 * manifest's MAIN/LAUNCHER activity, follows the activities it starts while the server's replies are handled,
 * prints the one showing and writes a PNG of it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // The loop always runs the full 8000 ms, even when no new activity starts. Each pass idles
        // the main looper, sleeps 100 ms and takes the next started intent, which is null when
        // nothing was started.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            intent?.let {
                // Builds the activity named by the intent's component and takes it through setup,
                // so it is created, started and resumed. The previous activity stays in the
                // activity variable until this replaces it.
                activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            }
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
            intent = shadowOf(activity).nextStartedActivity
        }
        // A final idle runs any work that is still queued, so the drawn screen shows it.
        ShadowLooper.idleMainLooper()
        val showing = activity!!
        println("showing: ${showing.javaClass.simpleName}")

        val decor = showing.window.decorView
        // The size comes from the laid-out decor view. The qualifiers give a 360 by 640 dp screen
        // at xhdpi, which is a factor of two, so 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The system property app.screenshot overrides the path. Creating the parent folders first
        // lets the default target/screenshots path work in a fresh tree.
        val out = File(System.getProperty("app.screenshot", "target/screenshots/app.png"))
        out.absoluteFile.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // This must be set before JUnitCore starts the runner, because the runner reads it
            // while setting up its class loading.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
