/*
 * Shows a dark-themed Compose photo picker backed by PhotoSelectionViewModel and returns the
 * choice to its caller as an activity result. A grant from either permission launcher tells the
 * view model access was given, and the system-picker fallback passes up to five URIs to it. A
 * video click returns an intent carrying the video URI in its data. Done returns the view model's
 * clip data when there is any, while back, or Done with nothing to return, finishes with no result
 * set, which callers receive as canceled.
 */
package xyz.nb9.wardrobe.photos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import picker.PhotoSelectionViewModel

import xyz.nb9.wardrobe.WardrobeApplication

/**
 * 照片选择 Activity。
 */
class PhotoSelectionActivity : ComponentActivity() {

    private val viewModel: PhotoSelectionViewModel by viewModels {
        viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!! as WardrobeApplication
                // createSavedStateHandle is built from the creation extras, so the view model can
                // restore saved values after the activity is recreated.
                PhotoSelectionViewModel(
                    application = application,
                    savedStateHandle = this.createSavedStateHandle(),
                    ai = application.superResolutionAi,
                    maskGenerationRepository = application.maskGenerationRepository,
                    runtimeMaskAi = application.runtimeMaskAi,
                )
            }
        }
    }

    /**
     * Any single granted entry counts as access; "no_permission" is set only when every requested
     * permission is denied, for example a map holding just one false value.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.any { it }) {
            viewModel.onPermissionGranted()
        } else {
            viewModel.setError("no_permission")
        }
    }
    /**
     * The cap of five limits the system picker, and the default PickVisualMediaRequest at launch
     * asks for both images and videos.
     */
    private val pickImageLauncher = registerForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = 5),
    ) { uris ->
        viewModel.onPickSystemMediaResult(uris)
    }
    // Android 14+ partial permission: opens native selector for granting access to more items.
    // MediaStore observers fire automatically when new items are granted.
    private val partialAccessLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.any { it }) {
            // Unlike requestPermissionLauncher, a full denial here sets no error and leaves the
            // current state unchanged.
            viewModel.onPermissionGranted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as WardrobeApplication).applyLocales(this)
        // Dark styles with transparent scrims on both bars give light system icons over content,
        // matching darkMode = true below.
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.dark(Color.TRANSPARENT),
        )

        setContent {
            LocalTheme(themeColor = null, darkMode = true) {
                PhotoPickerScreen(
                    uiState = viewModel.uiState.collectAsStateWithLifecycle().value,
                    onImageClicked = { item -> viewModel.onImageClicked(item) },
                    onVideoClicked = { item ->
                        viewModel.onVideoClicked(item) { videoUri ->
                            val intent = Intent(this, VideoTrimActivity::class.java)
                            // The intent names VideoTrimActivity but is never started here; it
                            // only carries the video URI back through setResult.
                            intent.data = videoUri
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    },
                    onShowSystemPickerClicked = {
                        partialAccessLauncher.launch(
                            arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                        )
                    },
                    onDoneClicked = {
                        val clipData = viewModel.getClipData()
                        if (clipData != null) {
                            // Clip data lets one result intent carry several selected URIs.
                            val intent = Intent()
                            intent.clipData = clipData
                            setResult(Activity.RESULT_OK, intent)
                        }
                        finish()
                    },
                    onRequestPermission = { permission ->
                        requestPermissionLauncher.launch(arrayOf(permission))
                    },
                    onBackClicked = { finish() },
                    onOpenSystemPicker = { pickImageLauncher.launch(PickVisualMediaRequest()) },
                )
            }
        }
    }
}
