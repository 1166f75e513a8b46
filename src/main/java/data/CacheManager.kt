/*
 * Copies a content uri's bytes into a fresh temp file under directory, creating the folder when
 * needed.
 */
package data

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileNotFoundException

class CacheManager(private val directory: File) {

    fun copy(context: Context, uri: Uri): File {
        directory.mkdirs()
        val file = File.createTempFile("upload", ".img", directory)
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        // Both streams close even when copying throws; the caller owns the returned file.
        input.use { file.outputStream().use(it::copyTo) }
        return file
    }
}
