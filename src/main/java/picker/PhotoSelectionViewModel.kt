/*
 * Drives a photo picker: once media access is granted, it lists device images and then videos. It
 * keeps up to MAX_SELECTION chosen uris in saved state, so they survive process death. Every
 * change to the selection goes through select, and getClipData hands the chosen uris out.
 */
package picker

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ContentUris
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class MediaItem(val uri: Uri, val isVideo: Boolean)

data class PhotoPickerUiState(
    val items: List<MediaItem> = emptyList(),
    val selected: List<Uri> = emptyList(),
    val hasPermission: Boolean = false,
    val error: String? = null,
)

class PhotoSelectionViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle,
    val ai: SuperResolutionAi,
    val maskGenerationRepository: MaskGenerationRepository,
    val runtimeMaskAi: RuntimeMaskAi,
) : AndroidViewModel(application) {

    /**
     * Starts with the selection restored from saved state, or an empty one on a fresh start.
     */
    private val mutableUiState = MutableStateFlow(PhotoPickerUiState(selected = savedStateHandle[SELECTED] ?: emptyList()))
    val uiState: StateFlow<PhotoPickerUiState> = mutableUiState

    init {
        // On API 34 and later, partial access to user-selected media also counts, and the query
        // then sees only the allowed items.
        val partial = Build.VERSION.SDK_INT >= 34 && application.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
        if (partial || application.checkSelfPermission(MEDIA_PERMISSION) == PackageManager.PERMISSION_GRANTED) onPermissionGranted()
    }

    fun onPermissionGranted() {
        // Set at once, so the screen asks for no permission while the query runs
        mutableUiState.update { it.copy(hasPermission = true, error = null) }
        // The query runs on the IO dispatcher, and its result replaces the whole items list in one
        // update.
        viewModelScope.launch(Dispatchers.IO) {
            // Lists all images first and then all videos, each newest first by date added, so the
            // two are not merged by date. A null cursor adds nothing for its collection.
            val items = listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to false, MediaStore.Video.Media.EXTERNAL_CONTENT_URI to true)
                .flatMap { (collection, isVideo) ->
                    getApplication<Application>().contentResolver.query(
                        collection, arrayOf(MediaStore.MediaColumns._ID), null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC",
                    )?.use { cursor ->
                        generateSequence { if (cursor.moveToNext()) MediaItem(ContentUris.withAppendedId(collection, cursor.getLong(0)), isVideo) else null }.toList()
                    }.orEmpty()
                }
            mutableUiState.update { it.copy(items = items) }
        }
    }

    fun setError(error: String) = mutableUiState.update { it.copy(error = error) }

    private fun select(selected: List<Uri>) {
        // Copied into an ArrayList, a list type the saved state handle accepts.
        savedStateHandle[SELECTED] = ArrayList(selected)
        mutableUiState.update { it.copy(selected = selected) }
    }

    fun onImageClicked(item: MediaItem) {
        val selected = uiState.value.selected
        // Tapping a chosen image removes it; an unchosen one is added only while fewer than five
        // are chosen, so a sixth tap changes nothing.
        select(if (item.uri in selected) selected - item.uri else if (selected.size < MAX_SELECTION) selected + item.uri else selected)
    }

    /**
     * Tapping a video leaves the selection alone and passes its uri to the callback.
     */
    fun onVideoClicked(item: MediaItem, onVideoPicked: (Uri) -> Unit) = onVideoPicked(item.uri)

    fun onPickSystemMediaResult(uris: List<Uri>) {
        // New uris follow the current ones, duplicates drop out, and the list is cut to five: with
        // 4 chosen and 3 new uris, only the first new one stays.
        select((uiState.value.selected + uris).distinct().take(MAX_SELECTION))
    }

    fun getClipData(): ClipData? {
        val selected = uiState.value.selected
        if (selected.isEmpty()) return null
        // The first uri starts an unlabelled clip, and the rest are added in selection order.
        val clipData = ClipData.newRawUri(null, selected.first())
        selected.drop(1).forEach { clipData.addItem(ClipData.Item(it)) }
        return clipData
    }

    companion object {
        const val MAX_SELECTION = 5
        /**
         * On API 33 and later, images need READ_MEDIA_IMAGES; older versions use
         * READ_EXTERNAL_STORAGE.
         */
        val MEDIA_PERMISSION = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        private const val SELECTED = "selected"
    }
}
