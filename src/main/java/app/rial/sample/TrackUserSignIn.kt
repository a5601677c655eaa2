/*
 * Posts an empty body to the backend sign-in endpoint, using the ID token as a bearer credential,
 * and only logs the outcome. Every exception is caught and logged as a warning, so failures never
 * reach the caller.
 */
package app.rial.sample

import app.rial.sdk.RialSDK
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Track user sign-in on backend
 */
suspend fun trackUserSignIn(idToken: String) {
    try {
        val baseUrl = withDefaultScheme(RialSDK.getConfig().baseUrl)
        val client = OkHttpClient()

        val request = Request.Builder()
            .url("$baseUrl/api/v1/users/signin")
            .header("Authorization", "Bearer $idToken")
            .post(ByteArray(0).toRequestBody(null))
            .build()

        // execute() blocks the calling thread, and nothing here switches dispatchers.
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            // string() reads the body and closes it. Only the first 200 characters are logged.
            val responseBody = response.body?.string()
            LogManager.i("OAuth", "✅ Sign-in tracked on backend")
            LogManager.i("OAuth", "Response: ${responseBody?.take(200)}")
        } else {
            LogManager.w("OAuth", "⚠️ Failed to track sign-in: HTTP ${response.code}")
            response.close()
        }
    } catch (e: Exception) {
        LogManager.w("OAuth", "⚠️ Could not track sign-in on backend: ${e.message}")
    }
}
