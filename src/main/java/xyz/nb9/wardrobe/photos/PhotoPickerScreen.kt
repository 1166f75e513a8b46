/*
 * Draws a full-screen photo grid with a toolbar for back, the system picker, extra access and
 * done, and reports every tap through its callbacks without keeping state of its own. Selection,
 * permission and error all come from PhotoPickerUiState, so the grid border and the done count
 * follow whatever the caller puts there.
 */
package xyz.nb9.wardrobe.photos

import android.os.Build

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import picker.MediaItem
import picker.PhotoPickerUiState
import picker.PhotoSelectionViewModel.Companion.MEDIA_PERMISSION

import xyz.nb9.wardrobe.R
import xyz.nb9.wardrobe.WardrobeApplication

/** Asks for the media permission while it is missing. */
@Composable
fun PhotoPickerScreen(
    uiState: PhotoPickerUiState,
    onImageClicked: (MediaItem) -> Unit,
    onVideoClicked: (MediaItem) -> Unit,
    onShowSystemPickerClicked: () -> Unit,
    onDoneClicked: () -> Unit,
    onRequestPermission: (String) -> Unit,
    onBackClicked: () -> Unit,
    onOpenSystemPicker: () -> Unit,
) {
    val imageLoader = (LocalContext.current.applicationContext as WardrobeApplication).imageLoader.loader
    // Keyed on hasPermission, the request fires at first composition and again each time the
    // permission turns missing.
    LaunchedEffect(uiState.hasPermission) {
        if (!uiState.hasPermission) onRequestPermission(MEDIA_PERMISSION)
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onBackClicked) { Text(stringResource(R.string.back)) }
                TextButton(onOpenSystemPicker) { Text(stringResource(R.string.photos_system_picker)) }
                // The extra-access button appears only on API level 34 and above and only once
                // permission is held.
                if (Build.VERSION.SDK_INT >= 34 && uiState.hasPermission) {
                    TextButton(onShowSystemPickerClicked) { Text(stringResource(R.string.photos_more)) }
                }
                // The label carries the selected count, so with three items picked it ends in (3).
                Button(onDoneClicked) { Text(stringResource(R.string.photos_done) + " (${uiState.selected.size})") }
            }
            uiState.error?.let {
                // The no_permission code maps to a localized message; any other error text is
                // shown as given.
                Text(if (it == "no_permission") stringResource(R.string.photos_no_permission) else it, Modifier.padding(8.dp), MaterialTheme.colorScheme.error)
            }
            LazyVerticalGrid(GridCells.Fixed(3)) {
                // Items are keyed by URI string so a cell keeps its identity when the list
                // changes; selection is shown by a 3 dp border in the primary color.
                items(uiState.items, key = { it.uri.toString() }) { item ->
                    val selected = item.uri in uiState.selected
                    // A tap goes to the video or image callback depending on isVideo.
                    Box(
                        Modifier.aspectRatio(1f).padding(2.dp)
                            .border(if (selected) 3.dp else 0.dp, MaterialTheme.colorScheme.primary)
                            .clickable { if (item.isVideo) onVideoClicked(item) else onImageClicked(item) },
                    ) {
                        AsyncImage(item.uri, item.uri.toString(), imageLoader, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // Videos are marked with a label in the bottom-left corner over the
                        // cropped thumbnail.
                        if (item.isVideo) Text(stringResource(R.string.video), Modifier.align(Alignment.BottomStart).padding(4.dp))
                    }
                }
            }
        }
    }
}
