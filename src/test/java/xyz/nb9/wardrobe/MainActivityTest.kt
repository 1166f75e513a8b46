package xyz.nb9.wardrobe

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import backend.BackendStub

import data.TryOnTask

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen, picking images and try-on tasks against the backend stub (jobs 3, 4, 5). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<WardrobeApplication>()
    private val backend = BackendStub(0, File("target")).also { app.apiService.baseUrl = "http://localhost:${it.server.address.port}" }

    @After
    fun stopBackend() = backend.server.stop(0)

    private fun image() = Uri.fromFile(File.createTempFile("image", ".jpg").apply { writeText("image") })

    private fun addTask() = app.generationTaskRepository.save(app.apiService.createTask(File(image().path!!)))

    private fun launch(intent: Intent = Intent()) = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tryOnTabFetchesTasksOnlyWhenLoggedIn() {
        launch()
        addTask()
        compose.onNodeWithText("Try-on").performClick()
        Thread.sleep(300)
        assertEquals("pending", backend.tasks["1"]!!.status)
        app.wardrobeRepository.cache.writableDatabase.execSQL("INSERT INTO session VALUES ('token')")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Try-on").performClick()
        waitFor("Task 1: done")
    }

    @Test
    fun sharedAndPickedImagesAreShownAndUploadedAsTasks() {
        val shared = image()
        val scenario = launch(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared))
        compose.onNodeWithContentDescription(shared.toString()).assertExists()
        compose.onNodeWithText("Upload").performClick()
        compose.waitUntil(5000) { app.generationTaskRepository.tasks.value.size == 1 }
        val picked = image()
        compose.onNodeWithText("Pick images").performClick()
        scenario.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.onNodeWithContentDescription(picked.toString()).assertExists()
        compose.onNodeWithText("Upload").performClick()
        compose.waitUntil(5000) { backend.tasks.size == 2 && app.generationTaskRepository.tasks.value.size == 2 }
    }

    @Test
    fun tasksAreCancelledAndSharedToTheTypedAccountOnly() {
        addTask()
        addTask()
        app.generationTaskRepository.save(app.apiService.getTask("2"))
        launch()
        compose.onNodeWithText("Try-on").performClick()
        compose.onNodeWithText("Cancel").performClick()
        waitFor("Task 1: cancelled")
        compose.onNodeWithText("Share").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        compose.onNodeWithText("Share").performClick()
        compose.waitUntil(5000) { backend.tasks["2"]!!.sharedTo == listOf("bob") }
        assertEquals("bob", app.sharedPreferences.getString("quick_share_account", null))
    }

    @Test
    fun wardrobeRefIdShowsItsTaskOnce() {
        app.generationTaskRepository.save(TryOnTask("7", "done", null))
        launch(Intent().putExtra("wardrobeRefID", "7"))
        waitFor("Task 7: done")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Task 7: done").assertDoesNotExist()
    }

    @Test
    fun unreachableBackendShowsAnError() {
        backend.server.stop(0)
        launch(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image()))
        compose.onNodeWithText("Upload").performClick()
        waitFor("The server can't be reached. Try again later.")
    }
}
