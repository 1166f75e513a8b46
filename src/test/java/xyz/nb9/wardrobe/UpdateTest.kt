package xyz.nb9.wardrobe

import android.app.DownloadManager
import android.net.Uri

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import backend.BackendStub

import data.Release

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import update.UpdateStage
import update.UpdateState

/** The app update driven by MainActivity's start (job 6). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val releases = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<WardrobeApplication>()
    private val manager = app.appUpdateManager
    private val downloads = app.getSystemService(DownloadManager::class.java)!!
    private var backend: BackendStub? = null

    @After
    fun stopBackend() {
        backend?.server?.stop(0)
    }

    private fun launchWithRelease(versionCode: Long) {
        releases.newFile("wardrobe-$versionCode.apk")
        backend = BackendStub(0, releases.root).also { app.apiService.baseUrl = "http://localhost:${it.server.address.port}" }
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun trackDownload(stage: UpdateStage, versionCode: Long, status: Int = DownloadManager.STATUS_RUNNING): Long {
        val apk = releases.newFile("wardrobe-$versionCode.apk")
        val request = DownloadManager.Request(Uri.parse("http://localhost/${apk.name}")).setDestinationUri(Uri.fromFile(apk))
        // Robolectric's first download id is 0, which the app reads as none
        manager.downloadId = downloads.enqueue(request).takeIf { it > 0 } ?: downloads.enqueue(request)
        shadowOf(shadowOf(downloads).getRequest(manager.downloadId)).setStatus(status)
        manager.mutableState.value = UpdateState(stage, Release(versionCode, "http://localhost/wardrobe-$versionCode.apk"))
        return manager.downloadId
    }

    @Test
    fun newerReleaseShowsTheBannerThatDownloadsIt() {
        launchWithRelease(2)
        compose.waitUntil(5000) { compose.onAllNodesWithText("Version 2 is available").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Download").performClick()
        assertEquals(Uri.parse("${app.apiService.baseUrl}/releases/wardrobe-2.apk"), shadowOf(shadowOf(downloads).getRequest(manager.downloadId)).uri)
        assertEquals(UpdateStage.DOWNLOADING, manager.state.value.stage)
    }

    @Test
    fun olderReleaseShowsNoBanner() {
        launchWithRelease(1)
        Thread.sleep(500)
        compose.onNodeWithText("Version 1", substring = true).assertDoesNotExist()
    }

    @Test
    fun staleOrInvalidDownloadIsRemovedOnStart() {
        for (versionCode in listOf(1L, 2_100_000_001L)) {
            val id = trackDownload(UpdateStage.READY, versionCode)
            ActivityScenario.launch(MainActivity::class.java).close()
            assertEquals(null, shadowOf(downloads).getRequest(id))
            assertEquals(0L, manager.downloadId)
            assertEquals(UpdateStage.IDLE, manager.state.value.stage)
        }
    }

    @Test
    fun grantedInstallPermissionMovesOnToInstalling() {
        trackDownload(UpdateStage.PERMISSION, 2, DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val stages = mutableListOf<UpdateStage>()
        CoroutineScope(Dispatchers.Unconfined).launch { manager.state.collect { stages += it.stage } }
        ActivityScenario.launch(MainActivity::class.java)
        assertEquals(listOf(UpdateStage.PERMISSION, UpdateStage.INSTALLING), stages.take(2))
        compose.waitUntil(5000) { app.packageManager.packageInstaller.mySessions.size == 1 }
    }

    @Test
    fun finishedDownloadFoundOnStartIsReady() {
        trackDownload(UpdateStage.DOWNLOADING, 2, DownloadManager.STATUS_SUCCESSFUL)
        ActivityScenario.launch(MainActivity::class.java)
        assertEquals(UpdateStage.READY, manager.state.value.stage)
    }
}
