/*
 * Hosts the main Compose screen and connects it to two view models built from services held by
 * WardrobeApplication. Building UploadViewModel also creates MainViewModel, because its task
 * getter is a bound reference to mainViewModel. Images picked in the UI and image intents arriving
 * at launch or later both go to mainViewModel, and a locale-change flow shows a restart notice
 * while the activity is started. The lifecycle callbacks drive the update manager: onStart marks
 * it foreground and chooses its next step, onStop stops polling, and onDestroy also drops its
 * download observer and install job and closes the repository cache.
 */
package xyz.nb9.wardrobe

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.viewModels

import androidx.compose.ui.Modifier

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import data.WardrobeRepository

import ui.MainViewModel
import ui.UploadViewModel

import update.UpdateStage

/**
 * 主 Activity，持有 MainViewModel 和 UploadViewModel。
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory reads the application from the creation extras, and the non-null assertion and
     * cast throw if it is missing or is not a WardrobeApplication.
     */
    private val mainViewModel: MainViewModel by viewModels {
        viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!! as WardrobeApplication
                MainViewModel(
                    wardrobeRepository = application.wardrobeRepository,
                    appUpdateManager = application.appUpdateManager,
                )
            }
        }
    }

    /**
     * mainViewModel::getTaskById is a bound reference, so it reads mainViewModel when this view
     * model is built. Upload code then looks up tasks through the same MainViewModel instance the
     * screen uses.
     */
    private val uploadViewModel: UploadViewModel by viewModels {
        viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!! as WardrobeApplication
                UploadViewModel(
                    context = applicationContext,
                    wardrobeRepository = application.wardrobeRepository,
                    apiService = application.apiService,
                    cacheManager = application.cacheManager,
                    sharedPreferences = application.sharedPreferences,
                    generationTaskRepository = application.generationTaskRepository,
                    taskProcessorFactory = application.taskProcessorFactory,
                    taskGetter = mainViewModel::getTaskById
                )
            }
        }
    }

    /**
     * Both lazy values read the application only on first use; appUpdateManager is nullable, so
     * every use below goes through ?.let.
     */
    private val wardrobeRepository: WardrobeRepository by lazy {
        (applicationContext as WardrobeApplication).wardrobeRepository
    }

    private val appUpdateManager by lazy {
        (applicationContext as WardrobeApplication).appUpdateManager
    }

    /**
     * Holds the last batch of URIs returned by imagePickerLauncher and starts out empty.
     */
    private val pickedImageUris = MutableStateFlow<List<Uri>>(emptyList())

    /**
     * Launchers are registered as field initializers, so registration happens during construction,
     * before STARTED, as the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }

    /** 系统媒体选择器（适用于多张图片选择） */
    private val photoPickerLauncher = registerForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        mainViewModel.onPickMediaResult(uris)
    }

    private val imagePickerLauncher = registerForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        pickedImageUris.value = uris
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as WardrobeApplication).applyLocales(this)
        enableEdgeToEdge()

        // Handles the intent that created the activity; onNewIntent passes later intents the same
        // way when this instance is reused.
        mainViewModel.handlePickImageIntent(intent)

        // 接受语言更改广播，显示重启提示
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collector at stop and relaunches it at each start, so
            // the dialog is only built while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                WardrobeApplication.localeChanged.flowWithLifecycle(lifecycle).collect {
                    // The dialog only informs the user; its OK button has no handler and nothing
                    // here restarts the activity.
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.dialog_language_changed_title)
                        .setMessage(R.string.dialog_language_changed_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }

        setContent {
            // Selecting tab index 2 refreshes upload tasks only when logged in; other tabs only
            // change the selection. The wardrobeRefID callback clears the value so the screen acts
            // on it once.
            MainScreen(
                modifier = Modifier,
                uiState = mainViewModel.uiState.collectAsStateWithLifecycle().value,
                onTabSelected = { index ->
                    mainViewModel.selectTab(index)
                    if (index == 2 && mainViewModel.isLoggedIn) {
                        uploadViewModel.refreshTasks()
                    }
                },
                bannerState = mainViewModel.bannerState.collectAsStateWithLifecycle().value,
                wardrobeRefID = mainViewModel.wardrobeRefID,
                onWardrobeRefIDConsumed = {
                    mainViewModel.wardrobeRefID = null
                },
                onCancelTryOnTask = { taskId -> uploadViewModel.cancelTask(taskId) },
                onQuickShare = { taskId, account ->
                    uploadViewModel.setQuickShareAccountAndExecute(account, taskId)
                },
                mainViewModel = mainViewModel,
                mediaUploadViewModel = uploadViewModel,
                onPickImage = {
                    photoPickerLauncher.launch(
                        PickVisualMediaRequest(
                            PickVisualMedia.ImageOnly
                        )
                    )
                }
            )
        }
    }

    /**
     * Marks the update manager as background and stops its polling, download observer and install
     * job before closing the repository cache.
     */
    override fun onDestroy() {
        appUpdateManager?.let { manager ->
            manager.isInForeground = false
            manager.pollingJob?.cancel()
            manager.downloadObserver?.unregister()
            manager.installJob?.cancel()
        }
        wardrobeRepository.cache.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity's intent return this one instead of the
        // launching intent.
        setIntent(intent)

        mainViewModel.handlePickImageIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Chooses one update step per start. Example: downloadId 5, release versionCode 120 and
        // currentVersionCode 120 gives 120 <= 120, so the download is cancelled and the state
        // reset; a code of 0 or above 2,100,000,000 is discarded the same way. Otherwise, a
        // PERMISSION stage installs once the package manager allows install requests, an existing
        // download is rechecked, and with no download it checks for updates.
        appUpdateManager?.let { manager ->
            manager.isInForeground = true
            val release = manager.state.value.release
            if (manager.downloadId > 0L && release != null &&
                (release.versionCode <= manager.currentVersionCode || release.versionCode !in 1L..2_100_000_000L)
            ) {
                // 已下载的版本不比当前版本新或版本号无效，丢弃下载
                manager.cancelDownload()
                manager.resetState()
            } else if (manager.state.value.stage == UpdateStage.PERMISSION) {
                if (manager.context.packageManager.canRequestPackageInstalls()) {
                    manager.install(this)
                }
            } else if (manager.downloadId > 0L) {
                // A stage still at INSTALLING is set back to READY before checkDownloadStatus
                // reads the download again.
                if (manager.state.value.stage == UpdateStage.INSTALLING) {
                    manager.mutableState.value = manager.state.value.copy(stage = UpdateStage.READY)
                }
                manager.checkDownloadStatus()
            } else {
                manager.checkForUpdate(false)
            }
        }
        // Paired with the false call in onStop, so the flag is true only between start and stop.
        mainViewModel.setTryonTaskDetailPage(true)

        // Tasks are refreshed on every start, not only when tab 2 is selected.
        lifecycleScope.launch {
            uploadViewModel.refreshTasks()
        }
    }

    /**
     * Unlike onDestroy, this leaves the download observer and install job running and only stops
     * polling.
     */
    override fun onStop() {
        appUpdateManager?.let { manager ->
            manager.isInForeground = false
            manager.pollingJob?.cancel()
        }
        mainViewModel.setTryonTaskDetailPage(false)
        super.onStop()
    }
}
