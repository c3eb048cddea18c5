/*
 * Starts DownloadActivity through Robolectric with an ACTION_VIEW intent that points at a local
 * MockWebServer. It then polls the TextView until the download ends. A 200 response is expected to
 * show the saved file's Uri, and a 404 the not-found message.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.widget.TextView
import com.example.research.R
import java.io.File
import java.net.InetAddress
import java.time.Duration
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() = server.close()

    /** Opens the Activity with the URL of [path] and returns what it shows when the download ends. */
    private fun open(path: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(server.url(path).toString()))
        // setup() drives the Activity through onCreate, so the content view is the TextView it
        // set, and the download has already been launched.
        val view = shadowOf(Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()).contentView as TextView
        // Polls up to 100 times, about 5 s or more; percent texts are skipped because only a
        // non-empty text not ending in "%" is a result.
        repeat(100) {
            if (view.text.isNotEmpty() && !view.text.endsWith("%")) return view.text.toString()
            // Robolectric's main looper runs queued tasks only when the test advances it, so this
            // runs the posted progress updates and the coroutine's resumption; the sleep gives the
            // IO thread real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        return view.text.toString()
    }

    @Test
    fun opensWithAUrlAndShowsTheSavedFileOrTheError() {
        server.enqueue(MockResponse.Builder().body("dictionary").build())
        val file = File(context.filesDir, "words.dict")
        // The file takes its name from the URL's last path segment, inside filesDir.
        assertEquals(Uri.fromFile(file).toString(), open("/words.dict"))
        assertEquals("dictionary", file.readText())

        server.enqueue(MockResponse.Builder().code(404).build())
        assertEquals(context.getString(R.string.download_file_not_found), open("/gone.dict"))
    }
}
