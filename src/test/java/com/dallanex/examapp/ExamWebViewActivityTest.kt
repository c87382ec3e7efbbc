/*
 * Tests ExamWebViewActivity under Robolectric against a local HTTP portal process, which the
 * Portal class rule starts once for the whole class. Before each test the server-address
 * preference is pointed at that portal, so every activity built by open() loads from it. Page
 * changes are simulated by calling the WebView client's onPageStarted directly rather than
 * navigating. Timed behaviour is driven by advancing the paused main looper with idleFor. Work
 * that waits on a real HTTP reply, such as the handshake, is awaited with waitFor, which keeps
 * idling the looper until the result has been posted back.
 */
package com.dallanex.examapp

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExamWebViewActivityTest {
    companion object {
        /**
         * JUnit only accepts a class rule that is public and static, so the annotated getter plus
         * JvmStatic gives it a static accessor. Portal.before then runs once before all tests and
         * after once at the end, and every test shares one process and one baseUrl.
         */
        @get:ClassRule @JvmStatic
        val portal = Portal("SMK Harapan")
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * getCookie gives null when the portal has no cookies; orEmpty turns that into "" so the
     * contains checks below simply fail instead of throwing.
     */
    private val cookies get() = CookieManager.getInstance().getCookie(portal.baseUrl).orEmpty()

    @Before
    fun pointAtPortal() {
        // commit writes synchronously, so the address is stored before any activity in the test
        // reads it.
        prefs.edit().putString(AppConfig.PREF_SERVER_URL, portal.baseUrl).commit()
    }

    /**
     * setup() runs the lifecycle through resume, so whatever the activity loads in onCreate has
     * already been requested when this returns.
     */
    private fun open(): ExamWebViewActivity = Robolectric.buildActivity(ExamWebViewActivity::class.java).setup().get()
    private fun ExamWebViewActivity.web() = findViewById<WebView>(R.id.webView)
    /**
     * Feeds a portal-relative path to the client as if the WebView had started that page. No
     * network load happens, so only the activity's page-start logic runs.
     */
    private fun ExamWebViewActivity.page(url: String) =
        shadowOf(web()).webViewClient.onPageStarted(web(), portal.baseUrl + url, null)
    /**
     * Advances the main looper's clock, running any posts delayed by up to ms milliseconds.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun lockTaskState() = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * AlertDialog delivers button clicks through a handler on the main looper, so idling
     * afterwards lets the listener and the dismissal run before the caller asserts.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A top-frame GET with a user gesture, shaped like a tap on a link; only the URL changes
     * between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun examScreenLoadsPortalWithExamHeadersAndMakesIdsOnce() {
        val web = shadowOf(open().web())
        // The !! fails the test if the first launch did not store both ids.
        val deviceId = prefs.getString("device_id", null)!!
        val instanceId = prefs.getString("app_instance_id", null)!!

        assertEquals(portal.baseUrl + "index.php", web.lastLoadedUrl)
        val headers = web.lastAdditionalHttpHeaders
        assertEquals("dallanex-mobile", headers["X-Exam-App"])
        assertEquals("2.0.1", headers["X-Exam-App-Version"])
        assertEquals("10", headers["X-Exam-App-Version-Code"])
        assertEquals(deviceId, headers["X-Device-Id"])
        assertEquals(instanceId, headers["X-App-Instance-Id"])

        // A second launch sharing the same preferences must reuse the stored ids; equality shows
        // they are created only when missing.
        open()
        assertEquals(deviceId, prefs.getString("device_id", null))
        assertEquals(instanceId, prefs.getString("app_instance_id", null))
    }

    @Test
    fun navigationGuardCancelsForeignLinksAndHoldsExamPageUntilHandshake() {
        val webView = open().web()
        val client = shadowOf(webView).webViewClient

        // mailto: and a foreign host are both intercepted (true), while an ordinary page on the
        // portal is left to the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:guru@example.org")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/index.php")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request(portal.baseUrl + "profil_siswa.php")))

        val exam = portal.baseUrl + "pengerjaan_ujian.php?id=7"
        // The exam page is also intercepted, but the activity then loads it itself once it holds a
        // token. That load arrives after an HTTP reply, hence waitFor, and it must carry a Bearer
        // header matching the stored token.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(exam)))
        waitFor { shadowOf(webView).lastLoadedUrl == exam }
        assertEquals(
            "Bearer " + prefs.getString("app_token", null),
            shadowOf(webView).lastAdditionalHttpHeaders["Authorization"]
        )
    }

    @Test
    fun handshakeSavesTokenAndCookiesThenLoadsTargetOrShowsServerMessage() {
        val activity = open()
        val target = portal.baseUrl + "hasil_ujian.php"

        // Called directly, so the handshake runs without any page navigation; the token and the
        // device cookie must both end up in the portal's cookie jar.
        activity.ensureHandshakeThenLoad(target)
        waitFor { shadowOf(activity.web()).lastLoadedUrl == target }
        val token = prefs.getString("app_token", null)!!
        assertEquals("Bearer $token", shadowOf(activity.web()).lastAdditionalHttpHeaders["Authorization"])
        assertTrue(cookies.contains("EXAM_APP_TOKEN=$token"))
        assertTrue(cookies.contains("EXAM_APP_DEVICE_ID=" + prefs.getString("device_id", null)))

        // With no device identity the stand-in refuses, and its message reaches the user.
        prefs.edit().remove("app_token").remove("device_id").remove("app_instance_id").commit()
        // With the ids removed, the portal answers 400 with its own message, and the activity must
        // show that text as a toast. This expectation only holds if ensureHandshakeThenLoad sends
        // the ids as stored instead of recreating them.
        activity.ensureHandshakeThenLoad(target)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(
            "Perangkat tidak dikenali: device_id dan app_instance_id wajib dikirim.",
            ShadowToast.getTextOfLatestToast()
        )
        // A failed handshake leaves no token behind.
        assertNull(prefs.getString("app_token", null))
    }

    @Test
    fun pageTrackingHandlesLogoutPortalLockedAndExamPages() {
        val activity = open()
        val webView = activity.web()
        val refresh = activity.findViewById<Button>(R.id.btnFloatingRefresh)

        // Seeds a token in both preferences and cookies so the logout page has something to clear.
        prefs.edit().putString("app_token", "t1").commit()
        CookieManager.getInstance().setCookie(portal.baseUrl, "EXAM_APP_TOKEN=t1; Path=/")
        activity.page("logout_siswa.php")
        assertNull(prefs.getString("app_token", null))
        assertFalse(cookies.contains("EXAM_APP_TOKEN=t1"))

        // Starting the student portal page triggers a new handshake; waitFor ends once the
        // activity reports a token again.
        activity.page("portal_siswa.php")
        waitFor { activity.hasAppToken() }
        assertEquals(portal.baseUrl + "index.php", shadowOf(webView).lastLoadedUrl)

        // Entering the exam page hides the WebView at once. After 700 ms of looper time the
        // delayed pinning step has run, the page is visible and lock-task mode is active.
        activity.page("pengerjaan_ujian.php")
        assertEquals(View.INVISIBLE, webView.visibility)
        idleFor(700)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(lockTaskState() != ActivityManager.LOCK_TASK_MODE_NONE)

        // On the locked page the floating refresh button is removed (GONE, not just invisible).
        activity.page("terkunci.php")
        assertEquals(View.GONE, refresh.visibility)

        // Returning to index.php restores the button and leaves lock-task mode.
        activity.page("index.php")
        assertEquals(View.VISIBLE, refresh.visibility)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
    }

    @Test
    fun examPageShowsPinDialogWhenPinningDoesNotHold() {
        val activity = open()
        activity.page("pengerjaan_ujian.php")
        // Forcing the state to NONE before the looper is idled means the delayed check finds
        // pinning has not held. The page must then stay hidden and the pinning dialog must appear.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        idleFor(700)

        assertEquals(View.INVISIBLE, activity.web().visibility)
        assertEquals("Sematkan aplikasi ujian", shadowOf(latestDialog()).title)
    }

    @Test
    fun floatingRefreshReloadsCurrentUrlWithHeadersButNotOnLockedPage() {
        val activity = open()
        val webView = activity.web()
        val refresh = activity.findViewById<Button>(R.id.btnFloatingRefresh)

        // The test's own plain loadUrl records no extra headers, so the exam header found
        // afterwards can only have come from the refresh click reloading the same URL.
        webView.loadUrl(portal.baseUrl + "profil_siswa.php")
        refresh.performClick()
        assertEquals(portal.baseUrl + "profil_siswa.php", shadowOf(webView).lastLoadedUrl)
        assertEquals("dallanex-mobile", shadowOf(webView).lastAdditionalHttpHeaders["X-Exam-App"])

        // On the locked page the recorded headers are still null from the plain load, which shows
        // the click issued no header-carrying reload.
        webView.loadUrl(portal.baseUrl + "terkunci.php")
        refresh.performClick()
        assertNull(shadowOf(webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun backAsksBeforeLeavingTopPagesAndExamsAndGoesBackElsewhere() {
        // Each open() builds a fresh activity, and latestDialog returns the newest dialog, so the
        // three cases below do not interfere.
        val top = open()
        top.onBackPressedDispatcher.onBackPressed()
        assertEquals("Keluar Aplikasi", shadowOf(latestDialog()).title)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(top.isFinishing)

        val exam = open()
        exam.page("pengerjaan_ujian.php")
        exam.onBackPressedDispatcher.onBackPressed()
        assertEquals("Keluar & Selesaikan Ujian", shadowOf(latestDialog()).title)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        val web = shadowOf(exam.web())
        // Confirming on an exam page asks the page to finish through JavaScript; the activity must
        // not finish before the script answers.
        assertTrue(web.lastEvaluatedJavascript.contains("__examAppForceFinish"))
        assertFalse(exam.isFinishing)
        // evaluateJavascript reports values JSON-encoded, so the string submitting arrives with
        // its quotes. After this reply, 1500 ms of looper time must be enough for the activity to
        // finish.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"submitting\"")
        idleFor(1500)
        assertTrue(exam.isFinishing)

        val other = open()
        other.web().loadUrl(portal.baseUrl + "daftar_ujian.php")
        // With history available, back goes one page back exactly once and shows no dialog.
        shadowOf(other.web()).setCanGoBack(true)
        other.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(other.web()).goBackInvocations)
    }

    @Test
    fun chromeClientAnswersDialogsGuardsCameraAndShowsFullscreenView() {
        val activity = open()
        val webView = activity.web()
        val chrome = shadowOf(webView).webChromeClient

        var confirmed = false
        // The JsResult receiver is called when the dialog completes it; the positive button
        // confirms, so result is true.
        chrome.onJsConfirm(webView, portal.baseUrl, "Kirim jawaban?", JsResult { confirmed = it.result })
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed)
        val refused = JsResult { }
        // The negative button cancels the result, which the shadow records.
        chrome.onJsConfirm(webView, portal.baseUrl, "Kirim jawaban?", refused)
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(refused).wasCancelled())

        var typed: String? = null
        val prompt = JsPromptResult { typed = (it as JsPromptResult).stringResult }
        chrome.onJsPrompt(webView, portal.baseUrl, "Nama?", "", prompt)
        (shadowOf(latestDialog()).view as EditText).setText("Budi")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Budi", typed)

        val foreign = CameraRequest("https://other.example")
        // A camera request from a foreign origin is denied without asking the user.
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)
        val asked = CameraRequest(portal.baseUrl)
        chrome.onPermissionRequest(asked)
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // 0 is PackageManager.PERMISSION_GRANTED; after this callback the pending portal request
        // is granted the video-capture resource.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), asked.granted?.toList())
        val held = CameraRequest(portal.baseUrl)
        // With CAMERA already granted, a new portal request is granted directly, without a second
        // runtime prompt.
        chrome.onPermissionRequest(held)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.granted?.toList())

        val container = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)
        val video = View(activity)
        var hidden = false
        // Masks the requested visible inset types down to the navigation bars: 0 means they are
        // hidden, navigationBars() means they are shown.
        val navigationBar = { activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.navigationBars() }
        // The custom view must fill the visible container and hide the navigation bar. Hiding it
        // must empty the container, hide the container again and call the callback.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(video, container.getChildAt(0))
        assertEquals(0, navigationBar())
        chrome.onHideCustomView()
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertTrue(hidden)
        // Outside exam mode the navigation bar comes back with the page.
        assertEquals(WindowInsets.Type.navigationBars(), navigationBar())
    }

    @Test
    fun multiWindowInExamModeHidesPageUntilItEnds() {
        val activity = open()
        activity.page("pengerjaan_ujian.php")
        idleFor(700)

        // The shadow flag and the callback are both set, since the activity may read either one.
        shadowOf(activity).setInMultiWindowMode(true)
        activity.onMultiWindowModeChanged(true, Configuration())
        assertEquals(View.INVISIBLE, activity.web().visibility)
        // The dialog is kept by reference because later dialogs would change what latestDialog
        // returns. Leaving multi-window mode must dismiss this exact dialog.
        val dialog = latestDialog()
        assertEquals("Layar Ganda Dilarang", shadowOf(dialog).title)

        shadowOf(activity).setInMultiWindowMode(false)
        activity.onMultiWindowModeChanged(false, Configuration())
        assertEquals(View.VISIBLE, activity.web().visibility)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun baseUrlNormalising() {
        assertEquals("http://sekolah.sch.id/", AppConfig.normalizeBaseUrl("  sekolah.sch.id "))
        assertEquals("https://sekolah.sch.id/dallanex/", AppConfig.normalizeBaseUrl("https://sekolah.sch.id/dallanex"))
        assertEquals("http://sekolah.sch.id/dallanex/", AppConfig.normalizeBaseUrl("http://sekolah.sch.id/dallanex///"))
    }

    @Test
    fun examHeadersCarryAuthorizationOnlyForNonBlankToken() {
        // A token made only of spaces counts as absent, so no Authorization header is sent.
        prefs.edit().putString("app_token", "  ").commit()
        assertFalse(HeaderBuilder.examHeaders(app).containsKey("Authorization"))
        prefs.edit().putString("app_token", "abc").commit()
        assertEquals("Bearer abc", HeaderBuilder.examHeaders(app)["Authorization"])
    }

    /**
     * A PermissionRequest that records grant or deny instead of acting on a WebView. It asks only
     * for video capture from the given origin, and granted stays null until grant is called.
     */
    private class CameraRequest(private val from: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
