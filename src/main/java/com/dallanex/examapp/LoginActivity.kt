/*
 * Shows a login screen where the user enters an exam server address, which is saved to shared
 * preferences on login before the exam web view opens. While the address is typed, a delayed check
 * on the main-thread handler starts a background thread. That thread loads the server's portal
 * page, following redirects by hand, and pulls a school name and logo out of the HTML with regular
 * expressions. Each scheduled check takes a number from detectGeneration, and its result is
 * applied only if that number is still current on the UI thread. Any failure falls back to the
 * generic logo and default title.
 */
package com.dallanex.examapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class LoginActivity : AppCompatActivity() {
    /**
     * Lazy because the activity has no attached context while fields are initialised, so
     * preferences can only be opened once onCreate runs.
     */
    private val prefs by lazy { getSharedPreferences("dallanex_exam_app", MODE_PRIVATE) }
    private lateinit var logoDallanex: ImageView
    private lateinit var tvLoginTitle: TextView

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the one delayed check not yet started, so the next edit can cancel it before it fires.
     */
    private var pendingDetectRunnable: Runnable? = null
    // Incremented on every new detection so results of outdated requests are ignored.
    private val detectGeneration = AtomicInteger(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_login)

        logoDallanex = findViewById(R.id.logoDallanex)
        tvLoginTitle = findViewById(R.id.tvLoginTitle)
        val etServerUrl = findViewById<EditText>(R.id.etServerUrl)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28; older devices use the deprecated int code
        // widened to Long.
        val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else @Suppress("DEPRECATION") pInfo.versionCode.toLong()
        tvAppVersion.text = getString(R.string.app_version_format, pInfo.versionName ?: "1.7", vCode)

        val savedUrl = prefs.getString("server_url", "https://exam-server.example/dallanex/") ?: "https://exam-server.example/dallanex/"
        etServerUrl.setText(savedUrl)
        // The saved address gets a short delay so its branding appears soon after the screen
        // opens.
        scheduleBrandingDetection(savedUrl, delayMs = 150L)

        etServerUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit cancels the previous pending check, so a fetch starts only after 600
                // ms without typing.
                scheduleBrandingDetection(s?.toString().orEmpty(), delayMs = 600L)
            }
        })

        btnLogin.setOnClickListener {
            val baseUrl = AppConfig.normalizeBaseUrl(etServerUrl.text.toString())
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                Toast.makeText(this, "Alamat server tidak valid.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            prefs.edit().putString("server_url", baseUrl).apply()
            startActivity(Intent(this, ExamWebViewActivity::class.java))
        }
    }

    override fun onDestroy() {
        // Removes only a check that has not started; a thread already running is ignored later by
        // the isFinishing and isDestroyed test.
        pendingDetectRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroy()
    }

    private fun scheduleBrandingDetection(rawInput: String, delayMs: Long) {
        pendingDetectRunnable?.let { handler.removeCallbacks(it) }
        val trimmed = rawInput.trim()

        // Inputs under 4 characters, such as "abc", reset the branding at once, and bumping the
        // counter discards any reply still in flight.
        if (trimmed.length < 4) {
            detectGeneration.incrementAndGet()
            resetToDefaultBranding()
            return
        }

        val normalized = AppConfig.normalizeBaseUrl(trimmed)
        val host = Uri.parse(normalized).host.orEmpty()
        if (host.isBlank() || (!host.contains('.') && !host.equals("localhost", ignoreCase = true))) {
            detectGeneration.incrementAndGet()
            resetToDefaultBranding()
            return
        }

        // Captured so the thread's result can later be matched against the latest scheduled check.
        val generation = detectGeneration.incrementAndGet()
        val runnable = Runnable {
            // The handler runs the runnable on the main thread, where network I/O is not allowed,
            // so the fetch moves to a plain thread.
            Thread {
                val branding = fetchSchoolBranding(normalized)
                runOnUiThread {
                    // A newer schedule or reset has changed the counter, or the screen is going
                    // away, so this stale result is dropped.
                    if (isFinishing || isDestroyed || detectGeneration.get() != generation) return@runOnUiThread
                    if (branding.logoBitmap != null) {
                        logoDallanex.setImageBitmap(branding.logoBitmap)
                    } else {
                        logoDallanex.setImageResource(R.drawable.logo_dallanex_generic)
                    }
                    if (!branding.schoolName.isNullOrBlank()) {
                        tvLoginTitle.text = branding.schoolName
                    } else {
                        tvLoginTitle.setText(R.string.login_title)
                    }
                }
            }.start()
        }
        pendingDetectRunnable = runnable
        handler.postDelayed(runnable, delayMs)
    }

    private fun resetToDefaultBranding() {
        logoDallanex.setImageResource(R.drawable.logo_dallanex_generic)
        tvLoginTitle.setText(R.string.login_title)
    }

    /**
     * An instance with both fields null means the default logo and title should be shown.
     */
    private data class SchoolBranding(
        val schoolName: String? = null,
        val logoBitmap: Bitmap? = null,
    )

    /**
     * Any exception, such as a malformed URL, a timeout or an I/O error, yields empty branding
     * instead of propagating to the thread.
     */
    private fun fetchSchoolBranding(baseUrl: String): SchoolBranding {
        return try {
            val portalUrl = AppConfig.portalUrl(baseUrl)
            val (finalUrl, html) = fetchTextWithRedirects(portalUrl, maxHops = 4)
            if (html.isNullOrBlank()) return SchoolBranding()

            val schoolName = extractSchoolName(html)
            // With no logo path, a found name is still returned so only the title changes.
            val logoPath = extractLogoPath(html) ?: return SchoolBranding(schoolName = schoolName)
            // Logo path may be relative to the page reached after redirects.
            val logoUrl = URL(URL(finalUrl), logoPath).toString()
            val logoBitmap = fetchBitmapWithRedirects(logoUrl, maxHops = 4)

            SchoolBranding(schoolName = schoolName, logoBitmap = logoBitmap)
        } catch (e: Exception) {
            SchoolBranding()
        }
    }

    private fun extractSchoolName(html: String): String? {
        // Takes the inner content of the first h3 whose class contains brand-heading-name;
        // DOT_MATCHES_ALL lets it span lines and the lazy group stops at the first closing tag.
        val heading = Regex(
            """<h3[^>]*class=["'][^"']*brand-heading-name[^"']*["'][^>]*>(.*?)</h3>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        ).find(html)?.groupValues?.getOrNull(1)?.trim()

        val name = heading?.let {
            // Strips nested tags and decodes entities, so "<b>SMA 1</b> &amp; Co" becomes "SMA 1 &
            // Co".
            HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        }

        return name?.takeIf { it.isNotBlank() }
    }

    private fun extractLogoPath(html: String): String? {
        // Tried in order, and the first usable match wins. Each alt text appears twice because a
        // regex cannot match the attributes in either order. The last pattern falls back to any
        // link whose rel contains "icon".
        val patterns = listOf(
            Regex("""<img[^>]*\bsrc=["']([^"']+)["'][^>]*\balt=["']Logo Sekolah["']""", RegexOption.IGNORE_CASE),
            Regex("""<img[^>]*\balt=["']Logo Sekolah["'][^>]*\bsrc=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
            Regex("""<img[^>]*\bsrc=["']([^"']+)["'][^>]*\balt=["']Logo Aplikasi["']""", RegexOption.IGNORE_CASE),
            Regex("""<img[^>]*\balt=["']Logo Aplikasi["'][^>]*\bsrc=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
            Regex("""<link[^>]*\brel=["'][^"']*icon[^"']*["'][^>]*\bhref=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
        )

        for (pattern in patterns) {
            val path = pattern.find(html)?.groupValues?.getOrNull(1)?.trim()
            // Inline data URIs cannot be fetched over HTTP below, so the search moves on to the
            // next pattern.
            if (!path.isNullOrBlank() && !path.startsWith("data:", ignoreCase = true)) {
                return path
            }
        }
        return null
    }

    /**
     * Returns the last URL reached and an open connection for the first non-3xx reply. It returns
     * a null connection when a redirect lacks Location or all maxHops requests were redirects. The
     * caller must disconnect a returned connection.
     */
    private fun openConnectionFollowingRedirects(
        startUrl: String,
        maxHops: Int,
    ): Pair<String, HttpURLConnection?> {
        var currentUrl = startUrl
        var hops = 0
        while (hops < maxHops) {
            val conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                // Redirects are followed manually so hops can be counted and the final URL is
                // known for resolving relative logo paths.
                instanceFollowRedirects = false
                connectTimeout = 3500
                readTimeout = 4000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "DallanexExamApp/2.0")
            }
            // Reading responseCode sends the request; error codes are returned too and left for
            // the caller to reject.
            val code = conn.responseCode
            if (code !in 300..399) {
                return currentUrl to conn
            }

            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrBlank()) {
                return currentUrl to null
            }
            // Location may be relative, so it is resolved against the URL that produced it.
            currentUrl = URL(URL(currentUrl), location).toString()
            hops++
        }
        return currentUrl to null
    }

    private fun fetchTextWithRedirects(startUrl: String, maxHops: Int): Pair<String, String?> {
        val (finalUrl, conn) = openConnectionFollowingRedirects(startUrl, maxHops)
        if (conn == null) return finalUrl to null

        return try {
            // Returning here still runs the finally block, so the connection is closed on non-2xx
            // replies.
            if (conn.responseCode !in 200..299) return finalUrl to null
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            finalUrl to html
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchBitmapWithRedirects(startUrl: String, maxHops: Int): Bitmap? {
        val (_, conn) = openConnectionFollowingRedirects(startUrl, maxHops)
        if (conn == null) return null

        return try {
            if (conn.responseCode !in 200..299) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            // Empty bodies and bodies over 2 MiB (2,097,152 bytes) give no logo; decodeByteArray
            // itself returns null for data it cannot decode.
            if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            conn.disconnect()
        }
    }
}
