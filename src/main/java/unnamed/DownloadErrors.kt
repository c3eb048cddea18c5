package unnamed

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** The server answered with the HTTP status [code]. */
class HttpStatusException(message: String, val code: Int) : IOException(message)

/** The body is not the file asked for; fetching it again would give the same. */
class InvalidDownloadException(message: String) : IOException(message)

/**
 * This yields the throwable and then each cause in turn, ending at the first null cause.
 */
private fun Throwable.causes() = generateSequence(this) { it.cause }

/**
 * A connect timeout is told apart from a read timeout only by its message text.
 */
private fun Throwable.isConnectTimeout() =
    this is SocketTimeoutException && message?.contains("connect", ignoreCase = true) == true

/** The connection failed or was cut off; a local file that cannot be written is not one. */
internal fun isNetworkError(e: Throwable): Boolean = e.causes().any {
    // SocketTimeoutException is an InterruptedIOException, so every timeout counts here. Other
    // IOExceptions, such as a file that cannot be written, do not.
    it is InterruptedIOException || it is SocketException || it is UnknownHostException ||
        it is SSLException || it is ProtocolException || it is EOFException
}

/** A read timed out. */
internal fun isTimeoutError(e: Throwable): Boolean = e.causes().any { it is SocketTimeoutException && !it.isConnectTimeout() }

/**
 * True when any cause is a SocketTimeoutException whose message mentions "connect".
 */
internal fun isConnectTimeoutError(e: Throwable): Boolean = e.causes().any { it.isConnectTimeout() }

/** The peer reset the connection. */
internal fun isConnectionResetError(e: Throwable): Boolean =
    e.causes().any { it is SocketException && it.message?.contains("reset", ignoreCase = true) == true }
