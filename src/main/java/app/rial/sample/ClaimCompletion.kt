/*
 * Tells the server that a claim's capture is finished and reports the result through
 * onStateChange. It emits Loading first, then sends a blocking POST off the main thread and maps
 * the status code and body to Completed or Error. Any exception thrown along the way also ends as
 * Error.
 */
package app.rial.sample

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun MainActivity.runClaimCompletion(
    onStateChange: (ClaimState) -> Unit,
    claimData: ClaimData,
) {
    try {
        // Show a brief loading state while completing
        onStateChange(ClaimState.Loading)

        // Notify server that capture is complete
        LogManager.i("ClaimCapture", "Completing claim request: ${claimData.claimNumber}")

        // HttpURLConnection blocks, so the request runs on Dispatchers.IO; the block returns the
        // status code and body text as a pair.
        val (statusCode, responseBody) = withContext(Dispatchers.IO) {
            val url = URL("$TRUESHOT_API_URL/capture/${claimData.token}/complete")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                connection.outputStream.write("{}".toByteArray())
                val code = connection.responseCode
                // A 2xx code reads inputStream and any other code reads errorStream, which can be
                // null; a missing stream yields "".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val response = stream?.bufferedReader()?.use { it.readText() } ?: ""
                code to response
            } finally {
                // The connection is released even when writing the body or reading the response
                // throws.
                connection.disconnect()
            }
        }

        // Only exactly 200 counts as success, so another 2xx code such as 204 takes the error
        // branch.
        if (statusCode == 200) {
            LogManager.i("ClaimCapture", "Claim completed successfully!")
            onStateChange(
                ClaimState.Completed(
                    claimNumber = claimData.claimNumber,
                    totalPhotos = claimData.uploadedIndexes.size
                )
            )
        } else {
            // A body of {"error":"Expired"} gives "Expired"; a non-JSON body or an empty or
            // missing error field falls back, for example to "Failed to complete (HTTP 500)".
            val errorMsg = try {
                JSONObject(responseBody).optString("error").takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                null
            } ?: "Failed to complete (HTTP $statusCode)"
            LogManager.e("ClaimCapture", "Error completing claim: $errorMsg")
            onStateChange(ClaimState.Error(errorMsg))
        }
    } catch (e: Exception) {
        LogManager.e("ClaimCapture", "Exception completing claim: ${e.message}", e)
        onStateChange(ClaimState.Error("Failed to complete claim: ${e.message}"))
    }
}
