/*
 * Builds the request headers that identify this app to the exam server from the package version
 * and the IDs and token saved in shared preferences.
 */
package com.dallanex.examapp

import android.content.Context
import android.os.Build

object HeaderBuilder {

    fun examHeaders(context: Context): Map<String, String> {
        val pm = context.packageManager
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        // API 28 and newer give the full long version code, while older releases only have the int
        // field.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }
        val prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        // Missing entries give empty values rather than null, so every header key below is always
        // present.
        val token = prefs.getString("app_token", "").orEmpty()
        val deviceId = prefs.getString("device_id", "").orEmpty()
        val instanceId = prefs.getString("app_instance_id", "").orEmpty()
        val headers = mutableMapOf(
            "X-Exam-App" to AppConfig.APP_NAME,
            "X-Exam-App-Package" to context.packageName,
            "X-Exam-App-Version" to (packageInfo.versionName ?: ""),
            "X-Exam-App-Version-Code" to versionCode,
            "X-App-Version" to (packageInfo.versionName ?: ""),
            "X-Platform" to "android",
            "X-Device-Id" to deviceId,
            "X-App-Instance-Id" to instanceId
        )
        // With no stored token, the map carries no Authorization header at all.
        if (token.isNotBlank()) {
            headers["Authorization"] = "Bearer $token"
        }
        return headers
    }
}
