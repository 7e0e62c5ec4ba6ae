/*
 * Trims an audio file into a FLAC file by passing its first audio track through an extractor, a
 * decoder and a FLAC encoder in one polling loop, and it finds where sound starts and stops near
 * the ends of a file. trimFlac keeps the three stages in step. On each pass it feeds one
 * compressed sample to the decoder, moves at most one decoded buffer into the encoder, and drains
 * every ready encoded buffer to the output file. detectSilenceBoundaries uses AudioConverter to
 * decode the first and last ten seconds at 16 kHz mono, then scans them in 10 ms windows against a
 * peak threshold.
 */
package com.pelvevio.soumari.transcribe

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.io.FileOutputStream

object AudioTrimmer {

    private const val TAG = "AudioTrimmer"
    private const val FLAC_MIME = "audio/flac"

    /**
     * Returns true only once the encoder has emitted its end-of-stream buffer and the output has
     * been flushed. Any exception, or a source with no audio track or no MIME type, returns false
     * and leaves whatever was already written in destFile. Times are in milliseconds, and an
     * endTimeMs of zero or less reads to the end of the source. onProgress runs on the calling
     * thread.
     */
    fun trimFlac(
        sourceFile: File,
        destFile: File,
        startTimeMs: Long,
        endTimeMs: Long,
        onProgress: (Float) -> Unit = {}
    ): Boolean {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        // Closed in finally as well, so a codec failure doesn't leak the file handle.
        var openedOutput: FileOutputStream? = null

        try {
            extractor.setDataSource(sourceFile.absolutePath)
            // Picks the first track whose MIME type begins with audio/. Returning here still runs
            // the finally block, which releases the extractor.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return false
            extractor.selectTrack(trackIndex)

            val inputFormat = extractor.getTrackFormat(trackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME) ?: return false
            val sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            // Set up decoder
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            // Set up FLAC encoder
            val encoderFormat = MediaFormat.createAudioFormat(FLAC_MIME, sampleRate, channelCount)
            // PCM encoding
            if (inputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                encoderFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, inputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING))
            }
            encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, if (channelCount == 2) 128000 else 64000)

            encoder = MediaCodec.createEncoderByType(FLAC_MIME)
            encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            val outputStream = FileOutputStream(destFile)
            openedOutput = outputStream
            var firstOutput = true

            // Seek to start time
            extractor.seekTo(startTimeMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            val bufferInfo = MediaCodec.BufferInfo()
            // A decoded buffer that the encoder had no free input for stays with the decoder, its
            // info copied, and is fed again on the next pass.
            var pendingOutIndex = -1
            val pendingInfo = MediaCodec.BufferInfo()
            var extractorDone = false
            var decoderDone = false
            var encoderDone = false
            // This is zero or negative when endTimeMs is not after startTimeMs, as with the
            // open-ended 0, and progress is then never reported.
            val totalDuration = endTimeMs - startTimeMs

            // Each dequeue waits at most 10000 µs, so a stalled stage slows the loop without
            // blocking it. The loop ends only when the encoder reports end of stream.
            while (!encoderDone) {
                // Feed input to decoder
                if (!extractorDone) {
                    val inIndex = decoder.dequeueInputBuffer(10000)
                    if (inIndex >= 0) {
                        val buffer = decoder.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buffer, 0)
                        val pts = extractor.sampleTime
                        // The && binds tighter than the ||. With endTimeMs 3000, a sample at
                        // 3000100 µs ends the input, and a size below zero means the extractor has
                        // run out of samples. In either case an empty buffer flagged end-of-stream
                        // is queued so the decoder drains.
                        if (size < 0 || endTimeMs > 0 && pts > endTimeMs * 1000L) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            extractorDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, pts, 0)
                            extractor.advance()
                        }
                    }
                }

                // Get decoded output → feed to encoder
                if (!decoderDone) {
                    if (pendingOutIndex >= 0) {
                        // Restores the held buffer's info, because the encoder drain in the
                        // previous pass overwrote bufferInfo.
                        bufferInfo.set(pendingInfo.offset, pendingInfo.size, pendingInfo.presentationTimeUs, pendingInfo.flags)
                    }
                    val outIndex = if (pendingOutIndex >= 0) pendingOutIndex else decoder.dequeueOutputBuffer(bufferInfo, 10000)
                    // Cleared here, and set again below only if the encoder still has no free
                    // input.
                    pendingOutIndex = -1
                    if (outIndex >= 0) {
                        val buffer = decoder.getOutputBuffer(outIndex)
                        val pts = bufferInfo.presentationTimeUs

                        // Seeking to the closest sync point can land before the start, so earlier
                        // decoded audio is dropped. With startTimeMs 1000, a buffer at 980000 µs
                        // is released without being encoded, and one at 1020000 µs is queued at
                        // 20000 µs.
                        if (pts >= startTimeMs * 1000L) {
                            val encIndex = encoder.dequeueInputBuffer(10000)
                            if (encIndex >= 0) {
                                val encBuffer = encoder.getInputBuffer(encIndex)!!
                                encBuffer.clear()
                                // Limits the decoder buffer to its valid bytes so that put copies
                                // exactly bufferInfo.size bytes.
                                buffer!!.position(bufferInfo.offset)
                                buffer.limit(bufferInfo.offset + bufferInfo.size)
                                encBuffer.put(buffer)
                                // Only the end-of-stream flag is passed on; other decoder flags
                                // are dropped.
                                val flags = if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                                encoder.queueInputBuffer(encIndex, 0, bufferInfo.size, pts - startTimeMs * 1000L, flags)
                            } else {
                                pendingOutIndex = outIndex
                            }
                        } else if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            // The end-of-stream buffer can carry a time before the start (the empty
                            // end-of-stream input is queued at 0); the encoder still needs the flag.
                            val encIndex = encoder.dequeueInputBuffer(10000)
                            if (encIndex >= 0) {
                                encoder.queueInputBuffer(encIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            } else {
                                pendingOutIndex = outIndex
                            }
                        }
                        // A held buffer is not released, because releasing it would hand the index
                        // back to the decoder while the buffer is still waiting for the encoder.
                        if (pendingOutIndex >= 0) {
                            pendingInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags)
                        } else {
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                // Decoding stops once its end-of-stream buffer has been handed on,
                                // and after that only the encoder is drained.
                                decoderDone = true
                            }
                            decoder.releaseOutputBuffer(outIndex, false)
                        }
                    }
                }

                // Get encoded output → write to file
                var encOutIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000)
                // Any negative index, including the format-change and try-again codes, ends the
                // drain for this pass. After the first wait, later dequeues use a zero timeout so
                // the loop goes back to feeding input.
                while (encOutIndex >= 0) {
                    val buffer = encoder.getOutputBuffer(encOutIndex)!!
                    val chunk = ByteArray(bufferInfo.size)
                    buffer.position(bufferInfo.offset)
                    buffer.limit(bufferInfo.offset + bufferInfo.size)
                    buffer.get(chunk)

                    // The marker is prepended once, before the first chunk, unless that chunk
                    // already begins with it.
                    if (firstOutput && !startsWithFlacMarker(chunk)) {
                        // Write fLaC magic bytes for first output
                        outputStream.write(byteArrayOf(0x66, 0x4C, 0x61, 0x43)) // "fLaC"
                    }
                    firstOutput = false
                    outputStream.write(chunk)

                    if (totalDuration > 0) {
                        // presentationTimeUs is relative to the start, so with a 2000 ms span an
                        // encoded buffer at 500000 µs reports 0.25.
                        onProgress(bufferInfo.presentationTimeUs / 1000f / totalDuration)
                    }

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        encoderDone = true
                    }
                    encoder.releaseOutputBuffer(encOutIndex, false)
                    encOutIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)
                }
            }

            outputStream.flush()
            // Closed here on success, and the finally block closes it again through openedOutput.
            outputStream.close()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error trimming FLAC", e)
            return false
        } finally {
            // Each codec is released even when stopping it throws, as it does in an error state.
            try {
                decoder?.stop()
            } catch (e: Exception) {
            }
            decoder?.release()
            try {
                encoder?.stop()
            } catch (e: Exception) {
            }
            encoder?.release()
            extractor.release()
            openedOutput?.close()
        }
    }

    /**
     * Returns (startMs, endMs). startMs is the offset of the first 10 ms window in the first ten
     * seconds whose peak absolute sample exceeds threshold. endMs is totalDurationMs minus the
     * distance from the end of the tail back to the last loud window. If no window is loud, the
     * result stays (0, totalDurationMs).
     */
    fun detectSilenceBoundaries(
        sourceFile: File,
        totalDurationMs: Long,
        threshold: Float = 0.005f
    ): Pair<Long, Long> {
        val samplesStart = AudioConverter.decodeFlacTo16kHzMono(sourceFile, 0, 10000L)
        // The tail starts ten seconds before the end, clamped to 0, so in a file shorter than that
        // both scans cover the same audio.
        val samplesEnd = AudioConverter.decodeFlacTo16kHzMono(
            sourceFile,
            java.lang.Math.max(0L, totalDurationMs - 10000L),
            10000L
        )

        val sampleRate = 16000
        // This gives 160 samples per window at 16000 Hz.
        val windowSize = sampleRate / 100 // 10ms windows

        // Find silence at start
        var startMs = 0L
        for (i in 0 until samplesStart.size step windowSize) {
            val window = samplesStart.slice(i until Math.min(i + windowSize, samplesStart.size))
            // Each slice holds at least one sample because i is below size, so maxOf always has
            // something to compare.
            val peak = window.maxOf { Math.abs(it) }
            if (peak > threshold) {
                // Converts a sample index to milliseconds as i / 16.0, so a loud window at index
                // 4800 gives 300 ms.
                startMs = (i / (sampleRate / 1000.0)).toLong()
                break
            }
        }

        // Find silence at end
        var endMs = totalDurationMs
        for (i in samplesEnd.size - 1 downTo 0 step windowSize) {
            // The slice is the window ending just before i. When i is 0 the slice is empty, which
            // is why maxOfOrNull falls back to 0f.
            val window = samplesEnd.slice(Math.max(0, i - windowSize) until i)
            val peak = window.maxOfOrNull { Math.abs(it) } ?: 0f
            if (peak > threshold) {
                // With 160000 tail samples, i steps 159999, 159839, 159679, 159519. A loud window
                // found at 159519 puts endMs 481 / 16 = 30 ms (truncated) before totalDurationMs.
                endMs = totalDurationMs - ((samplesEnd.size - i) / (sampleRate / 1000.0)).toLong()
                break
            }
        }

        return Pair(startMs, endMs)
    }

    /**
     * True when data begins with the same four bytes that trimFlac writes as its marker. Arrays
     * shorter than four bytes give false.
     */
    private fun startsWithFlacMarker(data: ByteArray): Boolean {
        return data.size >= 4 &&
                data[0] == 0x66.toByte() &&
                data[1] == 0x4C.toByte() &&
                data[2] == 0x61.toByte() &&
                data[3] == 0x43.toByte()
    }
}
