/*
 * Turns FLAC recordings into PCM WAV files and cuts time windows out of WAV or FLAC files as 16
 * kHz mono floats. Every FLAC path goes through decodeFlac, which drives one extractor and one
 * decoder and hands each decoded buffer to a callback; the callback's return value decides whether
 * decoding goes on. WAV reads go through readWavInfo, which finds the format and data chunks
 * before any sample is read. Both windowed readers average the channels per frame through
 * readSample and then pass the result to resample. The object keeps no state between calls beyond
 * its constants, so calls do not depend on one another.
 */
package com.pelvevio.soumari.transcribe

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import com.pelvevio.soumari.recorder.PcmConverter
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes recordings with the platform's MediaExtractor and MediaCodec, as AudioTrimmer does.
 * WAV files written here are PCM with a 44-byte header, 16-bit, or 24-bit for 24-bit and float
 * decoder output.
 */
object AudioConverter {

    private const val TAG = "AudioConverter"
    /**
     * Timeout for each dequeue call, in microseconds (10 ms). Each pass of the decode loop waits
     * at most this long for an input buffer and again for an output buffer.
     */
    private const val TIMEOUT_US = 10000L
    /**
     * Output rate of both 16 kHz readers. resample returns its input untouched when the source
     * already runs at this rate.
     */
    private const val TARGET_RATE = 16000
    /**
     * Canonical header size: 12 bytes of RIFF header, 24 bytes for a 16-byte fmt chunk, and 8
     * bytes for the data chunk header.
     */
    private const val WAV_HEADER_SIZE = 44

    /**
     * Writes the whole FLAC file as a PCM WAV at the source's sample rate and channel count.
     */
    fun decodeFlacToWav(src: File, dst: File) {
        dst.parentFile?.mkdirs()
        RandomAccessFile(dst, "rw").use { out ->
            out.setLength(0)
            // Zero placeholder that reserves the header bytes, so PCM starts at offset 44. The
            // real header needs the data size, which is known only after decoding.
            out.write(ByteArray(WAV_HEADER_SIZE))
            var rate = 0
            var channels = 0
            // If the decoder delivers no buffers, the header is written with rate 0, channels 0,
            // 16 bits and an empty data chunk.
            var bits = 16
            var dataBytes = 0L
            // Start 0 means no seek. The callback always returns true, so decoding runs until the
            // end of the stream.
            decodeFlac(src, 0L) { pcm, sampleRate, channelCount, encoding, _ ->
                rate = sampleRate
                channels = channelCount
                val bytes = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    // Float output keeps its resolution as 24-bit samples.
                    bits = 24
                    val floats = pcm.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                    val converted = ByteArray(floats.remaining() * 3)
                    for (i in 0 until floats.remaining()) {
                        // Scales by 2^23. For example, 0.5f becomes 4194304 and is written as
                        // three bytes at i * 3.
                        PcmConverter.encode24Bit(floats.get(i) * 8388608f, converted, i * 3)
                    }
                    converted
                } else {
                    // Set again on every buffer, so the header takes the encoding of the last
                    // buffer.
                    bits = if (encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED) 24 else 16
                    // Integer PCM is copied byte for byte; only float output is converted.
                    ByteArray(pcm.remaining()).also { pcm.get(it) }
                }
                out.write(bytes)
                dataBytes += bytes.size
                true
            }
            // Goes back to the placeholder and overwrites it now that rate, channels, bits and
            // dataBytes are final.
            out.seek(0)
            out.write(wavHeader(rate, channels, bits, dataBytes))
        }
    }

    /**
     * Reads durationMs of a WAV file from startMs as 16 kHz mono in [-1, 1]; empty past the end.
     */
    fun decodeWavTo16kHzMono(wav: File, startMs: Long, durationMs: Long): FloatArray {
        RandomAccessFile(wav, "r").use { input ->
            val info = readWavInfo(input) ?: return FloatArray(0)
            // Bytes per interleaved frame. For example, stereo 16-bit gives 2 * 16 / 8 = 4.
            val frameBytes = info.channels * info.bits / 8
            val totalFrames = info.dataSize / frameBytes
            // Millisecond start converted to a frame index. For example, 1500 ms at 44100 Hz gives
            // 66150.
            val startFrame = startMs * info.rate / 1000
            if (startFrame >= totalFrames) return FloatArray(0)
            // Clips the request to the frames that remain. For example, 1000 ms at 44100 Hz asks
            // for 44100 frames but gets fewer near the end of the file.
            val frames = minOf(durationMs * info.rate / 1000, totalFrames - startFrame).toInt()
            val bytes = ByteArray(frames * frameBytes)
            // Seeks straight to the first requested frame inside the data chunk, so earlier audio
            // is never read.
            input.seek(info.dataOffset + startFrame * frameBytes)
            input.readFully(bytes)
            val mono = FloatArray(frames)
            for (f in 0 until frames) {
                var sum = 0f
                for (ch in 0 until info.channels) {
                    // Byte offset of channel ch in frame f. For example, stereo 16-bit, f = 3, ch
                    // = 1 gives (6 + 1) * 2 = 14.
                    sum += readSample(bytes, (f * info.channels + ch) * info.bits / 8, info.bits)
                }
                // Downmixes by averaging the channels, so a full-scale signal on every channel
                // stays full scale.
                mono[f] = sum / info.channels
            }
            return resample(mono, info.rate)
        }
    }

    /**
     * Decodes durationMsLimit of a FLAC file from startTimeMs as 16 kHz mono in [-1, 1]; empty past
     * the end.
     */
    fun decodeFlacTo16kHzMono(flacFile: File, startTimeMs: Long, durationMsLimit: Long): FloatArray {
        var mono = FloatArray(0)
        var count = 0
        var rate = 0
        // The first decoded frame's position comes from its timestamp, the rest are counted.
        var framePos = -1L
        try {
            // decodeFlac seeks to the sync point at or before this time, so the first buffers can
            // start before startTimeMs. Frames before startFrame are skipped below.
            decodeFlac(flacFile, startTimeMs * 1000L) { pcm, sampleRate, channels, encoding, ptsUs ->
                rate = sampleRate
                // Anchors the count on the first buffer's timestamp. For example, 1_000_000 µs at
                // 48000 Hz gives frame 48000.
                if (framePos < 0) framePos = ptsUs * sampleRate / 1_000_000L
                val startFrame = startTimeMs * sampleRate / 1000
                // End of the window, exclusive. For example, start 2000 ms and limit 500 ms at
                // 48000 Hz gives frames 96000 until 120000.
                val endFrame = startFrame + durationMsLimit * sampleRate / 1000
                // Allocated once, on the first buffer, to cover the whole window (24000 frames in
                // the example above). A negative length becomes 0.
                if (mono.isEmpty()) mono = FloatArray((endFrame - startFrame).toInt().coerceAtLeast(0))
                val bits = bitsOf(encoding)
                val bytes = ByteArray(pcm.remaining()).also { pcm.get(it) }
                // Frames in this buffer; float samples count as 4 bytes, as bitsOf reports 32 for
                // them.
                val frames = bytes.size / (channels * bits / 8)
                for (f in 0 until frames) {
                    val pos = framePos + f
                    // Frames outside [startFrame, endFrame) are dropped, which covers both the
                    // seek overshoot and the tail of the last buffer.
                    if (pos < startFrame || pos >= endFrame) continue
                    var sum = 0f
                    for (ch in 0 until channels) {
                        sum += readSample(bytes, (f * channels + ch) * bits / 8, bits)
                    }
                    mono[(pos - startFrame).toInt()] = sum / channels
                    // Highest filled index plus one, so the copy below drops the part of the
                    // window that the file never reached.
                    count = maxOf(count, (pos - startFrame).toInt() + 1)
                }
                framePos += frames
                // Returning false stops decodeFlac as soon as the window has been passed, instead
                // of decoding to the end of the file.
                framePos < endFrame
            }
        } catch (e: Exception) {
            // An unreadable file reads as silence, as the waveform and auto-trim callers expect.
            Log.e(TAG, "Error decoding ${flacFile.name}", e)
            return FloatArray(0)
        }
        // No frame landed in the window, for example because the start lies past the end of the
        // file.
        if (count == 0) return FloatArray(0)
        // Trims the buffer to count before resampling. Skipped slots below count stay 0.
        return resample(mono.copyOf(count), rate)
    }

    /**
     * Feeds the decoded PCM of the first audio track to onPcm until the stream ends or onPcm
     * returns false.
     */
    private fun decodeFlac(
        file: File,
        startUs: Long,
        onPcm: (pcm: ByteBuffer, sampleRate: Int, channels: Int, encoding: Int, ptsUs: Long) -> Boolean
    ) {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            // Chooses the first track whose MIME type starts with "audio/". If there is none, the
            // exception still passes through the finally block, which releases the extractor.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("No audio track in ${file.name}")
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)!!
            // Seeks only for a positive start. SEEK_TO_PREVIOUS_SYNC lands at or before startUs,
            // never after it.
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            decoder = MediaCodec.createDecoderByType(mime)
            // No surface, no crypto and flags 0 configure a plain decoder whose output goes to
            // ByteBuffers.
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            val bufferInfo = MediaCodec.BufferInfo()
            var extractorDone = false
            // Each pass feeds at most one input buffer and drains at most one output buffer. The
            // loop ends only on an end-of-stream output or when onPcm returns false.
            while (true) {
                if (!extractorDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = decoder.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buffer, 0)
                        // A negative size means the extractor has run out of samples. An empty
                        // buffer with the end-of-stream flag makes the decoder flush its remaining
                        // output.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            extractorDone = true
                        } else {
                            // The extractor's sample time goes in as the presentation time and
                            // comes back on output as presentationTimeUs.
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                // Negative indices, such as try-again or a format change, are skipped. The format
                // is read for each buffer, so a change still applies to the next one.
                if (outIndex >= 0) {
                    val outputFormat = decoder.outputFormat
                    val buffer = decoder.getOutputBuffer(outIndex)!!
                    buffer.position(bufferInfo.offset)
                    // Restricts the buffer to the valid bytes. The slice then gives onPcm a buffer
                    // that starts at 0 and holds only those bytes.
                    buffer.limit(bufferInfo.offset + bufferInfo.size)
                    // Empty buffers, such as a bare end-of-stream buffer, skip the callback and
                    // count as continue.
                    val goOn = bufferInfo.size == 0 || onPcm(
                        buffer.slice(),
                        intOf(outputFormat, inputFormat, MediaFormat.KEY_SAMPLE_RATE, 44100),
                        intOf(outputFormat, inputFormat, MediaFormat.KEY_CHANNEL_COUNT, 1),
                        intOf(outputFormat, inputFormat, MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT),
                        bufferInfo.presentationTimeUs
                    )
                    val end = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // The buffer goes back to the codec before any break, so stop and release do
                    // not find it still held.
                    decoder.releaseOutputBuffer(outIndex, false)
                    if (end || !goOn) break
                }
            }
        } finally {
            // Errors from stop or release are swallowed so that extractor.release() below still
            // runs. decoder is still null if setup failed before it was created.
            try {
                decoder?.stop()
                decoder?.release()
            } catch (e: Exception) {
            }
            extractor.release()
        }
    }

    /**
     * Prefers the decoder's output format, then the track format, then the default. For example, a
     * missing KEY_PCM_ENCODING in both gives 16-bit.
     */
    private fun intOf(output: MediaFormat, input: MediaFormat, key: String, default: Int): Int = when {
        output.containsKey(key) -> output.getInteger(key)
        input.containsKey(key) -> input.getInteger(key)
        else -> default
    }

    /**
     * Bits per sample for an encoding; any encoding not listed counts as 16-bit.
     */
    private fun bitsOf(encoding: Int) = when (encoding) {
        AudioFormat.ENCODING_PCM_FLOAT -> 32
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
        else -> 16
    }

    /**
     * One little-endian sample in [-1, 1]; 32 bits here are float, as the decoders give them.
     */
    private fun readSample(bytes: ByteArray, offset: Int, bits: Int): Float = when (bits) {
        // Builds the IEEE bits in little-endian order. The top byte needs no mask, because shl 24
        // shifts its sign-extension bits out.
        32 -> Float.fromBits(
            (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 16) or (bytes[offset + 3].toInt() shl 24)
        )
        // Divides by 2^23 for 24-bit and by 2^15 for 16-bit, which maps the most negative sample
        // to exactly -1.
        24 -> PcmConverter.decode24Bit(bytes, offset) / 8388608f
        else -> PcmConverter.decode16Bit(bytes, offset) / 32768f
    }

    /**
     * Linear interpolation from the source rate to 16 kHz.
     */
    private fun resample(samples: FloatArray, rate: Int): FloatArray {
        if (rate == TARGET_RATE || samples.isEmpty()) return samples
        // Output length scales with the rate. For example, 48000 samples at 48000 Hz give 16000.
        val outCount = (samples.size.toLong() * TARGET_RATE / rate).toInt()
        val out = FloatArray(outCount)
        // Source samples per output sample. For example, 48000 gives 3.0 and 44100 gives 2.75625.
        val step = rate.toDouble() / TARGET_RATE
        for (i in 0 until outCount) {
            val pos = i * step
            val index = pos.toInt()
            val frac = (pos - index).toFloat()
            // The last source sample has no right-hand neighbour, so it is paired with itself.
            val next = if (index + 1 < samples.size) samples[index + 1] else samples[index]
            // For example, pos 2.75 gives 0.25 * samples[2] + 0.75 * samples[3].
            out[i] = samples[index] + (next - samples[index]) * frac
        }
        return out
    }

    /**
     * dataOffset is the file offset of the first PCM byte, and dataSize is the number of PCM
     * bytes.
     */
    internal class WavInfo(val rate: Int, val channels: Int, val bits: Int, val dataOffset: Long, val dataSize: Long)

    /**
     * Walks the RIFF chunks for "fmt " and "data"; null for a file that is no PCM WAV.
     */
    internal fun readWavInfo(input: RandomAccessFile): WavInfo? {
        val header = ByteArray(12)
        input.seek(0)
        /**
         * The 12-byte RIFF header must read "RIFF", then a size, then "WAVE"; anything shorter or
         * different gives null.
         */
        if (input.read(header) < 12 || String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE") return null
        var rate = 0
        var channels = 0
        var bits = 0
        var pos = 12L
        val chunk = ByteArray(8)
        /**
         * Continues while a whole 8-byte chunk header still fits in the file.
         */
        while (pos + 8 <= input.length()) {
            input.seek(pos)
            input.readFully(chunk)
            val id = String(chunk, 0, 4)
            // Reads the chunk size as an unsigned 32-bit number.
            val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            if (id == "fmt ") {
                val fmt = ByteArray(16)
                // Reads only the first 16 bytes of fmt. The format tag is not checked. Longer fmt
                // chunks are still skipped correctly, because pos advances by the declared size.
                input.readFully(fmt)
                val b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                channels = b.getShort(2).toInt()
                rate = b.getInt(4)
                bits = b.getShort(14).toInt()
            } else if (id == "data") {
                // A data chunk before any fmt chunk leaves channels at 0, so the file is rejected.
                if (channels == 0) return null
                // Clamps the size to the bytes actually present. For example, a declared 1000 with
                // only 600 bytes left gives 600.
                return WavInfo(rate, channels, bits, pos + 8, minOf(size, input.length() - pos - 8))
            }
            // Chunks are padded to an even length. For example, a 17-byte chunk moves pos on by 8
            // + 17 + 1 = 26.
            pos += 8 + size + (size and 1)
        }
        return null
    }

    private fun wavHeader(rate: Int, channels: Int, bits: Int, dataBytes: Long): ByteArray {
        // For example, stereo 24-bit gives blockAlign 6, and at 48000 Hz a byte rate of 288000.
        val blockAlign = channels * bits / 8
        return ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data.
            putInt((36 + dataBytes).toInt())
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16)
            // Format tag 1 marks integer PCM, including the 24-bit data written from float output.
            putShort(1)
            putShort(channels.toShort())
            putInt(rate)
            putInt(rate * blockAlign)
            putShort(blockAlign.toShort())
            putShort(bits.toShort())
            put("data".toByteArray())
            putInt(dataBytes.toInt())
        }.array()
    }
}
