package com.dallanex.examapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (not one of the tests):
 * `mvn -q test -Dtest=AppStart [-Dserver=ADDRESS]`. It opens the manifest's launcher activity and
 * saves target/login-screen.png; given a server address it types it in, waits for the school's
 * branding, presses the login button and saves target/exam-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val login = open(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        val title = login.findViewById<TextView>(R.id.tvLoginTitle)
        val server = System.getProperty("server")
        if (server != null) {
            login.findViewById<EditText>(R.id.etServerUrl).setText(server)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            runCatching { waitFor { title.text.toString() != context.getString(R.string.login_title) } }
        }
        save(login, "login-screen.png")
        println("Title: ${title.text}")
        if (server == null) return

        login.findViewById<Button>(R.id.btnLogin).performClick()
        val exam = open(shadowOf(login).nextStartedActivity ?: error("The login opened no screen."))
        save(exam, "exam-screen.png")
        println("Exam screen loaded: ${shadowOf(exam.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }
}
