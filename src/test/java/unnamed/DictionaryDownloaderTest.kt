/*
 * Tests DictionaryDownloader against a MockWebServer on loopback, writing into the Robolectric
 * app's files folder. Each test queues responses with answer or MockResponse, downloads through
 * the blocking download helper, and then checks the Result, the bytes on disk and the server's
 * request count. Failures are matched against formatted string resources. The client's 300 ms read
 * timeout lets a delayed response time out quickly.
 */
package unnamed

import android.net.Uri
import com.example.research.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.SocketEffect
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictionaryDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; JUnit builds a new instance for each test, and
     * tearDown closes each server.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val folder = context.filesDir
    /**
     * The 300 ms read timeout is shorter than the 2 second header delay used in
     * networkFailuresAreRetriedThenNamed, so that request times out.
     */
    private val downloader =
        DictionaryDownloader(context, DictionaryStorage(), OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build())

    @After
    fun tearDown() = server.close()

    private fun answer(body: ByteArray, type: String = "application/octet-stream", code: Int = 200) =
        server.enqueue(MockResponse.Builder().code(code).setHeader("Content-Type", type).body(Buffer().write(body)).build())

    /**
     * The same name serves as the URL path and as the file name inside the folder given by into.
     */
    private fun download(name: String, into: File = folder, maxAttempts: Int = 3, listener: (Float) -> Unit = {}) =
        runBlocking { downloader.downloadToUri(server.url("/$name").toString(), Uri.fromFile(into), name, listener, maxAttempts) }

    /**
     * If the download succeeded, exceptionOrNull is null and the !! fails the test; args fill the
     * resource's placeholders, as with the file name at the missing folder.
     */
    private fun assertMessage(id: Int, result: Result<Uri>, vararg args: Any) =
        assertEquals(context.getString(id, *args), result.exceptionOrNull()!!.message)

    @Test
    fun downloadWritesTheBodyAndReportsEachPercent() {
        // A million random bytes give about a hundred progress steps, one per percent; the range
        // 90..101 allows for skipped or repeated reports.
        val body = Random.nextBytes(1_000_000)
        answer(body)
        val progress = mutableListOf<Float>()
        val result = download("words.dict") { progress += it }
        val file = File(folder, "words.dict")
        assertEquals(Uri.fromFile(file), result.getOrThrow())
        assertArrayEquals(body, file.readBytes())
        assertEquals(1f, progress.last())
        assertTrue(progress.size in 90..101)

        // The file must hold the compressed bytes unchanged, while the 100-byte body below, which
        // is not gzip, is refused under the same .gz name.
        val gzip = ByteArrayOutputStream().also { GZIPOutputStream(it).use { out -> out.write(body) } }.toByteArray()
        answer(gzip)
        assertArrayEquals(gzip, File(download("words.gz").getOrThrow().path!!).readBytes())
    }

    @Test
    fun badAnswersFailAtOnceAndLeaveNoFile() {
        // Each status maps to its own message, and the request count of 3 shows that none of them
        // was retried.
        for ((code, id) in listOf(403 to R.string.download_file_forbidden,
            404 to R.string.download_file_not_found, 500 to R.string.download_server_error)) {
            answer(ByteArray(0), code = code)
            val result = download("words.dict")
            assertMessage(id, result)
            assertEquals(code, (result.exceptionOrNull() as HttpStatusException).code)
        }
        assertEquals(3, server.requestCount)
        // These three bodies should be refused: HTML for a .gz name, non-gzip bytes for a .gz
        // name, and an empty body.
        answer("<html>not here</html>".toByteArray(), type = "text/html")
        assertMessage(R.string.download_file_not_found, download("words.gz"))
        answer(ByteArray(100) { 1 })
        assertMessage(R.string.download_file_not_found, download("words.gz"))
        answer(ByteArray(0))
        assertMessage(R.string.download_file_empty, download("words.dict"))
        assertFalse(File(folder, "words.gz").exists() || File(folder, "words.dict").exists())

        // This creates a dangling symlink at the target name, and the download is still expected
        // to succeed.
        Files.createSymbolicLink(File(folder, "words.dict").toPath(), File("gone").toPath())
        answer(ByteArray(10))
        assertTrue(download("words.dict").isSuccess)
        answer(ByteArray(10))
        // The folder "missing" does not exist, so createNewFile throws and createFile returns
        // null, which yields the create-file message.
        assertMessage(R.string.download_failed_create_file, download("words.dict", File(folder, "missing")), "words.dict")
    }

    @Test
    fun networkFailuresAreRetriedThenNamed() {
        // The first response cuts the connection mid-body. The retry gets the full second
        // response, which makes two requests in all.
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(100_000)))
            .onResponseBody(SocketEffect.ShutdownConnection).build())
        answer(ByteArray(100_000) { 7 })
        assertArrayEquals(ByteArray(100_000) { 7 }, File(download("words.dict").getOrThrow().path!!).readBytes())
        assertEquals(2, server.requestCount)

        // Headers delayed 2 s exceed the read timeout, and with maxAttempts = 1 the timeout
        // message is returned without a retry.
        server.enqueue(MockResponse.Builder().body("late").headersDelay(2, TimeUnit.SECONDS).build())
        assertMessage(R.string.download_timeout, download("words.dict", maxAttempts = 1))
    }

    @Test
    fun cancellingRemovesThePartialFile() = runBlocking {
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(100_000)))
            .throttleBody(1024, 50, TimeUnit.MILLISECONDS).build())
        // The first progress callback completes this, so cancelling happens after writing has
        // begun; later complete calls do nothing.
        val started = CompletableDeferred<Unit>()
        val job = async { downloader.downloadToUri(server.url("/slow.dict").toString(), Uri.fromFile(folder), "slow.dict", { started.complete(Unit) }) }
        started.await()
        // cancelAndJoin waits for the coroutine to finish, so its cleanup is done before the file
        // check.
        job.cancelAndJoin()
        assertTrue(job.isCancelled)
        assertFalse(File(folder, "slow.dict").exists())
    }
}
