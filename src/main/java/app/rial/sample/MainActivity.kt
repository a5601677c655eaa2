/*
 * Hosts the sample. onCreate initialises RialSDK with settings read from system properties,
 * creates the SDK's ImageCapture and OAuthManager, takes a claim token from a VIEW intent's last
 * path segment, and sets a themed Compose tree. RialSampleApp shows the claim flow while a token
 * is open, sign-in while there is no Firebase user, and the tab content otherwise. The three
 * result launchers are registered during construction. Each routes its result through a field
 * saved at launch time (signInCallback, captureCallback, or claimPhotoTarget with
 * claimCaptureCallback), so results reach only the most recent launcher caller. Network and SDK
 * work runs in lifecycleScope and reports back through state callbacks.
 */
package app.rial.sample

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.ThemePreference
import app.rial.sdk.RialConfig
import app.rial.sdk.RialSDK
import app.rial.sdk.auth.AuthResult
import app.rial.sdk.auth.OAuthManager
import app.rial.sdk.capture.ImageCapture
import app.rial.sdk.crypto.ImageMetadata
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Base URL of the claim capture API. A run points it at another server with -Drial.claimApiUrl.
 */
internal val TRUESHOT_API_URL: String
    get() = System.getProperty("rial.claimApiUrl") ?: "https://claims.rial.example"

/**
 * The sample app's start: sign-in while signed out, the four tabs once signed in, and the claim flow
 * when opened from a claim link (https://claims.rial.example/capture/{token}).
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     * private set keeps assignment inside this class.
     */
    lateinit var oauthManager: OAuthManager
        private set
    /**
     * This is the SDK's ImageCapture from app.rial.sdk.capture, not the CameraX class used by
     * CameraPreviewScreen.
     */
    lateinit var imageCapture: ImageCapture
        private set

    /** Where the claim flow's photo processing reports its states. */
    var claimCaptureCallback: ((ClaimState) -> Unit)? = null

    /**
     * Set by signInWithGoogle and read by handleSignInResult, which falls back to a no-op when it
     * is null.
     */
    private var signInCallback: ((AuthState) -> Unit)? = null
    /**
     * Set by captureAuthenticatedImage. While it is null, cameraLauncher ignores results.
     */
    private var captureCallback: ((CaptureState) -> Unit)? = null
    /**
     * Set by captureClaimPhoto before the claim camera opens, and read by claimCameraLauncher. It
     * stays set after the result arrives.
     */
    private var claimPhotoTarget: Pair<ClaimData, Int>? = null

    /**
     * Registration happens in a property initialiser because registerForActivityResult must be
     * called before the activity starts. The result is handled in lifecycleScope, so that work is
     * cancelled if the activity is destroyed.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        lifecycleScope.launch { signInResult(this@MainActivity, result) }
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val path = result.data?.getStringExtra("captured_image_path")
        // Copied into a local so the null check and the later use see the same callback.
        val callback = captureCallback
        // A cancelled capture leaves the tab as it was.
        if (result.resultCode == Activity.RESULT_OK && path != null && callback != null) {
            // gallery_uri is optional and becomes null when the camera screen could not save to
            // the gallery.
            val galleryUri = result.data?.getStringExtra("gallery_uri")?.let(Uri::parse)
            lifecycleScope.launch { processCapturedImage(File(path), galleryUri, callback) }
        }
    }

    private val claimCameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val (claimData, index) = claimPhotoTarget ?: return@registerForActivityResult
        val path = result.data?.getStringExtra("captured_image_path")
        if (result.resultCode == Activity.RESULT_OK && path != null) {
            lifecycleScope.launch { processClaimCapture(File(path), claimData, index) }
        } else {
            // On cancel or a missing path, the unchanged claim's progress state is reported again,
            // so the UI leaves Capturing.
            claimCaptureCallback?.invoke(claimProgressState(claimData))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The API key comes from -Drial.apiKey or the sample key. The copy below changes only
        // baseUrl, and only when rial.baseUrl is set.
        val defaults = RialConfig(apiKey = System.getProperty("rial.apiKey") ?: SAMPLE_API_KEY)
        RialSDK.initialize(
            applicationContext,
            defaults.copy(baseUrl = System.getProperty("rial.baseUrl") ?: defaults.baseUrl)
        )
        imageCapture = ImageCapture(this)
        // The sign-in client ID is read from the default_web_client_id string resource.
        oauthManager = OAuthManager(applicationContext, getString(R.string.default_web_client_id))
        oauthManager.initialize()

        val themePreference = ThemePreference(this)
        // Only VIEW intents count. For a link ending in /capture/abc123, lastPathSegment gives the
        // token abc123.
        val claimToken = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.lastPathSegment
        // Logs "Started with claim abc123" when a token is present, and just "Started" otherwise.
        LogManager.i("MainActivity", "Started${claimToken?.let { " with claim $it" } ?: ""}")

        setContent {
            // initial = false means the first frame uses the light scheme until the preference
            // emits.
            val isDarkMode = themePreference.isDarkMode.collectAsState(initial = false)
            MaterialTheme(colorScheme = if (isDarkMode.value) darkColors else lightColors) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    RialSampleApp(themePreference, isDarkMode, claimToken)
                }
            }
        }
    }

    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    private fun RialSampleApp(
        themePreference: ThemePreference,
        isDarkMode: State<Boolean>,
        claimToken: String?,
    ) {
        val permissionsState = rememberMultiplePermissionsState(
            listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        )
        // Starts from the launch token. Setting it to null on exit switches to sign-in or the
        // tabs.
        val openClaim = remember { mutableStateOf(claimToken) }
        // Read once on first composition; SignInScreen's onSignedIn sets it to true.
        val isSignedIn = remember { mutableStateOf(FirebaseAuth.getInstance().currentUser != null) }
        val token = openClaim.value
        // The token is checked first, so a claim link opens the claim flow even without sign-in.
        when {
            token != null -> ClaimFlow(token, permissionsState, onExit = { openClaim.value = null })
            !isSignedIn.value -> SignInScreen(onSignedIn = { isSignedIn.value = true })
            else -> RialSampleAppContent(
                selectedTab = remember { mutableStateOf(0) },
                activity = this,
                permissionsState = permissionsState,
                coroutineScope = rememberCoroutineScope(),
                themePreference = themePreference,
                isDarkMode = isDarkMode,
                captureState = remember { mutableStateOf<CaptureState>(CaptureState.Idle) },
                diagnosticsState = remember { mutableStateOf<DiagnosticsState>(DiagnosticsState.Idle) },
                authState = remember { mutableStateOf(currentAuthState()) },
                isSignedIn = isSignedIn,
            )
        }
    }

    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    private fun ClaimFlow(token: String, permissionsState: MultiplePermissionsState, onExit: () -> Unit) {
        val claimState = remember { mutableStateOf<ClaimState>(ClaimState.Idle) }
        // Keyed on the token, so it runs once per token. It first installs claimCaptureCallback so
        // that claim camera processing writes into claimState, then fetches the claim.
        LaunchedEffect(token) {
            claimCaptureCallback = { claimState.value = it }
            fetchClaimDetails(token) { claimState.value = it }
        }
        ClaimCaptureFlowScaffold(
            primaryGreen = RialColors.Primary,
            onExit = {
                claimCaptureCallback = null
                onExit()
            },
            claimState = claimState.value,
            activity = this,
            permissionsState = permissionsState,
            onCapturePhoto = { claimData, index -> captureClaimPhoto(claimData, index) },
            onComplete = { claimData ->
                lifecycleScope.launch { runClaimCompletion({ claimState.value = it }, claimData) }
            },
            primaryGreenLight = RialColors.PrimaryContainerLight,
            successGreen = RialColors.Success,
        )
    }

    /**
     * A null email or name becomes an empty string; with no signed-in account the state is Idle.
     */
    private fun currentAuthState(): AuthState = oauthManager.getCurrentAccount()?.let {
        AuthState.Success(it.email ?: "", it.displayName ?: "", it.photoUrl?.toString(), it.idToken)
    } ?: AuthState.Idle

    /**
     * Returns AllUploaded only when every index from 0 to size minus 1 is uploaded. With three
     * requirements, 0 and 2 uploaded gives Ready; 0, 1 and 2 gives AllUploaded. An empty
     * requirement list gives AllUploaded.
     */
    internal fun claimProgressState(claimData: ClaimData): ClaimState =
        if (claimData.requirements.indices.all { it in claimData.uploadedIndexes }) {
            ClaimState.AllUploaded(claimData)
        } else {
            ClaimState.Ready(claimData)
        }

    /**
     * The target is stored before the camera launches, so claimCameraLauncher can find it.
     * Capturing is reported first.
     */
    private fun captureClaimPhoto(claimData: ClaimData, index: Int) {
        claimPhotoTarget = claimData to index
        claimCaptureCallback?.invoke(ClaimState.Capturing(claimData, index))
        claimCameraLauncher.launch(Intent(this, CameraPreviewActivity::class.java))
    }

    /**
     * Uploads one claim photo with its metadata (multipart: photo, requirementIndex, metadata), then
     * reports the claim with that requirement marked as uploaded.
     */
    suspend fun uploadClaimPhoto(
        file: File,
        claimData: ClaimData,
        index: Int,
        metadata: Map<String, Any?>,
        callback: (ClaimState) -> Unit,
    ) {
        // Uploading is reported before any I/O starts.
        callback(ClaimState.Uploading(claimData, index))
        try {
            // Building the request and the blocking network call run on Dispatchers.IO; the
            // callbacks below run back on the caller's dispatcher.
            val (statusCode, responseBody) = withContext(Dispatchers.IO) {
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("photo", file.name, file.asRequestBody("image/jpeg".toMediaType()))
                    .addFormDataPart("requirementIndex", index.toString())
                    .addFormDataPart("metadata", JSONObject(metadata).toString())
                    .build()
                val request = Request.Builder()
                    .url("$TRUESHOT_API_URL/capture/${claimData.token}/photos")
                    .post(body)
                    .build()
                // use closes the response. The body is read in full, and a missing body becomes an
                // empty string.
                OkHttpClient().newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            }
            // Only status 200 counts as success; any other code, including other 2xx codes, takes
            // the error branch.
            if (statusCode == 200) {
                LogManager.success("ClaimCapture", "Uploaded photo for requirement ${index + 1}")
                // The index is added to a copy and claimData itself is unchanged. With 0 uploaded
                // and index 2, the copy holds 0 and 2, and claimProgressState then picks Ready or
                // AllUploaded.
                callback(claimProgressState(claimData.copy(uploadedIndexes = claimData.uploadedIndexes + index)))
            } else {
                // Uses the response's JSON error field when it is present and non-empty. A
                // non-JSON body or an empty field gives, for example, "Upload failed (HTTP 500)".
                val errorMsg = runCatching { JSONObject(responseBody).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotEmpty() } ?: "Upload failed (HTTP $statusCode)"
                LogManager.e("ClaimCapture", "Error uploading photo: $errorMsg")
                callback(ClaimState.Error(errorMsg))
            }
        } catch (e: Exception) {
            // Network and file exceptions end up as an Error state carrying the exception's
            // message.
            LogManager.e("ClaimCapture", "Exception uploading photo: ${e.message}", e)
            callback(ClaimState.Error("Failed to upload photo: ${e.message}"))
        }
    }

    /** Opens the camera; its photo goes through processCapturedImage. */
    fun captureAuthenticatedImage(onStateChange: (CaptureState) -> Unit) {
        // Checked again here because callers may skip the tab's own check. It returns before
        // storing the callback, so no launch happens.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            onStateChange(CaptureState.Error("Camera permission is required to capture"))
            return
        }
        // Each call replaces the stored callback, so the camera result reaches the latest caller.
        captureCallback = onStateChange
        cameraLauncher.launch(Intent(this, CameraPreviewActivity::class.java))
    }

    /**
     * Generates the proof of the captured photo and submits it. imageHash is the photo's SHA-256 as
     * the tab shows it; snapshot is the captured state whose metadata the proof commits to.
     */
    fun verifyImage(
        imagePath: String,
        imageHash: String?,
        snapshot: CaptureState.Captured,
        onStateChange: (CaptureState) -> Unit,
    ) {
        lifecycleScope.launch {
            val file = File(imagePath)
            // Verifying keeps the bitmap, so the photo can stay visible while the proof is built.
            onStateChange(CaptureState.Verifying(file, snapshot.bitmap))
            try {
                // A direct cast: metadata of any other type throws here, and the catch below turns
                // that into an Error state.
                val metadata = snapshot.metadata as ImageMetadata
                LogManager.i("Verify", "Generating proof for ${file.name} (SHA-256 $imageHash)")
                // The proof covers the metadata and the file's Uri; the file itself is submitted
                // alongside it.
                val proof = RialSDK.getProofGenerator().generateProof(metadata, Uri.fromFile(file))
                val response = RialSDK.getApiClient().submitProof(file, proof)
                if (response.success) {
                    LogManager.success("Verify", "Proof submitted: ${response.proofId}")
                    // A null proofId becomes an empty string. The timestamp is the local time of
                    // submission, not of capture.
                    onStateChange(
                        CaptureState.Success(
                            proofId = response.proofId ?: "",
                            timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
                            verificationUrl = response.verificationUrl,
                        )
                    )
                } else {
                    LogManager.e("Verify", "Proof submission failed: ${response.message}")
                    onStateChange(CaptureState.Error(response.message))
                }
            } catch (e: Exception) {
                LogManager.e("Verify", "Verification failed: ${e.message}", e)
                onStateChange(CaptureState.Error("Verification failed: ${e.message}"))
            }
        }
    }

    fun signInWithGoogle(onStateChange: (AuthState) -> Unit) {
        // The callback is stored before the sign-in intent launches, and Loading is reported at
        // once.
        signInCallback = onStateChange
        onStateChange(AuthState.Loading)
        signInLauncher.launch(oauthManager.getSignInIntent())
    }

    /** The Google sign-in result: the account, tracked on the backend with its ID token, or the error. */
    suspend fun handleSignInResult(data: Intent?) {
        // Falls back to a no-op, so a result with no stored callback is still logged.
        val callback = signInCallback ?: {}
        when (val result = oauthManager.handleSignInResult(data)) {
            is AuthResult.Success -> {
                LogManager.success("OAuth", "Signed in as ${result.email}")
                callback(AuthState.Success(result.email ?: "", result.displayName ?: "", result.photoUrl, result.idToken))
                // Sign-in tracking runs after the success callback, on Dispatchers.IO, and only
                // when an ID token came back.
                result.idToken?.let { withContext(Dispatchers.IO) { trackUserSignIn(it) } }
            }
            is AuthResult.Error -> {
                LogManager.e("OAuth", "Google sign-in failed: ${result.message}")
                callback(AuthState.Error(result.message))
            }
        }
    }

    fun signOutGoogle(onStateChange: (AuthState) -> Unit) {
        // Delegates to the top-level signOutGoogle helper, passing this activity, inside
        // lifecycleScope.
        lifecycleScope.launch { signOutGoogle(onStateChange, this@MainActivity) }
    }

    companion object {
        /** The sample's API key, used unless a run sets -Drial.apiKey. */
        private const val SAMPLE_API_KEY = "rial_sample_key_2026"

        /**
         * setContent picks between this scheme and darkColors using the isDarkMode preference.
         */
        private val lightColors = lightColorScheme(
            primary = RialColors.Primary,
            onPrimary = RialColors.OnPrimary,
            primaryContainer = RialColors.PrimaryContainerLight,
            onPrimaryContainer = RialColors.PrimaryDark,
            secondary = RialColors.Secondary,
            tertiary = RialColors.Tertiary,
            background = RialColors.BackgroundLight,
            surface = RialColors.SurfaceLight,
            onSurface = RialColors.OnSurfaceLight,
            onBackground = RialColors.OnSurfaceLight,
            surfaceVariant = RialColors.SurfaceVariantLight,
            onSurfaceVariant = RialColors.OnSurfaceVariantLight,
            outline = RialColors.OutlineLight,
            error = RialColors.Error,
            errorContainer = RialColors.ErrorContainerLight,
            onErrorContainer = RialColors.ErrorContainer,
        )

        /**
         * Shares primary, onPrimary, secondary, tertiary and error with the light scheme;
         * backgrounds, surfaces, outlines and containers differ.
         */
        private val darkColors = darkColorScheme(
            primary = RialColors.Primary,
            onPrimary = RialColors.OnPrimary,
            primaryContainer = RialColors.PrimaryContainer,
            onPrimaryContainer = RialColors.PrimaryContainerLight,
            secondary = RialColors.Secondary,
            tertiary = RialColors.Tertiary,
            background = RialColors.BackgroundDark,
            surface = RialColors.SurfaceDark,
            onSurface = RialColors.OnSurfaceDark,
            onBackground = RialColors.OnSurfaceDark,
            surfaceVariant = RialColors.SurfaceVariantDark,
            onSurfaceVariant = RialColors.OnSurfaceVariantDark,
            outline = RialColors.OutlineDark,
            error = RialColors.Error,
            errorContainer = RialColors.ErrorContainer,
            onErrorContainer = RialColors.OnErrorContainer,
        )
    }
}
