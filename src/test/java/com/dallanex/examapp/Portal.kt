package com.dallanex.examapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Class rule that runs stubs/ExamPortal.java, the exam-portal stand-in, on a free port of 127.0.0.1. */
class Portal(private val school: String) : ExternalResource() {
    private lateinit var process: Process

    /** The portal's base address, such as http://127.0.0.1:PORT/dallanex/. */
    lateinit var baseUrl: String

    override fun before() {
        process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/ExamPortal.java", "0", school
        ).redirectErrorStream(true).start()
        baseUrl = process.inputStream.bufferedReader().readLine().substringAfter(" at ")
    }

    override fun after() {
        process.destroy()
    }
}

/** Lets background work post back to the main looper until [done] holds (10 s at most). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts the activity that [intent] names, as Android would on a launch. */
fun open(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}
