package unnamed

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.coroutines.executeAsync

/** Downloads dictionary files with [client] into folders of [storage]. */
class DictionaryDownloader(val context: Context, val storage: DictionaryStorage, val client: OkHttpClient) {

    /** Downloads [url] into [fileName] under [uri]; network errors are retried up to [maxAttempts]. */
    suspend fun downloadToUri(
        url: String,
        uri: Uri,
        fileName: String,
        listener: (Float) -> Unit,
        maxAttempts: Int = 3,
        attempt: Int = 1,
    ): Result<Uri> = withContext(Dispatchers.IO) {
        // The download runs on Dispatchers.IO, so callers on the main thread are not blocked while
        // it reads or writes.
        downloadAttempt(url, this@DictionaryDownloader, fileName, uri, attempt, maxAttempts, listener)
    }

    fun cleanupTempFile(uri: Uri, fileName: String) {
        storage.deleteFile(uri, "$fileName.tmp")
    }

    /** Removes [fileName] when this attempt created it, that is when [targetUri] is set. */
    fun deletePartialFile(targetUri: Uri?, uri: Uri, fileName: String) {
        // A null target means this attempt did not create the file, so a file that was already
        // there is left alone.
        if (targetUri != null) storage.deleteFile(uri, fileName)
    }

    companion object {
        const val RECREATE_DELAY = 200L
        const val RETRY_BASE_DELAY = 500L
        const val RETRY_MAX_DELAY = 8000L

        /** Cancelling the calling coroutine cancels [call]. */
        suspend fun awaitResponse(call: Call): Response = call.executeAsync()
    }
}
