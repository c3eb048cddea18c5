/*
 * Downloads the URL given as the launching intent's data into the app's files folder, naming the
 * file after the URL's last path segment. A TextView shows the progress as a whole percent while
 * the download runs, then the saved file's Uri or the error message. The download runs in a
 * MainScope coroutine that onDestroy cancels.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The launcher: downloads the URL given as the intent's data into the app's files folder. */
class DownloadActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = TextView(this)
        setContentView(view)
        val url = intent.data
        // With no intent data, or a URL whose path has no last segment, the Activity stays on an
        // empty view and starts nothing.
        val fileName = url?.lastPathSegment ?: return
        val downloader = DictionaryDownloader(this, DictionaryStorage(), OkHttpClient())
        scope.launch {
            // downloadToUri runs on Dispatchers.IO, so the listener is posted to the UI thread;
            // 0.427 becomes "42%" because toInt truncates.
            val result = downloader.downloadToUri(url.toString(), Uri.fromFile(filesDir), fileName, { progress ->
                runOnUiThread { view.text = "${(progress * 100).toInt()}%" }
            })
            // This runs back on the main dispatcher once withContext returns. A success shows the
            // Uri string and a failure shows the exception's message.
            view.text = result.fold({ it.toString() }, { it.message })
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
