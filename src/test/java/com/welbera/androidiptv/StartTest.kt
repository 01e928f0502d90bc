/*
 * Launches the app with no login, then checks the login screen for phone and TV configurations.
 * For each, it prints the visible texts and saves a PNG of the window. startAtLogin asserts that
 * the username and password fields and the Login button exist, flattens the view tree into text
 * with texts, and draws the decor view into a bitmap. Native graphics mode makes that draw produce
 * real pixels.
 */
package com.welbera.androidiptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.phqdeluxe.qd.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start; the phone case is also the README's start example (texts and a screenshot). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class StartTest {

    /**
     * An EditText is also a TextView, so its case has to come first; it shows the hint in brackets
     * instead of its text. The filter tests the current view's isShown, so a hidden group drops
     * every text beneath it.
     */
    private fun texts(view: View): List<String> = when (view) {
        is EditText -> listOf("[${view.hint}]")
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() && view.isShown }

    private fun startAtLogin(screenshot: String) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.requireViewById<EditText>(R.id.et_username)
                it.requireViewById<EditText>(R.id.et_password)
                assertEquals("Login", it.requireViewById<Button>(R.id.btn_login).text.toString())
                val decor = it.window.decorView
                println("Login screen: " + texts(decor).joinToString(" | "))
                // The bitmap takes the decor view's laid-out size, so the landscape 640x360 dp at
                // mdpi gives a 640x360 pixel image.
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target directory must
                // already exist for the stream to open.
                File("target/$screenshot").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }
    }

    @Test
    fun phoneStartsAtLogin() = startAtLogin("start-phone.png")

    @Test
    @Config(qualifiers = "+television")
    fun tvStartsAtLogin() = startAtLogin("start-tv.png")
}
