package com.dallanex.examapp

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Runs stubs/ExamPortal.java, the exam-portal stand-in, on a free port of 127.0.0.1. */
class Portal(school: String) : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/ExamPortal.java", "0", school
    ).redirectErrorStream(true).start()

    /** The portal's base address, such as http://127.0.0.1:PORT/dallanex/. */
    val baseUrl: String = process.inputStream.bufferedReader().readLine().substringAfter(" at ")

    override fun close() = process.destroy()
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
