/*
 * Runs MainActivity under Robolectric against a BackendStub that serves releases from a temporary
 * directory, driving the Compose UI by its visible texts. Every launched scenario is recorded and
 * closed after each test along with the stub server. trackDownload puts a fake download into the
 * shadow DownloadManager and forces the update manager into a chosen stage. This lets startup
 * handling of downloads be checked without a real transfer.
 */
package xyz.nb9.wardrobe

import android.app.*
import android.content.Intent
import android.net.Uri

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import backend.BackendStub

import data.*

import java.io.File
import java.nio.file.Files

import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import update.*

/** MainActivity against the backend stub: tabs, picking, tasks, update (jobs 3 to 6). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<WardrobeApplication>()
    private val releases = Files.createTempDirectory("releases").toFile()
    // The API client is pointed at the stub's actual port before any test code runs.
    private val backend = BackendStub(0, releases).also { app.apiService.baseUrl = "http://localhost:${it.server.address.port}" }
    private val manager = app.appUpdateManager
    private val downloads = app.getSystemService(DownloadManager::class.java)!!
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun stop() {
        // Open screens keep later tests from getting idle
        scenarios.forEach { it.close() }
        backend.server.stop(0)
    }

    // Each image file holds the five bytes of "image", which the upload test checks on the server
    // side.
    private fun image() = Uri.fromFile(File.createTempFile("image", ".jpg").apply { writeText("image") })

    private fun addTask() = app.generationTaskRepository.save(app.apiService.createTask(File(image().path!!)))

    private fun launch(intent: Intent = Intent()) =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).also { scenarios += it }

    // Waits up to five seconds for any node showing the text.
    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun trackDownload(stage: UpdateStage, versionCode: Long, status: Int = DownloadManager.STATUS_RUNNING): Long {
        val apk = File(releases, "wardrobe-$versionCode.apk").apply { writeText("apk") }
        val request = DownloadManager.Request(Uri.parse("http://localhost/${apk.name}")).setDestinationUri(Uri.fromFile(apk))
        // The manager treats id 0 as no download, so a first id of 0 is dropped and the request
        // enqueued again.
        manager.downloadId = downloads.enqueue(request).takeIf { it > 0 } ?: downloads.enqueue(request)
        shadowOf(shadowOf(downloads).getRequest(manager.downloadId)).setStatus(status)
        manager.mutableState.value = UpdateState(stage, Release(versionCode, request.toString()))
        return manager.downloadId
    }

    @Test
    fun tryOnTabFetchesTasksOnlyWhenLoggedIn() {
        launch()
        addTask()
        compose.onNodeWithText("Try-on").performClick()
        // The pause gives a fetch time to happen; without a session the task must still be
        // pending.
        Thread.sleep(300)
        assertEquals("pending", backend.tasks["1"]!!.status)
        // With a session row in the cache database, leaving and re-selecting the tab fetches the
        // task and shows it done.
        app.wardrobeRepository.cache.writableDatabase.execSQL("INSERT INTO session VALUES ('token')")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Try-on").performClick()
        waitFor("Task 1: done")
    }

    @Test
    fun sharedAndPickedImagesAreShownAndUploadedUnlessTheBackendIsDown() {
        val shared = image()
        val scenario = launch(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared))
        compose.onNodeWithContentDescription(shared.toString()).assertExists()
        val pick = {
            val picked = image()
            compose.onNodeWithText("Pick images").performClick()
            scenario.onActivity {
                // Answers the picker launched by the button with RESULT_OK and the new file's URI.
                shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            compose.onNodeWithContentDescription(picked.toString()).assertExists()
            compose.onNodeWithText("Upload").performClick()
        }
        pick()
        // Five bytes on the server means the whole image file arrived.
        compose.waitUntil(5000) { app.generationTaskRepository.tasks.value.size == 1 && backend.tasks["1"]!!.image.size == 5 }
        // With the server stopped, the second upload must surface the unreachable-server message.
        backend.server.stop(0)
        pick()
        waitFor("The server can't be reached. Try again later.")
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
        // The first Share tap comes with no account typed; the later check that sharedTo is only
        // bob shows it shared to nobody, and bob is then kept as the quick-share account.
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
        // Dismissing with OK must leave no dialog behind, even though the ref id came from the
        // launch intent.
        compose.onNodeWithText("Task 7: done").assertDoesNotExist()
    }

    @Test
    fun onlyANewerReleaseShowsTheBannerThatDownloadsIt() {
        // With only version 1 published the stage stays IDLE; adding version 2 makes the next
        // launch show the banner, and Download enqueues the file under the stub's releases path.
        File(releases, "wardrobe-1.apk").createNewFile()
        launch().close()
        Thread.sleep(500)
        assertEquals(UpdateStage.IDLE, manager.state.value.stage)
        File(releases, "wardrobe-2.apk").createNewFile()
        launch()
        waitFor("Version 2 is available")
        compose.onNodeWithText("Download").performClick()
        val request = shadowOf(downloads).getRequest(manager.downloadId)
        assertEquals(Uri.parse("${app.apiService.baseUrl}/releases/wardrobe-2.apk"), shadowOf(request).uri)
        assertEquals(UpdateStage.DOWNLOADING, manager.state.value.stage)
    }

    @Test
    fun staleOrInvalidDownloadIsRemovedOnStart() {
        // Both version codes, tracked as READY, must have their download removed and the stage
        // reset to IDLE by a single launch.
        for (versionCode in listOf(1L, 2_100_000_001L)) {
            val id = trackDownload(UpdateStage.READY, versionCode)
            launch().close()
            assertEquals(null, shadowOf(downloads).getRequest(id))
            assertEquals(UpdateStage.IDLE, manager.state.value.stage)
        }
    }

    @Test
    fun grantedInstallPermissionMovesOnToInstalling() {
        trackDownload(UpdateStage.PERMISSION, 2, DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        // A launch with the permission now granted creates one installer session and moves from
        // PERMISSION to INSTALLING.
        compose.waitUntil(5000) { app.packageManager.packageInstaller.mySessions.size == 1 }
        assertEquals(UpdateStage.INSTALLING, manager.state.value.stage)
    }

    @Test
    fun finishedDownloadFoundOnStartIsReady() {
        trackDownload(UpdateStage.DOWNLOADING, 2, DownloadManager.STATUS_SUCCESSFUL)
        launch()
        // A download already successful when the app starts turns DOWNLOADING into READY.
        assertEquals(UpdateStage.READY, manager.state.value.stage)
    }
}
