package com.dallanex.examapp

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensLoginWithDefaultAddressAndVersion() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()

        assertTrue(activity is LoginActivity)
        assertEquals(
            "https://exam-server.example/dallanex/",
            activity.findViewById<EditText>(R.id.etServerUrl).text.toString()
        )
        assertEquals("Versi 2.0.1 (10)", activity.findViewById<TextView>(R.id.tvAppVersion).text.toString())
    }
}
