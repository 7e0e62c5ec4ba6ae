/*
 * Holds an immutable snapshot of recording status, level, waveform and spectrogram data, and
 * overrides equality and hashing so that array fields compare by content instead of by reference.
 */
package com.pelvevio.soumari.ui

data class RecordingState(
    val isRecording: Boolean = false,
    val isPaused: Boolean = false,
    val durationMs: Long = 0,
    val amplitude: Float = 0f,
    val waveformSamples: FloatArray = FloatArray(0),
    val spectrogramFrames: List<FloatArray> = emptyList(),
    val remainingTimeText: String = ""
) {
    /**
     * Compares each array element by element, and each spectrogram frame in order. The size check
     * runs first, so indexing into the other frame list never goes out of range.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecordingState) return false
        return isRecording == other.isRecording &&
                isPaused == other.isPaused &&
                durationMs == other.durationMs &&
                amplitude == other.amplitude &&
                waveformSamples.contentEquals(other.waveformSamples) &&
                spectrogramFrames.size == other.spectrogramFrames.size &&
                spectrogramFrames.indices.all { spectrogramFrames[it].contentEquals(other.spectrogramFrames[it]) } &&
                remainingTimeText == other.remainingTimeText
    }

    /**
     * Combines the fields in the same order as equals, using the multiply-by-31 scheme, so states
     * that equals treats as equal get the same hash.
     */
    override fun hashCode(): Int {
        var result = isRecording.hashCode()
        result = 31 * result + isPaused.hashCode()
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + amplitude.hashCode()
        result = 31 * result + waveformSamples.contentHashCode()
        // Hash frame contents so states equal by content hash alike
        result = 31 * result + spectrogramFrames.fold(1) { acc, frame -> 31 * acc + frame.contentHashCode() }
        result = 31 * result + remainingTimeText.hashCode()
        return result
    }
}
