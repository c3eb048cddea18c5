package unnamed

import android.net.Uri
import java.io.File
import java.io.IOException

/** Files in folders given as file:// Uris. */
class DictionaryStorage {

    /** Returns the Uri of [name] in [folder], or null when it cannot be created. */
    fun createFile(folder: Uri, name: String, overwrite: Boolean): Uri? {
        val file = File(findFile(folder) ?: return null, name)
        if (file.exists() && !overwrite) return null
        return try {
            // An existing file is returned as it is, without being emptied. A failed create, or an
            // IOException such as a missing folder, gives null.
            if (file.exists() || file.createNewFile()) Uri.fromFile(file) else null
        } catch (e: IOException) {
            null
        }
    }

    fun deleteFile(folder: Uri, name: String): Boolean = findFile(folder)?.let { File(it, name).delete() } ?: false

    companion object {
        /** The local file of a file:// Uri, null for any other Uri. */
        fun findFile(uri: Uri): File? = if (uri.scheme == "file") uri.path?.let(::File) else null
    }
}
