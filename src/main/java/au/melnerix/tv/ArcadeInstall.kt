package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads every system's core for this device's ABI from the backend's `/api/cores` into
 * [ServerCores.coreFile]; [progress] counts 0..100 over the cores, [error] gets the message of a
 * failure (and [progress] goes back to null so OK retries). Installed cores are kept.
 */
suspend fun installArcade(context: Context, onInstalled: () -> Unit, progress: MutableState<Int?>, error: MutableState<String?>) {
    try {
        val cores = RetroCatalog.SYSTEMS.map { it.core }.distinct()
        cores.forEachIndexed { i, core ->
            withContext(Dispatchers.IO) {
                val dest = ServerCores.coreFile(context, core)
                if (dest.isFile && dest.length() > 0) return@withContext
                val url = ConfigHttp.baseUrl(::IOException) + "/api/cores/file?abi=" + ConfigHttp.enc(ServerCores.abi()) +
                    "&core=" + ConfigHttp.enc(core)
                val conn = ConfigHttp.open(url, "GET", 30000)
                try {
                    if (conn.responseCode !in 200..299) throw IOException("Couldn't download the arcade (HTTP ${conn.responseCode})")
                    dest.parentFile?.mkdirs()
                    // Written beside and renamed when complete, so a half download never counts as installed.
                    val part = File(dest.path + ".part")
                    conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                    if (part.length() == 0L || !part.renameTo(dest)) { part.delete(); throw IOException("Couldn't save the arcade") }
                } finally {
                    conn.disconnect()
                }
            }
            progress.value = (i + 1) * 100 / cores.size
        }
        onInstalled()
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't install the arcade"
        progress.value = null
    }
}
