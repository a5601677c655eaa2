/*
 * Robolectric tests of CameraPreviewActivity launched for a result. The first test checks that a
 * PreviewView with a non-black background is shown. It also checks that the shutter returns
 * RESULT_OK with a readable photo path and a content gallery URI. The second test checks that both
 * the Cancel button and the back gesture return RESULT_CANCELED.
 */
package app.rial.sample

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraPreviewActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launchPreview() = ActivityScenario.launchActivityForResult<CameraPreviewActivity>(
        Intent(ApplicationProvider.getApplicationContext(), CameraPreviewActivity::class.java)
    )

    /**
     * A depth-first search of the view tree that returns the first PreviewView it finds, or null
     * if there is none.
     */
    private fun View.previewView(): PreviewView? =
        this as? PreviewView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).previewView() } }

    @Test
    fun showsThePreviewAndTheShutterReturnsThePhoto() {
        launchPreview().use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val preview = activity.window.decorView.previewView()!!
                // The cast fails with ClassCastException if the preview's background is not a
                // ColorDrawable.
                assertNotEquals(android.graphics.Color.BLACK, (preview.background as ColorDrawable).color)
            }
            compose.onNodeWithContentDescription("Take photo").performClick()
            compose.waitForIdle()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val data = scenario.result.resultData
            val photo = File(data.getStringExtra("captured_image_path")!!)
            // The saved file is decoded back, and the photo must be 640 pixels wide.
            assertEquals(640, BitmapFactory.decodeFile(photo.path).width)
            assertEquals("content", android.net.Uri.parse(data.getStringExtra("gallery_uri")).scheme)
        }
    }

    @Test
    fun cancelAndBackReturnCanceled() {
        // There are two separate launches, because a finished activity can't be reused. Cancel
        // must return no data. Back is checked only for the result code.
        launchPreview().use { scenario ->
            compose.onNodeWithContentDescription("Cancel").performClick()
            compose.waitForIdle()
            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
            assertNull(scenario.result.resultData)
        }
        launchPreview().use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        }
    }
}
