/*
 * Checks the audio path end to end. It covers the PCM converters and the frame processor, the
 * recorder writing a file from a tone microphone, AudioConverter decoding to WAV and to 16 kHz
 * mono, and the player sending samples to AudioTrack. Because the shadow codec passes data
 * through, a recorded file is the 4-byte "fLaC" marker followed by raw 16-bit little-endian PCM,
 * which the tests compare sample by sample. The player tests capture everything written to
 * AudioTrack into speaker through listener, which tearDown unregisters so it does not reach other
 * tests.
 */
package com.pelvevio.soumari.recorder

import android.app.Application
import android.media.AudioTrack
import android.media.MediaFormat
import android.os.Looper
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.transcribe.AudioConverter
import com.pelvevio.soumari.transcribe.useToneMicrophone
import com.pelvevio.soumari.transcribe.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The microphone is a 440 Hz tone that arrives in real time, as a device delivers it; the codecs
 * are Robolectric's pass-through MediaCodec, so the "FLAC" stream carries the PCM it was fed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioPipelineTest {
    /**
     * Used for the microphone, the recorder and the extractor format, so that byte counts convert
     * to time consistently.
     */
    private val rate = 48000
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, because the player's thread appends while the test thread later reads
     * it.
     */
    private val speaker = CopyOnWriteArrayList<Byte>()
    /**
     * Appends every byte written to any AudioTrack, once registered in the player test.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> speaker.addAll(data.toList()) }

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(listener)

    /**
     * An amplitude of 16384 is half of 16-bit full scale. The recorder is returned still running,
     * and the caller stops it.
     */
    private fun record(file: File, ms: Long): SoumariAudioRecorder {
        useToneMicrophone(rate, 16384f)
        val recorder = SoumariAudioRecorder().apply { sampleRate = rate; channels = 1; bitDepth = 16 }
        recorder.start(file)
        assertTrue(recorder.isRecording)
        // The microphone delivers samples in real time, so the recording length follows wall-clock
        // time.
        Thread.sleep(ms)
        return recorder
    }

    @Test
    fun pcmConverter24BitRoundTripAndClamp() {
        val bytes = ByteArray(3)
        // The values cover both 24-bit limits (-8388608 and 8388607), the values around zero, and
        // a value whose low 16 bits are zero.
        for (value in intArrayOf(-8388608, -65536, -1, 0, 1, 12345, 8388607)) {
            PcmConverter.encode24Bit(value.toFloat(), bytes, 0)
            assertEquals(value.toFloat(), PcmConverter.decode24Bit(bytes, 0))
        }
        // 1e9 is beyond the 24-bit range and clamps to 8388607.
        PcmConverter.encode24Bit(1e9f, bytes, 0)
        assertEquals(8388607f, PcmConverter.decode24Bit(bytes, 0))
        // The 16-bit encoder clamps the same way, down to -32768.
        PcmConverter.encode16Bit(-1e9f, bytes, 0)
        assertEquals(-32768f, PcmConverter.decode16Bit(bytes, 0))
    }

    @Test
    fun limiterHoldsTheCeilingAndTheBalance() {
        val dsp = RecordingDspProcessor(48000, 2)
        val frame = floatArrayOf(1.6f, -0.8f)
        // The frame peaks at 1.6 and comes out at 0.8, so both channels are scaled by 0.5. -0.8
        // becomes -0.4, keeping the 2:-1 ratio between channels.
        val peak = dsp.processFrame(frame, false, false, false, false, 1f, true, 0.8f, false, "System")
        assertEquals(0.8f, peak)
        assertArrayEquals(floatArrayOf(0.8f, -0.4f), frame, 1e-6f)
        val loud = floatArrayOf(0.5f, 0.5f)
        // With 2 in the sixth argument and the seventh argument false, 0.5 doubles to 1.0, and the
        // returned peak is not held at 0.8.
        assertEquals(1.0f, dsp.processFrame(loud, false, false, false, false, 2f, false, 0.8f, false, "System"))
    }

    @Test
    fun recorderWritesFlacWithLevelSpectrumAndPause() {
        val file = File(context.filesDir, "rec.flac")
        val recorder = record(file, 600)
        // The tone's peak is 16384, so the level reported must sit near it.
        assertTrue(recorder.maxAmplitude in 14000f..17000f)
        val bands = recorder.spectrumBands
        // Two reads return distinct arrays, so the caller's copy is not changed by later analysis.
        assertTrue(bands !== recorder.spectrumBands)
        val loudest = bands.indices.maxBy { bands[it] }
        // 64 log bands from 20 Hz to 20 kHz: 440 Hz lies in band 28.
        assertTrue("loudest band $loudest", loudest in 26..30)
        recorder.pause()
        Thread.sleep(600)
        assertTrue(recorder.isPaused)
        // While paused the level reads exactly zero.
        assertEquals(0f, recorder.maxAmplitude)
        recorder.resume()
        Thread.sleep(300)
        recorder.checkpoint()
        // The second stop must not throw.
        recorder.stop()
        recorder.stop()
        assertFalse(recorder.isRecording)

        val bytes = file.readBytes()
        assertEquals("fLaC", String(bytes, 0, 4))
        // 1.5 s went by, 0.6 s of it paused; reads come in blocks of up to 250 ms.
        val seconds = (bytes.size - 4) / 2.0 / rate
        assertTrue("recorded $seconds s", seconds in 0.7..1.3)
        // With no processing set, the samples are the microphone's.
        val pcm = bytes.copyOfRange(4, bytes.size)
        // The tolerance of about one unit allows for rounding the float sine to an integer sample.
        for (i in 0 until 1000) {
            assertEquals(16384f * sin(2 * PI * 440 * i / rate).toFloat(), PcmConverter.decode16Bit(pcm, i * 2), 1.01f)
        }
    }

    /** A recording as the device's extractor and decoder give it back: its PCM. */
    private fun recordedFile(): Pair<File, ByteArray> {
        val file = File(context.filesDir, "play.flac")
        // The recording runs for one second and is stopped right away.
        record(file, 1000).stop()
        val pcm = file.readBytes().let { it.copyOfRange(4, it.size) }
        // The shadow extractor does not parse the file, so the PCM is registered against its path
        // and handed out as the decoded track.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(file.absolutePath),
            MediaFormat.createAudioFormat("audio/flac", rate, 1),
            pcm
        )
        return file to pcm
    }

    /**
     * Reads the buffer as 16-bit samples and returns the largest absolute value.
     */
    private fun peakOf(bytes: ByteArray) = (0 until bytes.size / 2).maxOf { abs(PcmConverter.decode16Bit(bytes, it * 2)) }

    @Test
    fun converterDecodesToWavAnd16kMono() {
        val (file, pcm) = recordedFile()
        val wav = File(context.cacheDir, "out.wav")
        AudioConverter.decodeFlacToWav(file, wav)
        val wavBytes = wav.readBytes()
        assertEquals("RIFF", String(wavBytes, 0, 4))
        // The 44-byte WAV header is skipped, and the data after it must equal the recorded PCM
        // byte for byte.
        assertArrayEquals(pcm, wavBytes.copyOfRange(44, wavBytes.size))
        val mono = AudioConverter.decodeFlacTo16kHzMono(file, 200, 300)
        // 300 ms at 16 kHz is 4800 samples.
        assertEquals(4800, mono.size)
        // The tone is at half of full scale, so its normalised peak is about 0.5.
        assertTrue(mono.all { it in -1f..1f } && mono.maxOf { abs(it) } > 0.45f)
        assertEquals(4800, AudioConverter.decodeWavTo16kHzMono(wav, 200, 300).size)
        // A start far beyond the roughly one-second recording yields no samples.
        assertEquals(0, AudioConverter.decodeWavTo16kHzMono(wav, 60_000, 300).size)
    }

    @Test
    fun playerSendsSamplesSeeksAndNormalises() {
        val (file, pcm) = recordedFile()
        ShadowAudioTrack.addAudioDataListener(listener)
        val player = SoumariAudioPlayer(context, PlaybackCacheManager(context))
        val done = CountDownLatch(1)
        val prepared = CountDownLatch(1)
        player.setOnCompletionListener { done.countDown() }
        // Pausing as soon as the player is prepared lets the seek happen before any sample is
        // played.
        player.setOnPreparedListener {
            player.pause()
            prepared.countDown()
        }
        player.playFile(file, highPrecisionSeeking = false)
        assertTrue(prepared.await(10, TimeUnit.SECONDS))
        // pcm.size / 2 samples divided by 48 samples per ms gives the duration in ms.
        assertEquals(pcm.size * 1000L / 2 / rate, player.duration)
        player.seekTo(500)
        assertEquals(500L, player.currentPosition)
        player.resume()
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // From the seek on, the speaker gets the recording's own samples.
        val played = speaker.toByteArray()
        // 500 ms is 24,000 samples, or 48,000 bytes, which equals rate; playback therefore starts
        // at byte offset rate.
        assertArrayEquals(pcm.copyOfRange(rate, pcm.size), played)

        speaker.clear()
        val normalised = CountDownLatch(1)
        // The prepared listener is replaced so that the second play is not paused.
        player.setOnPreparedListener {}
        player.setOnCompletionListener { normalised.countDown() }
        player.playFile(file, normalizePlayback = true)
        assertTrue(normalised.await(10, TimeUnit.SECONDS))
        val peak = peakOf(speaker.toByteArray())
        // The recorded peak is about 16384, and normalised playback must raise it above 30000.
        assertTrue("peak $peak vs ${peakOf(pcm)}", peak > 30000f && peakOf(pcm) < 17000f)

        // The WAV cache for high-precision seeking answers on the main thread, also for a missing source.
        var answeredOnMain: Boolean? = null
        val missing = Recording(title = "gone", filePath = File(context.filesDir, "gone.flac").path, timestamp = 0L, durationMs = 0L, category = "")
        PlaybackCacheManager(context).prepareCache(missing) { answeredOnMain = Looper.myLooper() == Looper.getMainLooper() }
        // Called from the main thread, waitUntil idles the main looper, which lets the posted
        // callback run.
        waitUntil("cache answer") { answeredOnMain != null }
        assertEquals(true, answeredOnMain)
    }
}
