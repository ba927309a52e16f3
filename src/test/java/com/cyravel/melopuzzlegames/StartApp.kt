package com.cyravel.melopuzzlegames

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.cyravel.BirdPicturePuzzleGamesFree.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not part of the test run: the app as a phone starts it (the Application from the
 * manifest, then the launcher activity), left running until the splash shows its start button,
 * then a picture of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the manifest, as a phone would resolve it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val startButton = activity.findViewById<View>(R.id.startButton)
        // At most 100 steps of 100 ms, which is 10 s of looper time; it idles only while the
        // button is hidden.
        repeat(100) {
            if (startButton.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        // NATIVE graphics mode makes draw produce real pixels. A zero-size root would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory of the test run.
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start button shown: ${startButton.visibility == View.VISIBLE}; screen saved to $file")
    }
}
