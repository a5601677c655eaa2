/*
 * Connects an OAuthManager to a Compose screen that signs the user in with Google, shows their
 * details and signs them out. onCreate creates and initializes the manager, copies any existing
 * sign-in into Compose state properties, then sets the content, and the screen redraws whenever
 * those properties change. The sign-in button starts the manager's intent through a result
 * launcher, and the result comes back on a lifecycleScope coroutine that stores the outcome in the
 * same properties. Sign-out and the test call also run as coroutines and write to that shared
 * state, so the UI has a single source for what it shows.
 */
package app.rial.sample

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.rial.sample.ui.theme.RialSpacing
import app.rial.sdk.auth.AuthResult
import app.rial.sdk.auth.OAuthManager
import kotlinx.coroutines.launch

/**
 * Example activity demonstrating OAuth authentication
 * 
 * Shows how to:
 * 1. Sign in with Google
 * 2. Get user information
 * 3. Get ID token for API calls
 * 4. Handle authentication state
 */
class OAuthExampleActivity : ComponentActivity() {
    
    /**
     * Assigned in onCreate before checkSignInStatus and setContent, so every later use, including
     * the button handlers, finds it set; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oauthManager: OAuthManager
    
    // Placeholder: replace with the web OAuth client ID
    private val SERVER_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    
    // State for UI updates
    private var isSignedIn by mutableStateOf(false)
    /**
     * Each of these is a Compose state delegate, so a write from any handler recomposes
     * OAuthExampleScreen; null means the screen shows nothing for that field.
     */
    private var userEmail by mutableStateOf<String?>(null)
    private var userName by mutableStateOf<String?>(null)
    private var userPhoto by mutableStateOf<String?>(null)
    private var idToken by mutableStateOf<String?>(null)
    private var errorMessage by mutableStateOf<String?>(null)
    
    // Activity result launcher for sign-in
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        lifecycleScope.launch {
            // The launcher has to be registered while the activity is being constructed, before it
            // is started, so it is a property initializer and not set up in a click handler.
            // handleSignInResult is a suspend function, so the callback starts a coroutine for it,
            // and result.data may be null.
            handleSignInResult(result.data)
        }
    }
    
    /**
     * Order matters here: the manager must exist and be initialized before checkSignInStatus
     * queries it, and the state must be filled before the first composition so a returning user
     * sees the signed-in view at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize OAuth manager
        oauthManager = OAuthManager(applicationContext, SERVER_CLIENT_ID)
        oauthManager.initialize()
        
        // Check if already signed in
        checkSignInStatus()
        
        // Set content
        setContent {
            MaterialTheme {
                // Reads isSignedIn, userEmail, userName, idToken and errorMessage, so it
                // recomposes each time a handler changes one of them.
                OAuthExampleScreen()
            }
        }
    }
    
    @Composable
    fun OAuthExampleScreen() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(RialSpacing.xl),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "OAuth Authentication Example",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = RialSpacing.xxl)
                )
                
                // isSignedIn alone chooses between the single sign-in button and the profile card
                // with its actions, whatever the other fields hold.
                if (!isSignedIn) {
                    // Sign In UI
                    Button(
                        onClick = { signIn() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                    ) {
                        Text("Sign in with Google")
                    }
                } else {
                    // Signed In UI
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = RialSpacing.lg)
                    ) {
                        Column(
                            modifier = Modifier.padding(RialSpacing.lg)
                        ) {
                            Text(
                                text = "Signed In Successfully!",
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary
                            )
                            
                            Spacer(modifier = Modifier.height(RialSpacing.sm))
                            
                            // The email row appears only when a value is set, and the name row
                            // below follows the same rule; a successful result with a null email
                            // shows no email line.
                            userEmail?.let {
                                Text("Email: $it")
                            }
                            
                            userName?.let {
                                Text("Name: $it")
                            }
                            
                            Spacer(modifier = Modifier.height(RialSpacing.sm))
                            
                            // Shows only whether a token is held, never the token itself, so the
                            // token stays off the screen.
                            Text(
                                text = "ID Token Available: ${if (idToken != null) "Yes" else "No"}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    
                    // The test call and sign-out buttons appear only in the signed-in branch, so
                    // their handlers run only after checkSignInStatus or a successful result has
                    // set isSignedIn.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(RialSpacing.md),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Test API Call Button
                        Button(
                            onClick = { testApiCall() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Text("Test API Call (Show Token)")
                        }
                        
                        // Sign Out Button
                        OutlinedButton(
                            onClick = { signOut() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Text("Sign Out")
                        }
                    }
                }

                // errorMessage is shown signed in or out, so the test call's messages appear too.
                errorMessage?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = RialSpacing.lg)
                    )
                }
                
                // Separates the status and error area from the info card below, which is the same
                // in both states.
                Spacer(modifier = Modifier.height(RialSpacing.xxl))
                
                // Info Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(RialSpacing.lg)
                    ) {
                        Text(
                            text = "How It Works",
                            style = MaterialTheme.typography.titleSmall
                        )
                        Spacer(modifier = Modifier.height(RialSpacing.sm))
                        // Text that does not change; it does not depend on any state property.
                        Text(
                            text = "1. User signs in with Google\n" +
                                    "2. App receives ID token\n" +
                                    "3. Token is automatically attached to API calls\n" +
                                    "4. Backend validates the token",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Fills the profile fields only when the manager reports a session. Otherwise they keep their
     * null defaults, because this runs only from onCreate before anything else writes them.
     */
    private fun checkSignInStatus() {
        isSignedIn = oauthManager.isSignedIn()
        if (isSignedIn) {
            userEmail = oauthManager.getUserEmail()
            userName = oauthManager.getUserDisplayName()
            idToken = oauthManager.getIdToken()
        }
    }
    
    /**
     * errorMessage is cleared only after getSignInIntent and launch both return normally. If
     * either throws, the exception message is shown and isSignedIn and the profile fields stay as
     * they were.
     */
    private fun signIn() {
        try {
            val signInIntent = oauthManager.getSignInIntent()
            signInLauncher.launch(signInIntent)
            errorMessage = null
        } catch (e: Exception) {
            errorMessage = "Failed to start sign-in: ${e.message}"
        }
    }
    
    /**
     * Success copies every field from the result and clears any error. Error sets isSignedIn to
     * false but leaves older profile fields in place; the screen hides them because it shows them
     * only in the signed-in branch.
     */
    private suspend fun handleSignInResult(data: Intent?) {
        val result = oauthManager.handleSignInResult(data)
        
        when (result) {
            is AuthResult.Success -> {
                isSignedIn = true
                userEmail = result.email
                userName = result.displayName
                userPhoto = result.photoUrl
                idToken = result.idToken
                errorMessage = null
                
                // Log success
                println("✅ Sign-in successful!")
                println("   Email: ${result.email}")
                println("   Name: ${result.displayName}")
                // take(50) prints at most the first 50 characters of the token. With a null token,
                // the safe call puts the text "null" in the template.
                println("   ID Token: ${result.idToken?.take(50)}...")
            }
            
            is AuthResult.Error -> {
                // The message shows both the text and the code of the failure, so someone testing
                // can tell causes apart on screen and not only in the logs.
                isSignedIn = false
                errorMessage = "Sign-in failed: ${result.message} (Code: ${result.code})"
                println("❌ Sign-in failed: ${result.message}")
            }
        }
    }
    
    /**
     * The local state is cleared only after oauthManager.signOut returns, so the screen switches
     * back to the sign-in button only once the manager has finished.
     */
    private fun signOut() {
        lifecycleScope.launch {
            oauthManager.signOut()
            isSignedIn = false
            userEmail = null
            userName = null
            userPhoto = null
            idToken = null
            errorMessage = null
            
            println("🚪 Signed out")
        }
    }
    
    private fun testApiCall() {
        lifecycleScope.launch {
            // Asks the manager for the token again and ignores the idToken property, so the result
            // reflects the manager's current session and not what was stored at sign-in.
            val token = oauthManager.getIdToken()
            
            // With no token the coroutine stops here and nothing is logged; the message appears
            // through errorMessage whether or not the user is signed in.
            if (token == null) {
                errorMessage = "No ID token available. Please sign in again."
                return@launch
            }
            
            try {
                // In a real app, you would make an actual API call here
                println("🌐 Making API call with token...")
                // Only the first 50 characters of the token are printed, here and in the header
                // line below.
                println("   Token: ${token.take(50)}...")
                println("   URL: https://your-backend.example/api/v1/proofs")
                println("   Header: Authorization: Bearer ${token.take(50)}...")
                
                // This informational message goes into errorMessage, so it is drawn in the error
                // colour under the buttons until the next sign-in, sign-out or test call replaces
                // it.
                errorMessage = "API call would be sent with token (see logs)"
            } catch (e: Exception) {
                errorMessage = "API call failed: ${e.message}"
                println("❌ API call failed: ${e.message}")
            }
        }
    }
}
