/*
 * Runs the upload screen's backend work on the IO dispatcher through call: uploading picked
 * images, refreshing pending tasks, cancelling and sharing. Each returned task is saved through
 * GenerationTaskRepository, whose flow the screen reads as tasks, and any IOException becomes one
 * shared error message.
 */
package ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import data.ApiService
import data.CacheManager
import data.GenerationTaskRepository
import data.TaskProcessorFactory
import data.TryOnTask
import data.WardrobeRepository

import xyz.nb9.wardrobe.R

class UploadViewModel(
    private val context: Context,
    private val wardrobeRepository: WardrobeRepository,
    private val apiService: ApiService,
    private val cacheManager: CacheManager,
    private val sharedPreferences: SharedPreferences,
    private val generationTaskRepository: GenerationTaskRepository,
    private val taskProcessorFactory: TaskProcessorFactory,
    private val taskGetter: (String) -> TryOnTask?,
) : ViewModel() {

    /**
     * The repository's own flow, so a save from any caller shows here.
     */
    val tasks: StateFlow<List<TryOnTask>> = generationTaskRepository.tasks

    /**
     * Null after a call succeeds, otherwise the text of the last failure.
     */
    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError

    /**
     * An empty string when no account has been saved.
     */
    val quickShareAccount: String
        get() = sharedPreferences.getString(QUICK_SHARE_ACCOUNT, null).orEmpty()

    fun upload(uris: List<Uri>) = call {
        // Copies and uploads the images one after another in a single coroutine; a failure stops
        // the rest, and tasks created before it stay saved.
        uris.forEach { generationTaskRepository.save(taskProcessorFactory.create(cacheManager.copy(context, it))()) }
    }

    /** Fetches the pending tasks' state for a signed-in user. */
    fun refreshTasks() = call {
        if (wardrobeRepository.isLoggedIn) {
            // Fetches only tasks with status pending, one request each, in the list's newest-first
            // order.
            tasks.value.filter { it.status == "pending" }.forEach { generationTaskRepository.save(apiService.getTask(it.id)) }
        }
    }

    fun cancelTask(taskId: String) = call { generationTaskRepository.save(apiService.cancelTask(taskId)) }

    /** Remembers the account and shares the done task's result to it; a blank one sends nothing. */
    fun setQuickShareAccountAndExecute(account: String, taskId: String) {
        if (account.isBlank()) return
        sharedPreferences.edit().putString(QUICK_SHARE_ACCOUNT, account).apply()
        // Shares only a task the getter finds with status done; otherwise it returns with the
        // account already saved.
        val task = taskGetter(taskId)?.takeIf { it.status == "done" } ?: return
        call { apiService.shareTask(task.id, account) }
    }

    private fun call(block: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
                // Clears the error only when the whole block finished without throwing.
                mutableError.value = null
            } catch (e: IOException) {
                // Any IOException, whether from copying, an HTTP status or the connection, shows
                // the same error_backend text.
                mutableError.value = context.getString(R.string.error_backend)
            }
        }
    }

    companion object {
        const val QUICK_SHARE_ACCOUNT = "quick_share_account"
    }
}
