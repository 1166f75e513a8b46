/*
 * Opens the photo selection screen if the system property screen is photos, else the main
 * activity, under Robolectric native graphics, and saves its drawn window as a PNG.
 */
package xyz.nb9.wardrobe

import android.graphics.*
import android.os.Looper

import androidx.test.core.app.ActivityScenario

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import xyz.nb9.wardrobe.photos.PhotoSelectionActivity

/** Not a test: starts the app and writes its screen to target/screen.png (see README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val screen = if (System.getProperty("screen") == "photos") PhotoSelectionActivity::class.java else MainActivity::class.java
        ActivityScenario.launch(screen).onActivity {
            // Runs queued and delayed main-looper work due within two simulated seconds, so the
            // view is laid out before it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
