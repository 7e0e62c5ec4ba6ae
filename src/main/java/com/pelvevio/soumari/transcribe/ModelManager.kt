/*
 * Contract for finding, fetching and removing model files, with status flows.
 */
package com.pelvevio.soumari.transcribe

import kotlinx.coroutines.flow.StateFlow
import java.io.File

interface ModelManager {
    val tinyModelStatus: StateFlow<ModelStatus>
    val baseModelStatus: StateFlow<ModelStatus>
    val vocabFiStatus: StateFlow<ModelStatus>

    fun getModelFile(model: WhisperModel): File?
    fun downloadModel(model: WhisperModel)
    /**
     * The empty default lets implementations skip cancellation support.
     */
    fun cancelDownload(model: WhisperModel) {}
    fun deleteModel(model: WhisperModel)
}
