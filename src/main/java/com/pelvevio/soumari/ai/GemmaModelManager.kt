/*
 * Downloads, verifies, stores and deletes the on-device language model, and publishes its state
 * through the status flow. Each download runs on its own thread, tries the source URLs in turn and
 * streams bytes into a temporary file, which is renamed into place only after the size and SHA-256
 * checks pass. The downloadThread field, guarded by the instance lock, decides which thread may
 * still write the status. A partial temporary file is kept between attempts so the next request
 * can resume it with a Range header.
 */
package com.pelvevio.soumari.ai

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.pelvevio.soumari.transcribe.ModelStatus
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GemmaModelManager(context: Context) {
    companion object {
        private const val TAG = "GemmaModelManager"
    }
    
    /**
     * The one download thread whose status updates count; swapped under the instance lock and read
     * by download outside it.
     */
    @Volatile
    private var downloadThread: Thread? = null
    private val connectivityManager =
        context.getSystemService(ConnectivityManager::class.java)!!
    
    private val model = GemmaModel.GEMMA_1B_EN
    private val modelDir = File(context.filesDir, "ai_models")
    
    /**
     * Smallest file length accepted as the model: 554,661,243 expected bytes times 9/10 gives
     * 499,195,118 in integer arithmetic.
     */
    private val minimumUsableModelBytes = model.sizeBytes * 9 / 10

    /**
     * Starts as Ready only if a verified model is already on disk, which reads and hashes the
     * whole file while the manager is built.
     */
    private val _status = MutableStateFlow<ModelStatus>(checkStatus())
    val status: StateFlow<ModelStatus> = _status.asStateFlow()

    init {
        if (!modelDir.exists()) {
            modelDir.mkdirs()
        }
    }

    private fun checkStatus(): ModelStatus {
        return if (getModelFileOrNull() != null) {
            ModelStatus.Ready
        } else {
            ModelStatus.NotDownloaded
        }
    }
    
    /**
     * Makes a new thread the current download; it posts Downloading, then Ready on the first
     * source that succeeds, or Error once every source has failed.
     */
    fun download() {
        // The new thread waits for an earlier one to end, so only one thread writes the temp file.
        val earlierThread = downloadThread
        val thread = Thread {
            try {
                // Waits for the earlier thread, which is interrupted below, to end before this one
                // touches the temp file.
                earlierThread?.join()
            } catch (e: InterruptedException) {
                return@Thread
            }
            ifCurrentDownload {
                _status.value = ModelStatus.Downloading(0f)
            }
            var lastError: Exception? = null
            // A failed source may leave a partial temp file, which the next source then resumes
            // from.
            for (downloadUrl in model.downloadUrls) {
                try {
                    downloadFromUrl(downloadUrl)
                    ifCurrentDownload {
                        _status.value = ModelStatus.Ready
                    }
                    return@Thread
                } catch (e: Exception) {
                    // A cancelled download leaves the status to cancelDownload.
                    if (Thread.currentThread().isInterrupted) return@Thread
                    lastError = e
                    Log.w(TAG, "Model source failed: $downloadUrl", e)
                }
            }
            // A 401 from the last source tried arrives as the "HTTP Error 401" text built in
            // downloadFromUrl and gets a license message instead.
            val needsHuggingFaceAccess = lastError?.message?.contains("HTTP Error 401") == true
            val message = when {
                needsHuggingFaceAccess -> "Gemma requires license acceptance. Add your hosted model URL to GemmaModel.downloadUrls."
                lastError != null -> lastError.localizedMessage ?: "All model download sources failed."
                else -> "All model download sources failed."
            }
            ifCurrentDownload {
                _status.value = ModelStatus.Error(message)
            }
        }
        synchronized(this) {
            downloadThread?.interrupt()
            downloadThread = thread
        }
        thread.start()
    }

    /**
     * Runs [update] only while the calling thread is the current download, under the lock that
     * cancelDownload takes, so a cancelled or replaced download never overwrites the status.
     */
    private inline fun ifCurrentDownload(update: () -> Unit) = synchronized(this) {
        if (downloadThread === Thread.currentThread()) update()
    }

    /**
     * Interrupts and forgets the current download and reports NotDownloaded; the old thread stops
     * at its next interrupt check and keeps its temp file.
     */
    fun cancelDownload() {
        synchronized(this) {
            downloadThread?.interrupt()
            downloadThread = null
            _status.value = ModelStatus.NotDownloaded
        }
    }

    /**
     * Fetches one source into the temp file, following up to four redirects, and throws on any
     * failure.
     */
    private fun downloadFromUrl(downloadUrl: String) {
        val destFile = File(modelDir, model.modelName)
        val tempFile = File(modelDir, "${model.modelName}.download")
        // Zero when no temp file exists, since File.length returns 0 for a missing file.
        val resumeFrom = tempFile.length()
        var currentUrl = downloadUrl
        var connection: HttpURLConnection? = null

        try {
            if (!isUnmeteredNetworkAvailable()) {
                throw Exception("Wi-Fi is required for model downloads.")
            }
            var redirectAttempt = 0
            while (redirectAttempt < 5) {
                val sourceUrl = URL(currentUrl)
                // Every hop, including each redirect target, must use HTTPS and one of the two
                // allowed hosts, or require throws.
                val trusted = sourceUrl.protocol.equals("https", ignoreCase = true) &&
                    (sourceUrl.host.equals("models.example", ignoreCase = true) ||
                        sourceUrl.host.equals("huggingface.co", ignoreCase = true))
                require(trusted) { "Blocked model download URL" }
                connection = (sourceUrl.openConnection() as HttpURLConnection).apply {
                    setRequestProperty("User-Agent", "Soumari Android")
                    instanceFollowRedirects = false
                    connectTimeout = 30_000
                    readTimeout = 30_000
                    // Asks only for the bytes after the partial file, e.g. bytes=100000000- after
                    // 100,000,000 saved bytes.
                    if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
                }
                connection?.connect()
                when (connection?.responseCode) {
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, 307, 308 -> {
                        currentUrl = URL(currentUrl).toURI()
                            .resolve(connection?.getHeaderField("Location")).toString()
                        connection?.disconnect()
                        connection = null
                        if (redirectAttempt == 4) throw Exception("Too many model download redirects.")
                        redirectAttempt++
                        continue
                    }
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> break
                    else -> throw Exception("HTTP Error ${connection?.responseCode}: ${connection?.responseMessage}")
                }
            }
            val activeConnection = connection ?: throw Exception("Model download redirect limit exceeded.")
            // Only a 206 reply to a Range request counts as a resume; a 200 means the whole file
            // is being sent again.
            val resumed = resumeFrom > 0 && activeConnection.responseCode == HttpURLConnection.HTTP_PARTIAL
            // A resumed reply's Content-Length covers only the rest: 454,661,243 after 100,000,000
            // saved gives 554,661,243. An unknown length reads as -1.
            val fileLength = activeConnection.contentLengthLong + if (resumed) resumeFrom else 0L
            // Rejects more than 110 percent of the expected size, here 610,127,367 bytes.
            if (fileLength > model.sizeBytes * 11 / 10) {
                throw Exception("Server returned an unexpectedly large model file.")
            }
            if (resumeFrom > 0 && !resumed) tempFile.delete()

            // A known length under a million bytes cannot be the model; -1 for an unknown length
            // passes.
            if (fileLength in 1..<1_000_000) {
                throw Exception("Server returned an invalid model file ($fileLength bytes).")
            }

            var bytesReadTotal = 0L
            var lastUpdateTime = 0L

            activeConnection.inputStream.use { input ->
                FileOutputStream(tempFile, resumed).use { output ->
                    val data = ByteArray(32768)
                    var count: Int
                    while (input.read(data).also { count = it } != -1) {
                        // Cancelling interrupts this thread; the partial temp file stays for a resume.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("Model download cancelled.")
                        bytesReadTotal += count

                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastUpdateTime > 200) {
                            val expectedTotal = if (fileLength > 0) fileLength else model.sizeBytes
                            // Resumed bytes count too: 100,000,000 saved plus 50,000,000 read of
                            // 554,661,243 is about 0.27. With no known length the model's size is
                            // the divisor.
                            val progress = (((if (resumed) resumeFrom else 0L) + bytesReadTotal) / expectedTotal.toFloat()).coerceIn(0f, 1f)
                            ifCurrentDownload {
                                _status.value = ModelStatus.Downloading(progress)
                            }
                            lastUpdateTime = currentTime
                        }

                        output.write(data, 0, count)
                    }
                }
            }

            // Bytes already in the temp file count towards the total when the download was resumed
            val receivedTotal = (if (resumed) resumeFrom else 0L) + bytesReadTotal
            if (fileLength > 0 && receivedTotal < fileLength) {
                throw Exception("Download interrupted: received $receivedTotal of $fileLength bytes.")
            }
            // A complete file that fails a check is removed, so the next download starts from zero.
            if (receivedTotal < minimumUsableModelBytes) {
                tempFile.delete()
                throw Exception("Downloaded model is too small ($receivedTotal bytes).")
            }
            if (sha256(tempFile) != model.sha256) {
                tempFile.delete()
                throw Exception("Downloaded model failed SHA-256 verification.")
            }
            // Any existing model file is removed before the verified temp file takes its name.
            if (destFile.exists()) destFile.delete()
            if (!tempFile.renameTo(destFile)) throw Exception("Failed to save downloaded model.")
        } finally {
            connection?.disconnect()
        }
    }

    private fun isUnmeteredNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            !connectivityManager.isActiveNetworkMetered
    }
    
    fun delete() {
        val modelFile = File(modelDir, model.modelName)
        modelFile.delete()
        File(modelDir, "${model.modelName}.download").delete()
        _status.value = ModelStatus.NotDownloaded
    }
    
    fun getModelPath(): String? {
        return getModelFileOrNull()?.absolutePath
    }

    /**
     * Returns the model file only if it exists, reaches minimumUsableModelBytes and matches the
     * expected digest; each call rereads and hashes the whole file.
     */
    private fun getModelFileOrNull(): File? {
        val file = File(modelDir, model.modelName)
        return file.takeIf {
            it.exists() &&
                it.length() >= minimumUsableModelBytes &&
                sha256(it) == model.sha256
        }
    }

    /**
     * Hashes in 32 KB chunks and returns lowercase hex, two characters per byte, 64 in all.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32768)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                digest.update(buffer, 0, bytesRead)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
