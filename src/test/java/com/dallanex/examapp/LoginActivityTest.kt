/*
 * Tests LoginActivity under Robolectric against a local HTTP portal that the Portal class rule
 * starts once per class. Typing an address makes the activity fetch the school's name and logo
 * from that portal, and short input restores the default branding. Pressing login stores the
 * normalised address in the shared preferences that ExamWebViewActivity reads, then starts that
 * activity.
 */
package com.dallanex.examapp

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        /**
         * JUnit needs a static class rule, so Portal.before and after run once around all tests in
         * this class.
         */
        @get:ClassRule @JvmStatic
        val portal = Portal("SMA Cinta & Bangsa")
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity, built at first
     * use.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private val field by lazy { activity.findViewById<EditText>(R.id.etServerUrl) }

    @Test
    fun launcherOpensLoginWithDefaultAddressAndVersion() {
        val login = open(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

        assertTrue(login is LoginActivity)
        assertEquals(
            "https://exam-server.example/dallanex/",
            login.findViewById<EditText>(R.id.etServerUrl).text.toString()
        )
        assertEquals("Versi 2.0.1 (10)", login.findViewById<TextView>(R.id.tvAppVersion).text.toString())
    }

    @Test
    fun typedAddressShowsSchoolBrandingAndShortInputResetsIt() {
        val title = activity.findViewById<TextView>(R.id.tvLoginTitle)
        val logo = activity.findViewById<ImageView>(R.id.logoDallanex)

        // Only host and port, as a user would type them: the stand-in redirects to /dallanex/.
        field.setText(portal.baseUrl.removePrefix("http://").substringBefore('/'))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor { title.text.toString() != context.getString(R.string.login_title) }
        assertEquals("SMA Cinta & Bangsa", title.text.toString())
        // A drawable not made from the generic resource means the logo was replaced from the
        // portal.
        assertNotEquals(R.drawable.logo_dallanex_generic, shadowOf(logo.drawable).createdFromResId)

        // Short input resets the title and logo at once, without any looper idling.
        field.setText("abc")
        assertEquals(context.getString(R.string.login_title), title.text.toString())
        assertEquals(R.drawable.logo_dallanex_generic, shadowOf(logo.drawable).createdFromResId)
    }

    @Test
    fun loginSavesNormalisedAddressAndOpensExamScreenButRefusesAnEmptyField() {
        val button = activity.findViewById<Button>(R.id.btnLogin)

        // An empty field is refused with a toast, and no activity is started.
        field.setText("")
        button.performClick()
        assertEquals("Alamat server tidak valid.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        field.setText(" ${portal.baseUrl.removePrefix("http://")}// ")
        button.performClick()
        val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals(portal.baseUrl, prefs.getString(AppConfig.PREF_SERVER_URL, null))
        assertEquals(ExamWebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
