/*
 * Shows the current error message as padded text in the error-container text color.
 */
package app.rial.sample

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.rial.sample.ui.theme.RialSpacing

@Suppress("FunctionName")
internal class SignInScreenErrorText(private val errorMessage: MutableState<String?>) {
    @Composable
    fun ColumnScope.Render() {
        // errorMessage.value must be non-null whenever Render runs, because a null value makes !!
        // throw.
        Text(text = errorMessage.value!!,
            modifier = Modifier.padding(RialSpacing.lg), color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 14.sp)
    }
}
