package com.pelvevio.soumari.transcribe

import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.pelvevio.soumari.recorder.PcmConverter
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource

/** Makes the active network a validated Wi-Fi network (unmetered), as the downloads require. */
fun connectWifi(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
    )
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

fun sha256Hex(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/**
 * Test-only: makes a file the test wrote count as the expected download by putting its digest into
 * the model enum (the app's own check then passes for it). Returns the old digest for restoring.
 */
fun setExpectedSha256(model: Enum<*>, sha256: String): String {
    val field = model.javaClass.getDeclaredField("sha256").apply { isAccessible = true }
    return (field.get(model) as String).also { field.set(model, sha256) }
}

fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        // Work done on the main looper (WorkManager callbacks) runs while waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits until a file stops growing, i.e. a cancelled transfer has really stopped writing. */
fun waitUntilStable(file: File) {
    var last = -1L
    while (file.length() != last) {
        last = file.length()
        Thread.sleep(300)
    }
}

/** A vocabulary file as the app downloads it: mel filters ("tlft", 80 x 201), then the token table. */
fun writeVocabFile(file: File, words: List<String>, filters: Array<FloatArray> = Array(80) { FloatArray(201) }) {
    val table = words.map { it.toByteArray() }
    val size = 12 + 80 * 201 * 4 + 4 + table.sumOf { 4 + it.size }
    val buffer = ByteBuffer.allocate(maxOf(size, 100_000)).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("tlft".toByteArray()).putInt(80).putInt(201)
    filters.forEach { row -> row.forEach { buffer.putFloat(it) } }
    buffer.putInt(words.size)
    table.forEach { buffer.putInt(it.size).put(it) }
    file.parentFile?.mkdirs()
    file.writeBytes(buffer.array())
}

/** A model file for the TensorFlow Lite stand-in: its text header, a NUL, then zeros up to [size]. */
fun writeModelFile(file: File, header: String, size: Long = 0) {
    file.parentFile?.mkdirs()
    RandomAccessFile(file, "rw").use {
        it.setLength(0)
        it.write(header.trimIndent().toByteArray())
        it.write(0)
        if (size > it.length()) it.setLength(size)
    }
}

/**
 * Lets [file] play as a FLAC recording of [seconds] of a 440 Hz tone: the extractor shadow hands out
 * its 16 kHz mono PCM, which the codec shadow passes through as the decoded audio.
 */
fun addRecordingAudio(file: File, seconds: Int) {
    file.parentFile?.mkdirs()
    file.writeBytes(ByteArray(1024))
    val pcm = ByteBuffer.allocate(seconds * 16_000 * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until seconds * 16_000) pcm.putShort((sin(2 * PI * 440 * i / 16_000) * 8000).toInt().toShort())
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(file.absolutePath), MediaFormat.createAudioFormat("audio/flac", 16_000, 1), pcm.array()
    )
    // Larger buffers than the shadow's default keep a long recording quick to pass through.
    ShadowMediaCodec.addDecoder("audio/flac", ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
}

/** A 16-bit microphone of a 440 Hz tone at [amplitude] (0: silence), delivering its samples in real time at [rate]. */
fun useToneMicrophone(rate: Int, amplitude: Float) {
    var n = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInBytes / 2) {
                PcmConverter.encode16Bit(amplitude * sin(2 * PI * 440 * n++ / rate).toFloat(), audioData, offsetInBytes + i * 2)
            }
            Thread.sleep(sizeInBytes / 2 * 1000L / rate)
            return sizeInBytes / 2 * 2
        }
    })
}
