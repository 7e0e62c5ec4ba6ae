package com.pelvevio.soumari.recorder

import android.content.Context
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.transcribe.AudioConverter
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class PlaybackCacheManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val cacheDir = File(context.cacheDir, "playback_cache").apply { mkdirs() }
    /**
     * SupervisorJob keeps one failed conversion from cancelling the scope and every other job on
     * it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val activeTasks = mutableMapOf<String, Job>()

    /**
     * Returns the cache file if it exists.
     * While a conversion is still writing it, there is none yet.
     */
    fun getCachedWav(recording: Recording): File? {
        val file = getCacheFile(recording)
        if (synchronized(activeTasks) { recording.filePath in activeTasks }) return null
        return if (file.exists()) file else null
    }

    /**
     * Kicks off a background pre-conversion of the FLAC file to WAV.
     */
    fun prepareCache(recording: Recording, onComplete: (File?) -> Unit = {}) {
        val cacheFile = getCacheFile(recording)
        if (cacheFile.exists()) {
            onComplete(cacheFile)
            return
        }

        // A repeat request for the same source path cancels the pending conversion before starting
        // a new one.
        synchronized(activeTasks) {
            activeTasks[recording.filePath]?.cancel()
            activeTasks[recording.filePath] = scope.launch {
                try {
                    val inputFile = File(recording.filePath)
                    if (inputFile.exists()) {
                        // Pruning runs before the new file is written, so it never removes the file
                        // about to be produced, and up to 11 files can exist afterwards.
                        cleanupCache()
                        AudioConverter.decodeFlacToWav(inputFile, cacheFile)
                        withContext(Dispatchers.Main) {
                            onComplete(cacheFile)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onComplete(null)
                        }
                    }
                } catch (e: Exception) {
                    // A cancelled conversion was replaced by a newer one, which owns the cache file.
                    if (e is CancellationException) throw e
                    // Make sure no partial cache file is left behind.
                    cacheFile.delete()
                    withContext(Dispatchers.Main) {
                        onComplete(null)
                    }
                } finally {
                    synchronized(activeTasks) {
                        // Only this job's own entry goes; a newer request may have replaced it.
                        if (activeTasks[recording.filePath] === coroutineContext[Job]) {
                            activeTasks.remove(recording.filePath)
                        }
                    }
                }
            }
        }
    }

    private fun getCacheFile(recording: Recording): File {
        // Unique filename based on recording path hash
        val id = recording.filePath.hashCode().toString()
        return File(cacheDir, "cache_$id.wav")
    }

    private fun cleanupCache() {
        val files = cacheDir.listFiles() ?: return
        // Leftover .pcm and .download files go first so they don't count toward the 10-file limit.
        files.filter {
            it.extension == "pcm" || 
            it.name.endsWith(".download")
        }.forEach { it.delete() }

        val currentFiles = cacheDir.listFiles() ?: return
        // Oldest by modification time go first: with 13 files, the 3 oldest are deleted.
        if (currentFiles.size > 10) {
            currentFiles.sortBy { it.lastModified() }
            currentFiles.take(currentFiles.size - 10).forEach { it.delete() }
        }
    }
}
