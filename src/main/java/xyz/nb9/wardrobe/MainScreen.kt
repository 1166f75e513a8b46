/*
 * Lays out the main screen as a banner, a three-tab row and a list whose content follows
 * uiState.selectedTab, with every action passed out through callbacks or the two view models.
 * Tasks and the upload error come from UploadViewModel as lifecycle-aware state, while picked
 * images come from uiState. A wardrobeRefID, when the detail-page flag is set, loads that task
 * once and shows it in a dialog until dismissed.
 */
package xyz.nb9.wardrobe

import android.app.Activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil.compose.AsyncImage

import data.TryOnTask

import ui.BannerState
import ui.MainUiState
import ui.MainViewModel
import ui.UploadViewModel

@Composable
fun MainScreen(
    modifier: Modifier,
    uiState: MainUiState,
    onTabSelected: (Int) -> Unit,
    bannerState: BannerState?,
    wardrobeRefID: String?,
    onWardrobeRefIDConsumed: () -> Unit,
    onCancelTryOnTask: (String) -> Unit,
    onQuickShare: (String, String) -> Unit,
    mainViewModel: MainViewModel,
    mediaUploadViewModel: UploadViewModel,
    onPickImage: () -> Unit,
) {
    // The cast requires the screen to be hosted in an Activity, which the banner action receives.
    val activity = LocalContext.current as Activity
    val imageLoader = (activity.application as WardrobeApplication).imageLoader.loader
    val tasks by mediaUploadViewModel.tasks.collectAsStateWithLifecycle()
    val error by mediaUploadViewModel.error.collectAsStateWithLifecycle()
    // The dialog's task lives only in composition state, so it stays until dismissed even after
    // the id is consumed.
    var shownTask by remember { mutableStateOf<TryOnTask?>(null) }
    if (wardrobeRefID != null && uiState.tryonTaskDetailPage) {
        // Keyed on the id, the load runs once per id; consuming it afterwards lets the caller
        // clear it so the dialog does not come back.
        LaunchedEffect(wardrobeRefID) {
            shownTask = mainViewModel.getTaskById(wardrobeRefID)
            onWardrobeRefIDConsumed()
        }
    }
    shownTask?.let { task ->
        AlertDialog(
            onDismissRequest = { shownTask = null },
            confirmButton = { TextButton({ shownTask = null }) { Text(stringResource(android.R.string.ok)) } },
            text = { Text(stringResource(R.string.task_status, task.id, task.status)) },
        )
    }
    Column(modifier.fillMaxSize().safeDrawingPadding()) {
        // The banner appears only when bannerState is non-null, and its button only when the
        // banner has an action.
        bannerState?.let { banner ->
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(banner.text, banner.argument), Modifier.weight(1f))
                banner.action?.let { TextButton({ mainViewModel.onBannerAction(activity) }) { Text(stringResource(it)) } }
            }
        }
        // Tab indexes follow the label list: 0 home, 1 wardrobe, 2 try-on; the when below uses the
        // same numbers.
        TabRow(uiState.selectedTab) {
            listOf(R.string.tab_home, R.string.tab_wardrobe, R.string.tab_tryon).forEachIndexed { index, label ->
                Tab(uiState.selectedTab == index, { onTabSelected(index) }, text = { Text(stringResource(label)) })
            }
        }
        // The upload error, when present, shows above the list in the error color.
        error?.let { Text(it, Modifier.padding(8.dp), MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.padding(8.dp)) {
            when (uiState.selectedTab) {
                0 -> {
                    item {
                        Row {
                            Button(onPickImage) { Text(stringResource(R.string.pick_image)) }
                            // Upload is offered only with images picked; it starts the upload and
                            // then empties the picked list.
                            if (uiState.pickedImages.isNotEmpty()) {
                                TextButton({
                                    mediaUploadViewModel.upload(uiState.pickedImages)
                                    mainViewModel.onPickMediaResult(emptyList())
                                }) { Text(stringResource(R.string.upload)) }
                            }
                        }
                    }
                    items(uiState.pickedImages) { uri -> AsyncImage(uri, uri.toString(), imageLoader, Modifier.size(160.dp)) }
                }
                // The wardrobe tab shows only tasks that have a result image.
                1 -> items(tasks.filter { it.result != null }) { task -> AsyncImage(task.result, task.id, imageLoader, Modifier.size(160.dp)) }
                else -> items(tasks) { task ->
                    var account by remember(task.id) { mutableStateOf(mediaUploadViewModel.quickShareAccount) }
                    // Each row's share account starts from the saved quick-share account and is
                    // remembered per task id, so typing survives recomposition.
                    Text(stringResource(R.string.task_status, task.id, task.status))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only pending tasks can be cancelled, and only done tasks offer sharing
                        // to the typed account.
                        if (task.status == "pending") {
                            TextButton({ onCancelTryOnTask(task.id) }) { Text(stringResource(R.string.cancel)) }
                        }
                        if (task.status == "done") {
                            OutlinedTextField(account, { account = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.share_account)) })
                            TextButton({ onQuickShare(task.id, account) }) { Text(stringResource(R.string.share)) }
                        }
                    }
                }
            }
        }
    }
}
