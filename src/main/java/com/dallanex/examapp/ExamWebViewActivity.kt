/*
 * Hosts a full-screen WebView exam portal and switches into a locked-down exam mode while the
 * loaded page is an exam screen. onCreate configures the window, the WebView and the stored device
 * identifiers, then loads the portal. onPageUrlChanged drives every mode change by matching
 * substrings of the URL it receives, toggling examMode, the hidden navigation bar, the
 * multi-window guard and screen pinning. The focus, resume and multi-window callbacks re-apply
 * those guards while examMode is true, keeping the WebView hidden while lock task is inactive or
 * the window is split. A background handshake posts the device identifiers and stores the returned
 * token in preferences and cookies. Exits go through confirmAndExitApp and exitAppCleanly, which
 * clear the dialogs and lock task before finishing.
 */
package com.dallanex.examapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

class ExamWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var btnFloatingRefresh: Button
    private lateinit var fullscreenContainer: FrameLayout
    
    /**
     * True while the current page is an exam screen. Only onPageUrlChanged sets it, and
     * onPageUrlChanged and exitAppCleanly clear it. Every guard method checks it before acting.
     */
    private var examMode = false
    /**
     * Each dialog reference is kept so each guard shows at most one dialog at a time, checked
     * through isShowing, and so that leaving exam mode or exiting can dismiss it.
     */
    private var pinDialog: AlertDialog? = null
    private var multiWindowDialog: AlertDialog? = null
    
    /**
     * A non-null customView means a fullscreen page view is already shown, so onShowCustomView
     * refuses a second one.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Holds the web camera request while the Android runtime permission is asked for, because the
     * launcher callback receives only the granted flag.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    
    /**
     * Lazy, so the preferences are opened after the activity has a context. The keys used are
     * server_url, device_id, app_instance_id and app_token.
     */
    private val prefs by lazy { getSharedPreferences("dallanex_exam_app", MODE_PRIVATE) }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val request = pendingWebPermissionRequest
        // Cleared before answering, so a later result cannot answer the same web request twice.
        pendingWebPermissionRequest = null
        if (request != null) {
            if (granted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                request.deny()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on. FLAG_SECURE blocks screenshots and shows blank content in recents
        // and screen recordings.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SECURE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            // On Android 9 and later, content is never laid out into the display cutout area.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            window.attributes = attrs
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On Android 12 and later this hides other apps' overlay windows above this one.
                // The SecurityException thrown without the needed permission is ignored so startup
                // continues.
                window.setHideOverlayWindows(true)
            } catch (_: SecurityException) {
            }
        }
        setContentView(R.layout.activity_exam_web_view)

        webView = findViewById(R.id.webView)
        btnFloatingRefresh = findViewById(R.id.btnFloatingRefresh)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)

        btnFloatingRefresh.setOnClickListener {
            val currentUrl = webView.url
            // No reload happens on a terkunci.php page; onPageUrlChanged also hides the button
            // there.
            if (currentUrl?.contains("terkunci.php", ignoreCase = true) == true) {
                return@setOnClickListener
            }
            Toast.makeText(this, "Memuat ulang halaman...", Toast.LENGTH_SHORT).show()
            if (!currentUrl.isNullOrBlank()) {
                // Reloads through loadUrl so the exam headers from HeaderBuilder.examHeaders go
                // with the request again. reload is the fallback when no URL is loaded yet.
                webView.loadUrl(currentUrl, HeaderBuilder.examHeaders(this))
            } else {
                webView.reload()
            }
        }

        // Remote debugging of page content is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView in addition to first-party ones.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // File and content access, saved form data, extra windows and geolocation are off.
        // JavaScript, DOM storage and media playback without a user gesture are on.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSaveFormData(false)
            setSupportMultipleWindows(false)
            setGeolocationEnabled(false)
            // Appends an app marker to the WebView's default user agent string.
            userAgentString = "$userAgentString DallanexExamApp/2.0"
        }
        // The long-click listener returns true to consume every long press, which suppresses text
        // selection and the context menu.
        webView.isLongClickable = false
        webView.setOnLongClickListener { true }
        webView.isHapticFeedbackEnabled = false
        webView.webViewClient = ExamWebViewClient(this)
        webView.webChromeClient = createSecureWebChromeClient()

        // device_id is stored once, as the ANDROID_ID with an android- prefix, or a random UUID
        // when ANDROID_ID is null. A blank stored value is regenerated on the next launch.
        if (prefs.getString("device_id", "").isNullOrBlank()) {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            prefs.edit().putString("device_id", "android-${androidId ?: UUID.randomUUID()}").apply()
        }
        // app_instance_id is a random UUID that stays in preferences until the app data is
        // cleared.
        if (prefs.getString("app_instance_id", "").isNullOrBlank()) {
            prefs.edit().putString("app_instance_id", UUID.randomUUID().toString()).apply()
        }

        // In exam mode, back asks whether to exit and finish the exam. Otherwise it walks the
        // WebView history, except on the listed top pages.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (examMode) {
                    confirmAndExitApp()
                    return
                }
                val currentUrl = webView.url ?: ""
                // For example, on a URL containing hasil_ujian.php, back opens the exit dialog
                // even when history exists. On any other page with history, it goes back one page.
                val isSafeTopPage = currentUrl.contains("index.php", ignoreCase = true) ||
                    currentUrl.contains("profil_siswa.php", ignoreCase = true) ||
                    currentUrl.contains("hasil_ujian.php", ignoreCase = true)
                if (!isSafeTopPage && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    confirmAndExitApp()
                }
            }
        })

        // The saved server_url, or the default base when none is saved, is turned into the start
        // page by AppConfig.portalUrl.
        val baseUrl = prefs.getString("server_url", "https://portal.example/dallanex/") ?: "https://portal.example/dallanex/"
        webView.loadUrl(AppConfig.portalUrl(baseUrl), HeaderBuilder.examHeaders(this))
    }

    /**
     * Builds the chrome client that handles fullscreen page views, camera requests, and JavaScript
     * alert, confirm and prompt dialogs, which it shows as native dialogs.
     */
    private fun createSecureWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Only one custom view is allowed at a time. A second request is told at once that
                // its view is hidden.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                fullscreenContainer.removeAllViews()
                view?.let {
                    fullscreenContainer.addView(it, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                }
                fullscreenContainer.visibility = View.VISIBLE
                // A fullscreen view hides the navigation bar both in and out of exam mode.
                applyImmersiveMode(true)
            }

            override fun onHideCustomView() {
                fullscreenContainer.removeAllViews()
                fullscreenContainer.visibility = View.GONE
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                // In exam mode the navigation bar stays hidden; elsewhere it comes back with the
                // page.
                if (!examMode) applyImmersiveMode(false)
            }

            /**
             * Grants only camera capture, and only to a page whose host matches the host of the
             * normalized server_url, ignoring case. It grants only once the Android CAMERA
             * permission is held, asking for it when missing.
             */
            override fun onPermissionRequest(request: PermissionRequest) {
                val requestedOrigin = request.origin?.host
                val trustedHost = Uri.parse(
                    AppConfig.normalizeBaseUrl(
                        prefs.getString("server_url", "https://portal.example/dallanex/")
                            ?: "https://portal.example/dallanex/"
                    )
                ).host
                val cameraRequested = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                // Denies when the camera is not among the requested resources, or when both hosts
                // are known and differ. For example, origin b.test against a server_url host of
                // a.test is denied. When either host is null, the host test passes.
                if (!cameraRequested || (trustedHost != null && requestedOrigin != null &&
                        !requestedOrigin.equals(trustedHost, ignoreCase = true))) {
                    request.deny()
                    return
                }
                // Runs on the UI thread. The request is stored in pendingWebPermissionRequest
                // before the launch so the launcher callback can grant or deny it.
                runOnUiThread {
                    val cameraGranted = ContextCompat.checkSelfPermission(
                        this@ExamWebViewActivity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    if (cameraGranted) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        pendingWebPermissionRequest = request
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            /**
             * JavaScript alerts appear as non-cancelable native dialogs, so the page is answered
             * only through the button.
             */
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                AlertDialog.Builder(this@ExamWebViewActivity)
                    .setMessage(message ?: "")
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .show()
                // Returning true tells WebView this client handles the dialog and will answer the
                // result from the button.
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                AlertDialog.Builder(this@ExamWebViewActivity)
                    .setMessage(message ?: "")
                    .setCancelable(false)
                    .setPositiveButton("Ya") { _, _ -> result.confirm() }
                    .setNegativeButton("Batal") { _, _ -> result.cancel() }
                    .show()
                return true
            }

            /**
             * The prompt starts from the page's default value, or empty. OK returns the edited
             * text and Batal cancels.
             */
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult
            ): Boolean {
                val input = EditText(this@ExamWebViewActivity)
                input.setText(defaultValue ?: "")
                AlertDialog.Builder(this@ExamWebViewActivity)
                    .setMessage(message ?: "")
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ -> result.confirm(input.text.toString()) }
                    .setNegativeButton("Batal") { _, _ -> result.cancel() }
                    .show()
                return true
            }
        }
    }

    /**
     * Acts on substrings of the page URL. logout_siswa.php clears the token, and profile or portal
     * pages without a token start a handshake. pengerjaan_ujian.php or terkunci.php turns exam
     * mode on, and any other URL turns it off.
     */
    fun onPageUrlChanged(url: String) {
        if (url.contains("logout_siswa.php", ignoreCase = true)) {
            clearAppSessionToken()
        }

        val isProfilePage = url.contains("profil_siswa.php", ignoreCase = true)
        val isPortalPage = url.contains("portal_siswa.php", ignoreCase = true)
        // The handshake runs with no target URL, so it only stores the token and cookies and loads
        // nothing afterwards.
        if ((isProfilePage || isPortalPage) && !hasAppToken()) {
            ensureHandshakeThenLoad(null)
        }
        
        val isTerkunciScreen = url.contains("terkunci.php", ignoreCase = true)
        btnFloatingRefresh.visibility = if (isTerkunciScreen) View.GONE else View.VISIBLE

        // Both the exam page and the terkunci.php screen count as exam screens.
        val isExamScreen = url.contains("pengerjaan_ujian.php", ignoreCase = true) || isTerkunciScreen
        
        // Only transitions act, so repeated exam URLs do not re-request pinning. For example,
        // going from pengerjaan_ujian.php to terkunci.php stays in exam mode and does nothing new
        // here.
        if (isExamScreen && !examMode) {
            examMode = true
            applyImmersiveMode(true)
            enforceMultiWindowGuard()
            requestScreenPinning()
        } else if (!isExamScreen && examMode) {
            examMode = false
            applyImmersiveMode(false)
            pinDialog?.dismiss()
            pinDialog = null
            multiWindowDialog?.dismiss()
            multiWindowDialog = null
            webView.visibility = View.VISIBLE
            // Leaving exam mode ends any active lock task and makes the WebView visible again.
            if (getLockTaskModeStateCompat() != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask()
            }
        }
    }

    /**
     * Both branches first set decorFitsSystemWindows to true, keeping content inside the system
     * bars. Enabling hides only the navigation bar, which a swipe shows briefly. Disabling shows
     * all system bars.
     */
    private fun applyImmersiveMode(enable: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Aplikasi hanya menyembunyikan navigation bar secara sementara.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        if (enable) {
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * In exam mode in a multi-window, the WebView is hidden behind a non-cancelable dialog.
     * Otherwise the dialog is dismissed and the WebView is shown. The one exception is exam mode
     * without lock task, where requestScreenPinning decides visibility.
     */
    private fun enforceMultiWindowGuard() {
        // isInMultiWindowMode exists from Android 7. Older versions count as a single window.
        val inMultiWindow = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInMultiWindowMode else false
        if (examMode && inMultiWindow) {
            webView.visibility = View.INVISIBLE
            if (multiWindowDialog?.isShowing != true) {
                multiWindowDialog = AlertDialog.Builder(this)
                    .setTitle("Layar Ganda Dilarang")
                    .setMessage("Aplikasi ujian tidak boleh dibuka dalam mode layar ganda / floating window. Kembalikan ke layar penuh 1 aplikasi untuk melanjutkan.")
                    .setCancelable(false)
                    .show()
            }
        } else {
            multiWindowDialog?.dismiss()
            multiWindowDialog = null
            if (!examMode || getLockTaskModeStateCompat() != ActivityManager.LOCK_TASK_MODE_NONE) {
                webView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Re-runs the guard on every multi-window change, so splitting the screen mid-exam hides the
     * page at once.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        enforceMultiWindowGuard()
    }

    /**
     * On regaining focus in exam mode, for example after a dialog or the system pinning prompt
     * closes, the navigation bar is hidden again and multi-window is rechecked. Pinning is
     * requested again when not pinned; otherwise the page is shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (examMode && hasFocus) {
            applyImmersiveMode(true)
            enforceMultiWindowGuard()
            if (getLockTaskModeStateCompat() == ActivityManager.LOCK_TASK_MODE_NONE) {
                requestScreenPinning()
            } else {
                webView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * On resume, the exam guards run again and pinning is requested if lock task is inactive.
     */
    override fun onResume() {
        super.onResume()
        if (examMode) {
            applyImmersiveMode(true)
            enforceMultiWindowGuard()
            if (getLockTaskModeStateCompat() == ActivityManager.LOCK_TASK_MODE_NONE) {
                requestScreenPinning()
            }
        }
    }

    /**
     * Writes cookies to persistent storage before the activity pauses.
     */
    override fun onPause() {
        CookieManager.getInstance().flush()
        super.onPause()
    }

    /**
     * True when a non-blank app_token is stored.
     */
    fun hasAppToken(): Boolean = !prefs.getString("app_token", "").isNullOrBlank()

    /**
     * Removes the stored token and expires the EXAM_APP_TOKEN cookie at the normalized server base
     * using Max-Age=0.
     */
    private fun clearAppSessionToken() {
        prefs.edit().remove("app_token").apply()
        val serverUrl = prefs.getString("server_url", "https://portal.example/dallanex/") ?: "https://portal.example/dallanex/"
        val baseUrl = AppConfig.normalizeBaseUrl(serverUrl)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setCookie(baseUrl, "EXAM_APP_TOKEN=; Path=/; Max-Age=0")
        cookieManager.flush()
    }

    @Volatile private var handshakeInProgress = false

    /**
     * On a new thread, POSTs the identifiers as JSON to api/app_handshake.php and requires status
     * success with a non-blank token. It stores the token in preferences and as cookies, then
     * loads targetUrl on the UI thread when given. Any exception is shown as a long toast.
     */
    fun ensureHandshakeThenLoad(targetUrl: String?) {
        if (handshakeInProgress) return
        handshakeInProgress = true
        Thread {
            try {
                val serverUrl = prefs.getString("server_url", "https://portal.example/dallanex/") ?: "https://portal.example/dallanex/"
                // The endpoint path is appended to the normalized base URL.
                val handshakeUrl = URL(AppConfig.normalizeBaseUrl(serverUrl) + "api/app_handshake.php")
                val connection = (handshakeUrl.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Forwards the WebView cookies stored for the server URL with the handshake
                    // request.
                    CookieManager.getInstance().getCookie(serverUrl)?.let {
                        setRequestProperty("Cookie", it)
                    }
                }
                val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "2.0"
                val body = JSONObject()
                    .put("device_id", prefs.getString("device_id", ""))
                    .put("app_instance_id", prefs.getString("app_instance_id", ""))
                    .put("app_version", version)
                    .put("platform", "android")
                    .toString()
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Non-2xx bodies are read from the error stream, so the server's JSON message can
                // still be shown.
                val responseStream = if (connection.responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val response = responseStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(response)
                val token = json.optString("token")
                // For example, {"status":"error","message":"X"} throws with message X. A success
                // without a token throws with the default text.
                if (json.optString("status") != "success" || token.isBlank()) {
                    throw IllegalStateException(json.optString("message", "Handshake aplikasi gagal."))
                }
                prefs.edit().putString("app_token", token).apply()
                val baseUrl = AppConfig.normalizeBaseUrl(serverUrl)
                // The Secure attribute is added only when the base URL is https.
                val secure = if (baseUrl.startsWith("https://", ignoreCase = true)) "; Secure" else ""
                val cookieManager = CookieManager.getInstance()
                // The token and identifiers become cookies on the base URL and are flushed, so
                // later WebView requests to that server carry them.
                cookieManager.setCookie(baseUrl, "EXAM_APP_TOKEN=$token; Path=/$secure; SameSite=Lax")
                cookieManager.setCookie(baseUrl, "EXAM_APP_NAME=dallanex-mobile; Path=/$secure; SameSite=Lax")
                cookieManager.setCookie(baseUrl, "EXAM_APP_DEVICE_ID=${prefs.getString("device_id", "")}; Path=/$secure; SameSite=Lax")
                cookieManager.setCookie(baseUrl, "EXAM_APP_INSTANCE_ID=${prefs.getString("app_instance_id", "")}; Path=/$secure; SameSite=Lax")
                cookieManager.setCookie(baseUrl, "EXAM_APP_PLATFORM=android; Path=/$secure; SameSite=Lax")
                cookieManager.flush()
                runOnUiThread {
                    handshakeInProgress = false
                    if (!targetUrl.isNullOrBlank()) {
                        webView.loadUrl(targetUrl, HeaderBuilder.examHeaders(this))
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    handshakeInProgress = false
                    Toast.makeText(this, error.message ?: "Tidak dapat menyiapkan mode ujian.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Set once an exit begins. It stops requestScreenPinning and its delayed check from pinning
     * again or showing dialogs during shutdown.
     */
    private var isExitingApp = false

    /**
     * The exam-mode dialog warns that the exam will be finished. Otherwise a plain exit
     * confirmation is shown. Batal just closes either dialog.
     */
    private fun confirmAndExitApp() {
        if (examMode) {
            AlertDialog.Builder(this)
                .setTitle("Keluar & Selesaikan Ujian")
                .setMessage("Anda sedang mengerjakan ujian. Jika keluar dari aplikasi sekarang, ujian akan diselesaikan dan tidak dapat dilanjutkan lagi! Yakin ingin keluar?")
                .setPositiveButton("Ya, Keluar & Selesaikan") { _, _ ->
                    isExitingApp = true
                    // Dispatches an examSubmitting event and calls window.__examAppForceFinish
                    // when the page defines it. Only then is the returned value the string
                    // submitting; errors yield none.
                    webView.evaluateJavascript(
                        "(function(){try{window.dispatchEvent(new Event('examSubmitting'));if(typeof window.__examAppForceFinish==='function'){window.__examAppForceFinish();return 'submitting';}}catch(e){}return 'none';})();"
                    ) { result ->
                        val delay = if (result != null && result.contains("submitting")) 1500L else 150L
                        // Waits 1500 ms when the page started submitting, and 150 ms otherwise,
                        // before exiting.
                        Handler(Looper.getMainLooper()).postDelayed({
                            exitAppCleanly()
                        }, delay)
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("Keluar Aplikasi")
                .setMessage("Keluar dari aplikasi ujian?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    exitAppCleanly()
                }
                .setNegativeButton("Batal", null)
                .show()
        }
    }

    /**
     * Clears examMode and sets isExitingApp first, so focus or resume callbacks during finishing
     * do not restart the guards or pinning.
     */
    private fun exitAppCleanly() {
        isExitingApp = true
        examMode = false
        pinDialog?.dismiss()
        pinDialog = null
        multiWindowDialog?.dismiss()
        multiWindowDialog = null
        
        if (getLockTaskModeStateCompat() != ActivityManager.LOCK_TASK_MODE_NONE) {
            // Errors from stopLockTask are ignored, so finishing still happens.
            try { stopLockTask() } catch (error: Exception) {}
        }
        CookieManager.getInstance().flush()
        // finishAffinity closes this activity and the activities below it in the task.
        finishAffinity()
    }

    /**
     * Hides the WebView and asks for lock task. About 700 ms later it either shows the page when
     * pinned, or shows a non-cancelable dialog to retry or exit.
     */
    private fun requestScreenPinning() {
        if (isExitingApp || !examMode) return
        // When already pinned, the page is shown and any pin dialog is closed without calling
        // startLockTask again.
        if (getLockTaskModeStateCompat() != ActivityManager.LOCK_TASK_MODE_NONE) {
            webView.visibility = View.VISIBLE
            pinDialog?.dismiss()
            pinDialog = null
            return
        }
        webView.visibility = View.INVISIBLE
        try {
            // An IllegalArgumentException from startLockTask is ignored, and the delayed check
            // below handles the unpinned result.
            startLockTask()
        } catch (_: IllegalArgumentException) {
        }
        
        // Beri waktu sistem merespons sebelum menentukan apakah Screen Pinning aktif.
        Handler(Looper.getMainLooper()).postDelayed({
            // An exit or leaving exam mode within the 700 ms ends the check with no change.
            if (isExitingApp || !examMode) return@postDelayed
            if (getLockTaskModeStateCompat() == ActivityManager.LOCK_TASK_MODE_NONE) {
                webView.visibility = View.INVISIBLE
                if (pinDialog?.isShowing != true) {
                    pinDialog = AlertDialog.Builder(this)
                        .setTitle("Sematkan aplikasi ujian")
                        .setMessage("Demi keamanan ujian, soal disembunyikan sampai aplikasi disematkan (Screen Pinning). Tekan Sematkan, lalu konfirmasi pada layar Android.")
                        .setCancelable(false)
                        .setPositiveButton("Sematkan") { _, _ -> requestScreenPinning() }
                        .setNegativeButton("Keluar Aplikasi") { _, _ -> exitAppCleanly() }
                        .show()
                }
            } else {
                webView.visibility = View.VISIBLE
                pinDialog?.dismiss()
                pinDialog = null
            }
        }, 700)
    }

    /**
     * Reads the current lock task state from ActivityManager on each call: NONE, PINNED or LOCKED.
     */
    private fun getLockTaskModeStateCompat(): Int {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.lockTaskModeState
    }

    /**
     * Ends any active lock task and flushes cookies before the activity is destroyed.
     */
    override fun onDestroy() {
        if (getLockTaskModeStateCompat() != ActivityManager.LOCK_TASK_MODE_NONE) {
            stopLockTask()
        }
        CookieManager.getInstance().flush()
        super.onDestroy()
    }
}
