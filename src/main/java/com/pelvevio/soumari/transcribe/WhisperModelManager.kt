/*
 * Downloads Whisper model and vocabulary files into an app-private models directory, one
 * background thread per model, and publishes each model's state through its own StateFlow. A
 * download thread first waits for any earlier thread for the same model. It then requires an
 * unmetered network, follows redirects by hand and may resume a leftover temp file with a Range
 * request. It streams into "<name>.download" and checks size, header and SHA-256 before renaming
 * the file into place. downloadThreads maps each model to its current thread, and a thread writes
 * status only while it is still that entry. Startup status and getModelFile count a file as
 * present only after the same full hash check.
 */
@file:JvmName("WhisperModelManagerKt")

package com.pelvevio.soumari.transcribe

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WhisperModelManager(context: Context) : ModelManager {
    /**
     * The non-null assertion makes construction throw NullPointerException if the service lookup
     * returns null.
     */
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    private val modelDir = File(context.filesDir, "models")
    /**
     * This map also serves as the lock for every status handoff, so it must only be read or
     * changed inside synchronized(downloadThreads).
     */
    private val downloadThreads = mutableMapOf<WhisperModel, Thread>()

    /**
     * These initializers run before init, so a missing directory just fails the isFile check and
     * yields NotDownloaded; any existing file is hashed in full on the constructing thread.
     */
    private val _tinyModelStatus = MutableStateFlow<ModelStatus>(checkModelStatus(WhisperModel.TINY_EN))
    override val tinyModelStatus: StateFlow<ModelStatus> = _tinyModelStatus.asStateFlow()

    private val _baseModelStatus = MutableStateFlow<ModelStatus>(checkModelStatus(WhisperModel.BASE_EN))
    override val baseModelStatus: StateFlow<ModelStatus> = _baseModelStatus.asStateFlow()

    private val _vocabFiStatus = MutableStateFlow<ModelStatus>(checkModelStatus(WhisperModel.VOCAB_FI))
    override val vocabFiStatus: StateFlow<ModelStatus> = _vocabFiStatus.asStateFlow()

    init {
        if (!modelDir.exists()) modelDir.mkdirs()
    }

    private fun checkModelStatus(model: WhisperModel): ModelStatus {
        val file = File(modelDir, model.modelName)
        return if (isUsableModelFile(model, file)) ModelStatus.Ready else ModelStatus.NotDownloaded
    }

    /**
     * Returns at once; a second call for the same model interrupts the first thread, and the new
     * thread joins it before starting.
     */
    override fun downloadModel(model: WhisperModel) {
        val statusFlow = when (model) {
            WhisperModel.TINY_EN -> _tinyModelStatus
            WhisperModel.BASE_EN -> _baseModelStatus
            WhisperModel.VOCAB_FI -> _vocabFiStatus
        }

        // The new thread waits for an earlier download of this model to end, so only one thread
        // writes its temp file.
        val earlierThread = synchronized(downloadThreads) { downloadThreads[model] }
        val thread = Thread {
            try {
                // An interrupt while waiting means a still newer call replaced this thread, so it
                // exits without touching files or status.
                earlierThread?.join()
            } catch (e: InterruptedException) {
                return@Thread
            }
            var connection: HttpURLConnection? = null
            try {
                // Throwing here reaches the catch block, which deletes any partial temp file and
                // reports an Error.
                if (!isUnmeteredNetworkAvailable()) {
                    throw Exception("Wi-Fi is required for model downloads.")
                }
                ifCurrentDownload(model) {
                    statusFlow.value = ModelStatus.Downloading(0f)
                }

                val destFile = File(modelDir, model.modelName)
                // The temp file survives a cancelled attempt, which is what lets the next attempt
                // resume from its length.
                val tempFile = File(modelDir, "${model.modelName}.download")
                var currentUrl = model.url
                var redirects = 0
                var finalConnection: HttpURLConnection? = null

                // Redirects are followed manually so every hop is checked against the allowed host
                while (redirects < 5) {
                    val url = URL(currentUrl)
                    if (!isAllowedModelUrl(url)) throw IllegalArgumentException("Blocked model download URL")
                    val hopConnection = url.openConnection() as HttpURLConnection
                    // Tracks the latest open connection so the finally block can disconnect
                    // whichever one is live.
                    connection = hopConnection
                    hopConnection.setRequestProperty("User-Agent", "Mozilla/5.0")
                    // Automatic redirects stay off so HttpURLConnection cannot follow a hop that
                    // isAllowedModelUrl has not checked.
                    hopConnection.instanceFollowRedirects = false
                    hopConnection.connect()

                    val status = hopConnection.responseCode
                    if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                        status == HttpURLConnection.HTTP_MOVED_TEMP ||
                        status == 307 || status == 308) {
                        val newUrl = hopConnection.getHeaderField("Location")
                        hopConnection.disconnect()
                        // Resolving against the current URL lets a relative Location such as "/x"
                        // work.
                        currentUrl = URL(currentUrl).toURI()
                            .resolve(newUrl ?: throw IllegalArgumentException("Redirect missing Location")).toString()
                        redirects++
                    } else if (status == HttpURLConnection.HTTP_OK) {
                        finalConnection = hopConnection
                        break
                    } else {
                        throw Exception("HTTP Error: $status")
                    }
                }
                if (redirects >= 5) throw Exception("Too many redirects")
                
                val conn = finalConnection ?: throw Exception("Connection failed")
                // File.length gives 0 for a missing file, so a fresh download keeps the 200
                // connection unchanged.
                val resumeFrom = tempFile.length()
                val resumedConnection = if (resumeFrom > 0) {
                    // The 200 response is dropped and the resolved final URL is requested again
                    // with a Range header.
                    conn.disconnect()
                    val url = URL(currentUrl)
                    if (!isAllowedModelUrl(url)) throw IllegalArgumentException("Blocked model download URL")
                    var rangeConnection = url.openConnection() as HttpURLConnection
                    connection = rangeConnection
                    rangeConnection.setRequestProperty("User-Agent", "Mozilla/5.0")
                    rangeConnection.instanceFollowRedirects = false
                    rangeConnection.setRequestProperty("Range", "bytes=$resumeFrom-")
                    rangeConnection.connect()
                    // Server ignored the range request: start over with a full download
                    if (rangeConnection.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        rangeConnection.disconnect()
                        rangeConnection = url.openConnection() as HttpURLConnection
                        connection = rangeConnection
                        rangeConnection.setRequestProperty("User-Agent", "Mozilla/5.0")
                        rangeConnection.instanceFollowRedirects = false
                        rangeConnection.connect()
                        // The fallback request fetches the whole file, so the partial temp file is
                        // removed and later opened without append.
                        tempFile.delete()
                    }
                    rangeConnection
                } else {
                    conn
                }
                // A length of -1 means the server did not report one. Without a resume both checks
                // let -1 through. On a resume, a 40,000,000-byte temp file plus Content-Length
                // 35,000,000 gives 75,000,000.
                val resumed = resumeFrom > 0 && resumedConnection.responseCode == HttpURLConnection.HTTP_PARTIAL
                val expectedBytes = resumedConnection.contentLengthLong + if (resumed) resumeFrom else 0
                val minimumExpectedBytes = minimumExpectedSize(model)
                val maximumExpectedBytes = maximumExpectedSize(model)
                if (expectedBytes != -1L && expectedBytes < minimumExpectedBytes) {
                    throw Exception("Downloaded file too small: ${expectedBytes}B. URL may be blocked.")
                }
                // The maximum is checked only against the announced length, not against the bytes
                // actually written.
                if (expectedBytes > maximumExpectedBytes) {
                    throw Exception("Server returned an unexpectedly large model file.")
                }

                resumedConnection.inputStream.use { input ->
                    FileOutputStream(tempFile, resumed).use { output ->
                        val buffer = ByteArray(16384)
                        var bytesRead = 0L
                        var read: Int
                        // Starting at 0 makes the first chunk post progress immediately.
                        var lastUpdate = 0L
                    
                        while (input.read(buffer).also { read = it } != -1) {
                            // Cancelling interrupts this thread; the catch below keeps the temp file.
                            if (Thread.currentThread().isInterrupted) throw InterruptedException("Model download cancelled.")
                            bytesRead += read
                            val now = System.currentTimeMillis()
                            // Updates are posted at most every 100 ms, and only when the length is
                            // known. Example: 40,000,000 resumed plus 15,000,000 read out of
                            // 75,000,000 gives about 0.733.
                            if (expectedBytes > 0 && now - lastUpdate > 100) {
                                val progressBytes = (if (resumed) resumeFrom else 0) + bytesRead
                                ifCurrentDownload(model) {
                                    statusFlow.value = ModelStatus.Downloading(
                                        (progressBytes.toFloat() / expectedBytes).coerceIn(0f, 1f)
                                    )
                                }
                                lastUpdate = now
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // A failed check deletes the temp file so the next attempt starts from zero
                // instead of resuming corrupt bytes.
                if (!isUsableModelFile(model, tempFile)) {
                    tempFile.delete()
                    throw Exception("Downloaded file failed validation.")
                }
                // The old file is deleted first, and the rename stays within one directory.
                if (destFile.exists()) destFile.delete()
                if (!tempFile.renameTo(destFile)) {
                    tempFile.delete()
                    throw Exception("Could not save downloaded model.")
                }
                ifCurrentDownload(model) {
                    statusFlow.value = ModelStatus.Ready
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed for ${model.modelName}", e)
                // isInterrupted does not clear the flag, so a cancelled thread skips this branch.
                // It keeps its temp file for resuming and leaves status to cancelDownload or the
                // replacing call.
                if (!Thread.currentThread().isInterrupted) {
                    File(modelDir, "${model.modelName}.download").delete()
                    ifCurrentDownload(model) {
                        statusFlow.value = ModelStatus.Error(e.localizedMessage ?: "Download failed")
                    }
                }
            } finally {
                connection?.disconnect()
                // The two-argument remove drops the entry only if it is still this thread, so a
                // replacement registered meanwhile stays in the map.
                synchronized(downloadThreads) { downloadThreads.remove(model, Thread.currentThread()) }
            }
        }
        
        // Registration happens before start, so the new thread's ifCurrentDownload checks already
        // find it as the current entry.
        synchronized(downloadThreads) {
            downloadThreads[model]?.interrupt()
            downloadThreads[model] = thread
        }
        thread.start()
    }

    /**
     * Runs [update] only while the calling thread is [model]'s current download, under the lock that
     * cancelDownload takes, so a cancelled or replaced download never overwrites the status.
     */
    private inline fun ifCurrentDownload(model: WhisperModel, update: () -> Unit) = synchronized(downloadThreads) {
        if (downloadThreads[model] === Thread.currentThread()) update()
    }

    /**
     * Only the active network counts; it must have validated internet access and must not be
     * metered.
     */
    private fun isUnmeteredNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            !connectivityManager.isActiveNetworkMetered
    }

    /**
     * The host must equal huggingface.co exactly, so subdomains and plain http are rejected.
     */
    private fun isAllowedModelUrl(url: URL) =
        url.protocol.equals("https", ignoreCase = true) &&
            url.host.equals("huggingface.co", ignoreCase = true)

    /**
     * Removing the entry first makes the interrupted thread's later ifCurrentDownload calls
     * no-ops. The status becomes NotDownloaded even if a valid file is already saved, and the temp
     * file stays in place for a resume.
     */
    override fun cancelDownload(model: WhisperModel) {
        synchronized(downloadThreads) {
            downloadThreads.remove(model)?.interrupt()
        }
        // Reset status - the interrupted thread's catch block skips setting an error
        // while the thread is interrupted
        when (model) {
            WhisperModel.TINY_EN -> _tinyModelStatus.value = ModelStatus.NotDownloaded
            WhisperModel.BASE_EN -> _baseModelStatus.value = ModelStatus.NotDownloaded
            WhisperModel.VOCAB_FI -> _vocabFiStatus.value = ModelStatus.NotDownloaded
        }
    }

    /**
     * Leaves any running download and its temp file alone, so a later download can still resume.
     */
    override fun deleteModel(model: WhisperModel) {
        val file = File(modelDir, model.modelName)
        if (file.exists()) file.delete()
        
        val statusFlow = when (model) {
            WhisperModel.TINY_EN -> _tinyModelStatus
            WhisperModel.BASE_EN -> _baseModelStatus
            WhisperModel.VOCAB_FI -> _vocabFiStatus
        }
        statusFlow.value = ModelStatus.NotDownloaded
    }

    /**
     * The file is rehashed on every call; null means it is missing, too small, an HTML page or a
     * digest mismatch.
     */
    override fun getModelFile(model: WhisperModel): File? {
        val file = File(modelDir, model.modelName)
        return if (isUsableModelFile(model, file)) file else null
    }

    /**
     * The checks run from cheapest to dearest: isFile, minimum size, header and then the full
     * SHA-256. The header read's return false leaves this whole function, because use is inline.
     */
    private fun isUsableModelFile(model: WhisperModel, file: File): Boolean {
        if (!file.isFile) return false
        val size = file.length()
        if (size < minimumExpectedSize(model)) {
            Log.w(TAG, "Ignoring invalid ${model.modelName}: ${size}B")
            return false
        }
        if (model == WhisperModel.TINY_EN || model == WhisperModel.BASE_EN) {
            // Reject HTML error pages saved in place of the model
            val header = FileInputStream(file).use { stream ->
                ByteArray(4).also { if (stream.read(it) != it.size) return false }.toString(Charsets.US_ASCII)
            }
            // The "<!DO" prefix is matched case-sensitively and "<htm" ignoring case; a file
            // shorter than four bytes has already been rejected above.
            if (header.startsWith("<!DO") || header.startsWith("<htm", ignoreCase = true)) return false
        }
        return sha256(file) == model.sha256
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(32768)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Formatting a Byte with %02x treats it as unsigned, so -1 gives "ff" and the result is 64
        // lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * These are byte counts compared with the announced length and with the file length.
     */
    private fun minimumExpectedSize(model: WhisperModel) = when (model) {
        WhisperModel.TINY_EN -> 35_000_000L
        WhisperModel.BASE_EN -> 70_000_000L
        WhisperModel.VOCAB_FI -> 100_000L
    }

    private fun maximumExpectedSize(model: WhisperModel) = when (model) {
        WhisperModel.TINY_EN -> 100_000_000L
        WhisperModel.BASE_EN -> 150_000_000L
        WhisperModel.VOCAB_FI -> 5_000_000L
    }

    private companion object {
        const val TAG = "WhisperModelManager"
    }
}

/**
 * Both Whisper model files map to the shared vocabulary file, and the vocabulary maps to itself.
 * The file's JvmName puts this function on WhisperModelManagerKt for Java callers.
 */
fun WhisperModel.requiredVocabulary(): WhisperModel = when (this) {
    WhisperModel.TINY_EN, WhisperModel.BASE_EN -> WhisperModel.VOCAB_FI
    WhisperModel.VOCAB_FI -> this
}
