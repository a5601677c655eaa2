/*
 * Shows the prompt for switching modes: when isSignUpMode is true it offers signing in, and when
 * false it offers signing up.
 */
package app.rial.sample

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
internal class SignInScreenToggleText(private val isSignUpMode: MutableState<Boolean>) {
    @Composable
    fun RowScope.Render() {
        Text(
            text = if (isSignUpMode.value) "Already have an account? Sign In"
            else "Don't have an account? Sign Up",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}
