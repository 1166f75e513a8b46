/*
 * Drives PhotoSelectionActivity under Robolectric with rows inserted into the MediaStore and
 * checks the result it returns. The cases are a selection capped at five images and kept across
 * saved instance state, a denied permission with an empty done, and a video returned at once.
 */
package xyz.nb9.wardrobe

import android.app.Activity.*
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore.Images
import android.provider.MediaStore.Video
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.nb9.wardrobe.photos.*

/** Photo selection (job 7). */
@RunWith(RobolectricTestRunner::class)
class PhotoSelectionTest {
    @get:Rule val ui = createEmptyComposeRule()

    private val opened = mutableListOf<ActivityController<PhotoSelectionActivity>>()

    // Open screens keep later tests from getting idle
    @After fun close() = opened.forEach { it.close() }

    // Inserts n empty rows into the given collection and returns their URIs as strings, which the
    // grid also uses as content descriptions.
    private fun add(n: Int, to: Uri) = List(n) { "${getApplication().contentResolver.insert(to, ContentValues())}" }

    private fun open(granted: Boolean = true, state: Bundle? = null) = buildActivity(PhotoSelectionActivity::class.java).also {
        opened += it
        // After setup, the last permission request is answered with 0 for granted or -1 for
        // denied.
        state?.let(it::setup) ?: it.setup()
        val request = shadowOf(it.get()).lastRequestedPermission
        it.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
    }

    private fun click(uri: String) = ui.run {
        // Waits until the cell is composed before clicking it.
        waitUntil { onAllNodesWithContentDescription(uri).fetchSemanticsNodes().any() }
        onNodeWithContentDescription(uri).performClick()
    }

    @Test
    fun fiveImagesAtMostSurviveProcessDeathIntoTheResult() {
        val images = add(6, Images.Media.EXTERNAL_CONTENT_URI)
        val state = Bundle()
        // Six images are clicked, then the activity is torn down through saved state and rebuilt
        // from it.
        open().also { images.forEach(::click) }.pause().stop().saveInstanceState(state).destroy()
        val activity = open(state = state).get()
        ui.onNodeWithText("Done (5)").performClick()
        val clip = shadowOf(activity).resultIntent.clipData!!
        // Only the first five clicks count, and the result lists them in click order.
        assertEquals(listOf(RESULT_OK) + images.take(5), listOf(shadowOf(activity).resultCode) + List(clip.itemCount) { "${clip.getItemAt(it).uri}" })
    }

    @Test
    fun deniedPermissionShowsTheErrorAndEmptyDoneCancels() {
        val activity = open(false).get()
        ui.onNodeWithText(activity.getString(R.string.photos_no_permission)).assertExists()
        ui.onNodeWithText("Done (0)").performClick()
        // Done with nothing selected finishes with RESULT_CANCELED.
        assertEquals(listOf(true, RESULT_CANCELED), listOf(activity.isFinishing, shadowOf(activity).resultCode))
    }

    @Test
    fun videoReturnsAtOnceForTrimming() {
        val video = add(1, Video.Media.EXTERNAL_CONTENT_URI)[0]
        val activity = open().get()
        click(video)
        // A video tap finishes at once with its URI as data and VideoTrimActivity as the target
        // component.
        val intent = shadowOf(activity).resultIntent
        assertEquals(listOf(true, RESULT_OK, video, VideoTrimActivity::class.java.name),
            listOf(activity.isFinishing, shadowOf(activity).resultCode, "${intent.data}", intent.component?.className))
    }
}
