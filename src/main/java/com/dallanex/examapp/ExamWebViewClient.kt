/*
 * Reports each page start and finish URL to the activity and screens the links the WebView would
 * follow: it cancels non-web schemes and other hosts, and holds the exam page back until an app
 * token exists.
 */
package com.dallanex.examapp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ExamWebViewClient(
    private val activity: ExamWebViewActivity
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // A null URL reaches the activity as an empty string.
        activity.onPageUrlChanged(url.orEmpty())
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        activity.onPageUrlChanged(url.orEmpty())
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val uri = request.url ?: return false
        val scheme = uri.scheme?.lowercase().orEmpty()
        // Returning true cancels the load, so links such as mailto: open nothing.
        if (scheme != "http" && scheme != "https") return true
        val target = uri.toString()
        val prefs = activity.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        val base = prefs.getString(AppConfig.PREF_SERVER_URL, AppConfig.DEFAULT_BASE_URL)
            ?: AppConfig.DEFAULT_BASE_URL
        // The server is read again from preferences on each navigation; if either host is null,
        // the host check is skipped.
        val baseHost = Uri.parse(AppConfig.normalizeBaseUrl(base)).host
        val targetHost = uri.host
        // Block navigation away from the configured server host
        if (baseHost != null && targetHost != null && !targetHost.equals(baseHost, ignoreCase = true)) {
            return true
        }
        // The exam page requires an app token; obtain one first
        if (target.contains("pengerjaan_ujian.php", ignoreCase = true) && !activity.hasAppToken()) {
            // The target goes to the activity, and returning true stops the WebView from loading
            // it now.
            activity.ensureHandshakeThenLoad(target)
            return true
        }
        return false
    }
}
