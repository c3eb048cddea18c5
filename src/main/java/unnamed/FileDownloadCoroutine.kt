/*
 * Streams one HTTP download into a file made through the downloader's storage, reports fractional
 * progress, and turns each outcome into a Result. downloadAttempt builds a no-cache request and
 * awaits it through DictionaryDownloader.awaitResponse. It rejects non-success statuses and text
 * bodies for .gz names, then creates the target file and copies the body in buffered chunks. After
 * the copy it checks the stored length against Content-Length. On an exception it cancels the
 * call, closes what was opened and removes temp and partial files, then rethrows cancellation,
 * retries network errors through downloadToUri, or maps the error to a localized message.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.example.research.R
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads [url] into [fileName] under [uri], reporting progress to [listener].
 * Network errors are retried with a growing delay through [DictionaryDownloader.downloadToUri]
 * while [attempt] is below [maxAttempts].
 */
internal suspend fun CoroutineScope.downloadAttempt(
    url: String,
    downloader: DictionaryDownloader,
    fileName: String,
    uri: Uri,
    attempt: Int,
    maxAttempts: Int,
    listener: (Float) -> Unit,
): Result<Uri> {
    val context = downloader.context
    val storage = downloader.storage
    // These are declared outside the try so the catch block can cancel, close or delete whatever
    // was reached before the failure; each stays null if the step that sets it never ran.
    var call: Call? = null
    var response: Response? = null
    var targetUri: Uri? = null
    var output: OutputStream? = null
    try {
        coroutineContext.ensureActive()
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .build()
        val newCall = downloader.client.newCall(request)
        call = newCall
        val currentResponse = DictionaryDownloader.awaitResponse(newCall)
        response = currentResponse
        // The response is closed before returning. 403 and 404 get their own messages, 500, 502,
        // 503 and 504 share one, and any other code, such as 410, is put into the generic message.
        if (!currentResponse.isSuccessful) {
            currentResponse.close()
            val message = when (currentResponse.code) {
                403 -> context.getString(R.string.download_file_forbidden)
                404 -> context.getString(R.string.download_file_not_found)
                500, 502, 503, 504 -> context.getString(R.string.download_server_error)
                else -> context.getString(R.string.download_file_error, currentResponse.code)
            }
            return Result.failure(HttpStatusException(message, currentResponse.code))
        }
        coroutineContext.ensureActive()
        val body = currentResponse.body
        val isGzip = fileName.lowercase(Locale.ROOT).endsWith(".gz")
        // A text response for a .gz file is an error page rather than the file itself.
        if (isGzip && body.contentType()?.type == "text") {
            currentResponse.close()
            return Result.failure(
                InvalidDownloadException(context.getString(R.string.download_file_not_found))
            )
        }
        // OkHttp reports -1 when the length is unknown; any value of zero or below turns off both
        // progress reporting and the incomplete-file check.
        val contentLength = body.contentLength()
        var createdUri = storage.createFile(uri, fileName, true)
        targetUri = createdUri
        // On a null result the existing file of that name is deleted on the IO dispatcher, and
        // creation is tried once more after RECREATE_DELAY; a second null ends this attempt with
        // no retry.
        if (createdUri == null) {
            withContext(Dispatchers.IO) { storage.deleteFile(uri, fileName) }
            delay(DictionaryDownloader.RECREATE_DELAY)
            createdUri = storage.createFile(uri, fileName, true)
            targetUri = createdUri
            if (createdUri == null) {
                currentResponse.close()
                return Result.failure(
                    IOException(context.getString(R.string.download_failed_create_file, fileName))
                )
            }
        }
        // Mode "wt" truncates, so bytes left from an earlier file at this Uri are not kept.
        val stream = context.contentResolver.openOutputStream(createdUri, "wt")
        if (stream == null) {
            currentResponse.close()
            return Result.failure(
                IOException(context.getString(R.string.download_failed_open_output_stream, fileName))
            )
        }
        output = stream
        stream.use { out ->
            body.source().inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var read = 0
                var totalBytes = 0L
                var lastYieldBytes = 0L
                val yieldInterval = 256 * 1024L
                var lastPercent = -1
                while (input.read(buffer).also { read = it } != -1) {
                    coroutineContext.ensureActive()
                    // Only the first non-empty read is checked, and a first read of a single byte
                    // counts as lacking the header.
                    if (isGzip && totalBytes == 0L && read > 0) {
                        // The first chunk of a gzip file must start with the magic bytes 0x1f 0x8b.
                        val hasGzipHeader = read >= 2 && buffer[0] == 0x1f.toByte() && buffer[1] == 0x8b.toByte()
                        if (!hasGzipHeader) {
                            // Thrown rather than returned so the catch block closes the streams
                            // and deletes the partial file.
                            throw InvalidDownloadException(context.getString(R.string.download_file_not_found))
                        }
                    }
                    out.write(buffer, 0, read)
                    val newTotal = totalBytes + read
                    // With contentLength 1,000,000 and newTotal 250,000, progress is 0.25 and
                    // percent 25; the listener runs only when the whole percent changes, and on
                    // every chunk once it reaches 100.
                    if (contentLength > 0L) {
                        val progress = newTotal.toFloat() / contentLength
                        val percent = (progress * 100.0f).toInt()
                        if (percent != lastPercent || percent >= 100) {
                            listener(progress)
                            lastPercent = percent
                        }
                    }
                    // Every 256 KiB written, yield lets other coroutines run; with the 8 KiB
                    // default buffer that is every 32 full reads.
                    if (newTotal - lastYieldBytes >= yieldInterval) {
                        lastYieldBytes = newTotal
                        yield()
                    }
                    totalBytes = newTotal
                }
            }
        }
        currentResponse.close()
        // The size checks run only when findFile returns an existing file; otherwise the Uri is
        // returned without them.
        val file = DictionaryStorage.findFile(createdUri)
        if (file != null && file.exists()) {
            val length = file.length()
            if (length == 0L) {
                file.delete()
                return Result.failure(IOException(context.getString(R.string.download_file_empty)))
            }
            if (contentLength > 0L && length < contentLength) {
                file.delete()
                return Result.failure(IOException(context.getString(R.string.download_file_incomplete)))
            }
        }
        return Result.success(createdUri)
    } catch (e: Exception) {
        call?.cancel()
        response?.close()
        output?.close()
        // Cancellation is rethrown after cleanup so the caller's coroutine stays cancelled instead
        // of receiving a Result.
        if (e is CancellationException) {
            downloader.cleanupTempFile(uri, fileName)
            downloader.deletePartialFile(targetUri, uri, fileName)
            throw e
        }
        if (e is InvalidDownloadException) {
            downloader.cleanupTempFile(uri, fileName)
            downloader.deletePartialFile(targetUri, uri, fileName)
            return Result.failure(e)
        }
        if (isNetworkError(e) && attempt < maxAttempts) {
            downloader.cleanupTempFile(uri, fileName)
            downloader.deletePartialFile(targetUri, uri, fileName)
            // Exponential backoff, capped at the maximum retry delay.
            val backoff = (DictionaryDownloader.RETRY_BASE_DELAY * (1 shl attempt))
                .coerceAtMost(DictionaryDownloader.RETRY_MAX_DELAY)
            delay(backoff)
            return downloader.downloadToUri(url, uri, fileName, listener, maxAttempts, attempt + 1)
        }
        Log.e("DictionaryDownloader", "Download failed for $url", e)
        downloader.cleanupTempFile(uri, fileName)
        downloader.deletePartialFile(targetUri, uri, fileName)
        // The timeout and reset checks come before the general network check, so an error that
        // several helpers match gets the most specific message.
        val message = when {
            isTimeoutError(e) -> context.getString(R.string.download_timeout)
            isConnectTimeoutError(e) -> context.getString(R.string.download_connection_timeout)
            isConnectionResetError(e) -> context.getString(R.string.download_connection_reset)
            e is SecurityException -> context.getString(R.string.download_no_write_permission)
            isNetworkError(e) -> context.getString(R.string.download_network_failed)
            else -> context.getString(R.string.download_error)
        }
        // The original exception is kept as the cause.
        return Result.failure(IOException(message, e))
    }
}
