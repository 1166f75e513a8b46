/*
 * Drives an in-app update through the UpdateStage values, publishing each step as an UpdateState
 * in one StateFlow. checkForUpdate fetches the latest release on the IO dispatcher and offers it
 * only if its versionCode beats the installed one. download hands the APK to DownloadManager and
 * keeps the id in SharedPreferences so it outlives the process. Progress reaches
 * checkDownloadStatus from a ContentObserver and, in the foreground, from a once-a-second poll.
 * install checks the install permission, then streams the finished file into a PackageInstaller
 * session and commits it.
 */
package update

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.database.ContentObserver
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import data.ApiService
import data.Release

/**
 * PERMISSION means the user was sent to allow installs; INSTALLING is set before the session is
 * written.
 */
enum class UpdateStage { IDLE, AVAILABLE, DOWNLOADING, READY, PERMISSION, INSTALLING }

/**
 * progress is a percentage from 0 to 100; setStage keeps release and progress, while resetState
 * drops both.
 */
data class UpdateState(val stage: UpdateStage = UpdateStage.IDLE, val release: Release? = null, val progress: Int = 0)

/** Offers, downloads and installs a newer release of the app. */
class AppUpdateManager(
    val context: Context,
    private val apiService: ApiService,
    private val sharedPreferences: SharedPreferences,
) {
    val mutableState = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutableState

    val currentVersionCode: Long = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /** The tracked download, 0 when there is none. */
    var downloadId: Long
        get() = sharedPreferences.getLong(DOWNLOAD_ID, 0L)
        set(value) = sharedPreferences.edit().putLong(DOWNLOAD_ID, value).apply()

    /**
     * Only gates starting a poll loop and observer-driven checks; a loop already running continues
     * until the stage leaves DOWNLOADING or cancelDownload stops it.
     */
    @Volatile
    var isInForeground = false
    var pollingJob: Job? = null
    var downloadObserver: DownloadObserver? = null
    var installJob: Job? = null

    /**
     * Launches without a dispatcher run on the main thread, as do the observer's callbacks.
     */
    private val scope = MainScope()
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun setStage(stage: UpdateStage) {
        mutableState.value = state.value.copy(stage = stage)
    }

    /** Unless forced, asks the backend for a newer release only while nothing is on offer. */
    fun checkForUpdate(force: Boolean) {
        // Without force, a check is skipped while any stage other than IDLE is set, so it cannot
        // undo an offer, a download or an install.
        if (!force && state.value.stage != UpdateStage.IDLE) return
        scope.launch(Dispatchers.IO) {
            val release = try {
                apiService.latestRelease()
            } catch (e: IOException) {
                null
            }
            // For example, versionCode 2 against installed 1 becomes AVAILABLE; equal, lower or
            // none gives a fresh IDLE state.
            val newer = release != null && release.versionCode > currentVersionCode
            mutableState.value = if (newer) UpdateState(UpdateStage.AVAILABLE, release) else UpdateState()
        }
    }

    fun download() {
        val release = state.value.release ?: return
        downloadId = downloadManager.enqueue(
            DownloadManager.Request(Uri.parse(release.url))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "wardrobe-${release.versionCode}.apk"),
        )
        downloadObserver = DownloadObserver().also {
            context.contentResolver.registerContentObserver(ContentUris.withAppendedId(DOWNLOADS_URI, downloadId), false, it)
        }
        setStage(UpdateStage.DOWNLOADING)
        // The first check sets progress right away and may start the poll loop.
        checkDownloadStatus()
    }

    fun checkDownloadStatus() {
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            val status = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            // A missing row, as after removal or with id 0, is handled as a failed download.
            when (if (cursor.moveToFirst()) cursor.getInt(status) else DownloadManager.STATUS_FAILED) {
                DownloadManager.STATUS_SUCCESSFUL -> setStage(UpdateStage.READY)
                DownloadManager.STATUS_FAILED -> {
                    // The id is cleared and tracking stopped first, then the whole state, offered
                    // release included, returns to IDLE.
                    cancelDownload()
                    resetState()
                }
                else -> {
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    // Long arithmetic avoids overflow: 500,000 of 2,000,000 bytes gives 25; an
                    // unknown or zero total shows 0.
                    val progress = if (total > 0) (done * 100 / total).toInt() else 0
                    mutableState.value = state.value.copy(stage = UpdateStage.DOWNLOADING, progress = progress)
                    // At most one poll loop runs, and one is started only in the foreground.
                    if (isInForeground && pollingJob?.isActive != true) {
                        pollingJob = scope.launch {
                            // The loop ends once a check moves the stage to READY or back to IDLE.
                            while (state.value.stage == UpdateStage.DOWNLOADING) {
                                delay(1000)
                                checkDownloadStatus()
                            }
                        }
                    }
                }
            }
        }
    }

    fun cancelDownload() {
        if (downloadId > 0L) downloadManager.remove(downloadId)
        downloadId = 0L
        pollingJob?.cancel()
        downloadObserver?.unregister()
        downloadObserver = null
    }

    fun resetState() {
        mutableState.value = UpdateState()
    }

    fun install(activity: Activity) {
        // Without permission the user is sent to this app's unknown-sources setting; a later
        // install call proceeds once it is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            setStage(UpdateStage.PERMISSION)
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            return
        }
        setStage(UpdateStage.INSTALLING)
        installJob = scope.launch(Dispatchers.IO) {
            try {
                writeSession(downloadId)
            } catch (e: IOException) {
                // An IOException, such as a vanished download row, returns to READY so install can
                // be retried.
                setStage(UpdateStage.READY)
            }
        }
    }

    private fun writeSession(id: Long) {
        val apk = downloadManager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (!cursor.moveToFirst()) throw IOException("Download $id is gone")
            Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)))
        }
        val installer = context.packageManager.packageInstaller
        installer.openSession(installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))).use { session ->
            context.contentResolver.openInputStream(apk)!!.use { input ->
                session.openWrite("update.apk", 0, -1).use { output ->
                    input.copyTo(output)
                    // fsync pushes the bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }
            // The system answers with the intent that asks the user to confirm; one answer per session
            context.registerReceiver(object : BroadcastReceiver() {
                @Suppress("DEPRECATION")
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    // Unregistering first makes the receiver handle one answer only.
                    context.unregisterReceiver(this)
                    // NEW_TASK is needed to start an activity from a non-activity context.
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }, IntentFilter(ACTION_INSTALL_STATUS), Context.RECEIVER_NOT_EXPORTED)
            // Addressed to this package so the not-exported receiver can get it.
            val status = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
            session.commit(PendingIntent.getBroadcast(context, 0, status, PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }

    inner class DownloadObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (isInForeground) checkDownloadStatus()
        }

        fun unregister() = context.contentResolver.unregisterContentObserver(this)
    }

    private companion object {
        const val DOWNLOAD_ID = "update_download_id"
        const val ACTION_INSTALL_STATUS = "xyz.nb9.wardrobe.INSTALL_STATUS"
        /**
         * The download id is appended to this to observe a single row.
         */
        val DOWNLOADS_URI: Uri = Uri.parse("content://downloads/my_downloads")
    }
}
