/*
 * Holds the main screen state: the chosen tab, images shared into the app, and whether a task
 * detail page shows. It also derives an update banner from the update manager's stage, and the
 * banner action downloads or installs depending on that stage.
 */
package ui

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import data.WardrobeRepository

import update.AppUpdateManager
import update.UpdateStage

import xyz.nb9.wardrobe.R

/**
 * Each pick replaces pickedImages as a whole rather than appending to it.
 */
data class MainUiState(
    val selectedTab: Int = 0,
    val pickedImages: List<Uri> = emptyList(),
    // True while the screen is started
    val tryonTaskDetailPage: Boolean = false,
)

/** The update banner: its text, formatted with argument, and its action's label if any. */
data class BannerState(val text: Int, val argument: Long, val action: Int?)

class MainViewModel(
    private val wardrobeRepository: WardrobeRepository,
    private val appUpdateManager: AppUpdateManager,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = mutableUiState

    /**
     * Maps each update stage to a banner or to none; Eagerly starts collecting with the view
     * model, so the value is current before any screen observes it.
     */
    val bannerState: StateFlow<BannerState?> = appUpdateManager.state.map { state ->
        val versionCode = state.release?.versionCode ?: 0L
        when (state.stage) {
            UpdateStage.IDLE -> null
            UpdateStage.AVAILABLE -> BannerState(R.string.update_available, versionCode, R.string.update_download)
            // While downloading, the argument is the progress rather than a version code.
            UpdateStage.DOWNLOADING -> BannerState(R.string.update_downloading, state.progress.toLong(), null)
            // PERMISSION shows the same ready banner, so tapping it calls install again.
            UpdateStage.READY, UpdateStage.PERMISSION -> BannerState(R.string.update_ready, versionCode, R.string.update_install)
            UpdateStage.INSTALLING -> BannerState(R.string.update_installing, versionCode, null)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val isLoggedIn: Boolean
        get() = wardrobeRepository.isLoggedIn

    /** A task to show once, from the intent's extra of this name. */
    var wardrobeRefID by mutableStateOf<String?>(null)

    fun getTaskById(id: String) = wardrobeRepository.task(id)

    fun selectTab(index: Int) = mutableUiState.update { it.copy(selectedTab = index) }

    fun onPickMediaResult(uris: List<Uri>) = mutableUiState.update { it.copy(pickedImages = uris) }

    @Suppress("DEPRECATION")
    fun handlePickImageIntent(intent: Intent?) {
        // The task id extra is taken from any intent, even one without images.
        intent?.getStringExtra("wardrobeRefID")?.let { wardrobeRefID = it }
        // Only intents with an image MIME type go on; a null intent also stops here.
        if (intent?.type?.startsWith("image/") != true) return
        when (intent.action) {
            // A single shared image becomes a one-item list, and a missing stream gives an empty
            // list.
            Intent.ACTION_SEND -> onPickMediaResult(listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM)))
            Intent.ACTION_SEND_MULTIPLE -> onPickMediaResult(intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty())
        }
    }

    fun setTryonTaskDetailPage(visible: Boolean) = mutableUiState.update { it.copy(tryonTaskDetailPage = visible) }

    fun onBannerAction(activity: Activity) {
        // AVAILABLE starts the download; every other stage asks the manager to install from this
        // activity.
        if (appUpdateManager.state.value.stage == UpdateStage.AVAILABLE) appUpdateManager.download() else appUpdateManager.install(activity)
    }
}
