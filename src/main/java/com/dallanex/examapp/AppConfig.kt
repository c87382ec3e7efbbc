/*
 * Holds shared names and the default server, and turns a typed server address into a base URL that
 * page paths are appended to.
 */
package com.dallanex.examapp

object AppConfig {
    const val APP_NAME = "dallanex-mobile"
    const val PREFS_NAME = "dallanex_exam_app"
    const val PREF_SERVER_URL = "server_url"
    const val DEFAULT_BASE_URL = "https://exam-portal.example/dallanex/"

    fun normalizeBaseUrl(input: String): String {
        var value = input.trim()
        if (!value.startsWith("http://", ignoreCase = true) &&
            !value.startsWith("https://", ignoreCase = true)
        ) {
            value = "http://$value"
        }
        return value.trimEnd('/') + "/"
    }

    fun portalUrl(baseUrl: String): String = normalizeBaseUrl(baseUrl) + "index.php"

    fun loginUrl(baseUrl: String): String = normalizeBaseUrl(baseUrl) + "index.php"
}
