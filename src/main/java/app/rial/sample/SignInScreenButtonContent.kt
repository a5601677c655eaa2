/*
 * Draws the inside of the sign-in button from two state holders: a spinner while loading,
 * otherwise an icon, a gap and a label that match the mode. Render reads the value of both
 * MutableState objects, so Compose redraws it whenever either one changes. The caller creates and
 * writes these states, and this class only reads them.
 */
package app.rial.sample

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rial.sample.ui.theme.RialSpacing

@Suppress("FunctionName")
internal class SignInScreenButtonContent(
    private val isLoading: MutableState<Boolean>,
    private val isSignUpMode: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Render() {
        // While isLoading is true, the icon and label are left out entirely, so the spinner
        // replaces them instead of sitting beside them.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 3.dp)
        } else {
            // A null contentDescription marks the icon as decorative, so only the Text label next
            // to it is read out.
            Icon(
                imageVector = if (isSignUpMode.value) Icons.Default.PersonAdd else Icons.Default.Login,
                contentDescription = null, modifier = Modifier.size(24.dp))

            Spacer(Modifier.width(RialSpacing.md))
            Text(
                text = if (isSignUpMode.value) "Sign Up" else "Sign In",
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
