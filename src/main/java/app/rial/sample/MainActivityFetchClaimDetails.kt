/*
 * Loads one claim by token and reports progress through a callback. The callback gets Loading
 * first, then either an Error or the state claimProgressState builds from the parsed ClaimData.
 * The raw status and body are fetched on the IO dispatcher. A non-200 reply becomes an error
 * message, while a 200 body is read as a photoRequest whose template lists the requirements and
 * whose photos mark the requirement indices already uploaded.
 */
package app.rial.sample

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches claim details from the claim capture API.
 * GET {TRUESHOT_API_URL}/capture/{token}
 */
internal suspend fun MainActivity.fetchClaimDetails(
    token: String,
    onStateChange: (ClaimState) -> Unit
) {
    try {
        onStateChange(ClaimState.Loading)
        LogManager.i("ClaimCapture", "Fetching claim details for token: $token")

        val (statusCode, responseBody) = withContext(Dispatchers.IO) {
            fetchClaimResponse(token)
        }

        // Only 200 counts as success, so a 204 with an empty body ends here as an Error even
        // though fetchClaimResponse reads it as a success.
        if (statusCode != 200) {
            // Uses the server's error field when the body is a JSON object; an empty or non-JSON
            // body makes the constructor throw, so a 404 with no body yields Failed to load claim
            // (HTTP 404).
            val errorMsg = try {
                JSONObject(responseBody).optString("error", "Failed to load claim (HTTP $statusCode)")
            } catch (_: Exception) {
                "Failed to load claim (HTTP $statusCode)"
            }
            LogManager.e("ClaimCapture", "Error fetching claim: $errorMsg")
            onStateChange(ClaimState.Error(errorMsg))
            return
        }

        val json = JSONObject(responseBody)
        val photoRequest = json.getJSONObject("photoRequest")
        val claimNumber = photoRequest.getString("claimNumber")
        val claimantName = photoRequest.getString("claimantName")
        val status = photoRequest.getString("status")
        val expiresAt = photoRequest.optString("expiresAt", null)

        // Parse template requirements
        val template = photoRequest.getJSONObject("template")
        // The requirements arrive as a string holding JSON, so they are read as text and then
        // parsed a second time.
        val requirementsJson = template.getString("requirements")
        val requirementsArray = JSONArray(requirementsJson)
        val requirements = mutableListOf<PhotoRequirement>()
        for (i in 0 until requirementsArray.length()) {
            val req = requirementsArray.getJSONObject(i)
            requirements.add(
                PhotoRequirement(
                    title = req.getString("title"),
                    description = req.getString("description"),
                    required = req.optBoolean("required", true)
                )
            )
        }

        // Track which requirements already have photos
        val photos = photoRequest.getJSONArray("photos")
        // A set, so two photos for requirement 0 count once and the logged upload count is 1;
        // indices are not checked against the requirement list.
        val uploadedIndices = mutableSetOf<Int>()
        for (i in 0 until photos.length()) {
            uploadedIndices.add(photos.getJSONObject(i).getInt("requirementIndex"))
        }

        val claimData = ClaimData(
            token = token,
            claimNumber = claimNumber,
            claimantName = claimantName,
            status = status,
            requirements = requirements,
            uploadedIndexes = uploadedIndices,
            expiresAt = expiresAt
        )

        LogManager.i("ClaimCapture", "Claim loaded: $claimNumber, ${requirements.size} photos required, ${uploadedIndices.size} already uploaded")
        onStateChange(claimProgressState(claimData))

    } catch (e: Exception) {
        // Any missing required field throws JSONException here and ends in an Error state.
        LogManager.e("ClaimCapture", "Exception fetching claim: ${e.message}", e)
        onStateChange(ClaimState.Error("Failed to load claim: ${e.message}"))
    }
}
