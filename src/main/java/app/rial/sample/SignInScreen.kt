/*
 * Shows an email-and-password form that either signs in or creates an account with FirebaseAuth,
 * depending on a mode the user toggles. All state lives in remembered MutableStates inside the
 * composable. submit checks the fields, then launches a coroutine in the composition's scope that
 * awaits the Firebase task, logs the outcome through LogManager and calls onSignedIn on success. A
 * failure is written to errorMessage, which shows an error card, and the loading flag disables the
 * submit button while a request runs.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.rial.sample.ui.theme.RialShape
import app.rial.sample.ui.theme.RialSpacing
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Email sign-in and sign-up through FirebaseAuth. An empty field is refused before any call.
 */
@Composable
internal fun SignInScreen(onSignedIn: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // false means sign in and true means create an account. It picks both the Firebase call in
    // submit and the heading text.
    val isSignUpMode = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composable. Leaving the composition cancels it, so a request still
    // awaiting is abandoned and onSignedIn is not called.
    val scope = rememberCoroutineScope()

    fun submit() {
        // isBlank also rejects whitespace-only input. For example, an email of three spaces stops
        // here with no network call.
        if (email.value.isBlank() || password.value.isBlank()) {
            errorMessage.value = "Please enter your email and password"
            return
        }
        // Any earlier error is cleared before the new request, so the card disappears while it
        // runs.
        errorMessage.value = null
        isLoading.value = true
        scope.launch {
            try {
                val auth = FirebaseAuth.getInstance()
                if (isSignUpMode.value) {
                    auth.createUserWithEmailAndPassword(email.value, password.value).await()
                } else {
                    auth.signInWithEmailAndPassword(email.value, password.value).await()
                }
                LogManager.success("Auth", "Signed in as ${email.value.trim()}")
                onSignedIn()
            } catch (e: Exception) {
                LogManager.w("Auth", "Sign-in failed: ${e.message}")
                errorMessage.value = e.message ?: "Authentication failed"
            } finally {
                // This runs on success, failure and cancellation alike, so the button is always
                // re-enabled afterwards.
                isLoading.value = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RialSpacing.screenPadding),
        verticalArrangement = Arrangement.spacedBy(RialSpacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Rial", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Text(
            if (isSignUpMode.value) "Create your account" else "Sign in to continue",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RialShape.input,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RialShape.input,
            modifier = Modifier.fillMaxWidth(),
        )
        if (errorMessage.value != null) {
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                modifier = Modifier.fillMaxWidth(),
            ) {
                with(SignInScreenErrorText(errorMessage)) { Render() }
            }
        }
        Button(
            onClick = { submit() },
            enabled = !isLoading.value,
            shape = RialShape.button,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            with(SignInScreenButtonContent(isLoading, isSignUpMode)) { Render() }
        }
        // Switching mode clears the error so a message from the other mode doesn't linger. The
        // typed email and password are kept.
        TextButton(onClick = {
            isSignUpMode.value = !isSignUpMode.value
            errorMessage.value = null
        }) {
            with(SignInScreenToggleText(isSignUpMode)) { Render() }
        }
    }
}
