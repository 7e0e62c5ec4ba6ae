/*
 * Downloads the multilingual vocabulary through a local ModelHostServer. The model URL redirects
 * to cdnPath, which serves three seeded random megabytes. Each test builds its own
 * WhisperModelManager and reads its vocabFiStatus flow, the .download temp file and the final
 * file. Together the tests cover progress, cancel, and resuming with a Range request. They also
 * check that a file whose digest differs is refused, and that nothing is requested on a metered
 * network.
 */
package com.pelvevio.soumari.transcribe

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.pelvevio.soumari.modelhost.ModelHostServer
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

// Whisper model downloads from the stand-in model host (huggingface.co mapped to 127.0.0.1).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhisperModelDownloadTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ModelHostServer
    private lateinit var served: File
    private val model = WhisperModel.VOCAB_FI
    private val cdnPath = "/cdn/filters_vocab_multilingual.bin"

    @Before
    fun setUp() {
        connectWifi(context)
        // The fixed seed gives the same bytes every run, and 3 MB is enough chunks for a cancel to
        // land partway through.
        served = File(context.cacheDir, "served.bin").apply { writeBytes(Random(7).nextBytes(3_000_000)) }
        server = ModelHostServer()
        // The model URL answers with a relative redirect, as file hosts do.
        server.redirect("/example-user/whisper_tflite_models/resolve/main/filters_vocab_multilingual.bin", cdnPath)
        server.serve(cdnPath, served)
        server.routeHttpsHostsHere("huggingface.co")
    }

    @After
    fun tearDown() = server.close()

    private fun temp() = File(context.filesDir, "models/${model.modelName}.download")
    private fun dest() = File(context.filesDir, "models/${model.modelName}")

    @Test
    fun progressCancelAndResumeWithRange() {
        val manager = WhisperModelManager(context)
        // A 40 ms pause per chunk slows the transfer so that the cancel comes before the end of
        // the file.
        server.pauseMsPerChunk = 40
        manager.downloadModel(model)
        waitUntil("progress") { (manager.vocabFiStatus.value as? ModelStatus.Downloading)?.progress?.let { it > 0f } == true }

        manager.cancelDownload(model)
        assertEquals(ModelStatus.NotDownloaded, manager.vocabFiStatus.value)
        // Writing may go on briefly after the cancel, so the length is read only once it stops
        // changing.
        waitUntilStable(temp())
        val kept = temp().length()
        assertTrue("partial file kept: $kept", kept in 1 until served.length())
        // Still NotDownloaded after the writer stopped, so no late update replaced the cancelled
        // status.
        assertEquals(ModelStatus.NotDownloaded, manager.vocabFiStatus.value)

        // The expected digest now matches the served bytes, so the resumed file passes validation;
        // finally restores the old digest.
        val oldSha = setExpectedSha256(model, sha256Hex(served))
        try {
            server.pauseMsPerChunk = 0
            manager.downloadModel(model)
            waitUntil("ready") { manager.vocabFiStatus.value == ModelStatus.Ready }
            // Resuming sends a Range header starting at the kept length, and it goes to the
            // redirect target rather than the model URL.
            assertTrue(server.requests.toString(), "GET $cdnPath Range: bytes=$kept-" in server.requests)
            assertArrayEquals(served.readBytes(), dest().readBytes())
            assertEquals(dest(), manager.getModelFile(model))
            // The temp file no longer exists once the complete file is at its destination.
            assertFalse(temp().exists())

            manager.deleteModel(model)
            assertFalse(dest().exists())
            assertEquals(ModelStatus.NotDownloaded, manager.vocabFiStatus.value)
        } finally {
            setExpectedSha256(model, oldSha)
        }
    }

    @Test
    fun fileWithOtherDigestIsRefused() {
        val manager = WhisperModelManager(context)
        // No digest override here, so the random served bytes don't match the expected digest.
        manager.downloadModel(model)
        waitUntil("error") { manager.vocabFiStatus.value is ModelStatus.Error }

        assertEquals(ModelStatus.Error("Downloaded file failed validation."), manager.vocabFiStatus.value)
        // On a validation failure, neither the partial file nor a destination file remains.
        assertFalse(temp().exists())
        assertFalse(dest().exists())
        assertNull(manager.getModelFile(model))
    }

    @Test
    fun meteredNetworkIsRefused() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the Wi-Fi network from setUp with a connected, available mobile network.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        val manager = WhisperModelManager(context)
        manager.downloadModel(model)
        waitUntil("error") { manager.vocabFiStatus.value is ModelStatus.Error }
        assertEquals(ModelStatus.Error("Wi-Fi is required for model downloads."), manager.vocabFiStatus.value)
        // The refusal happens before any request reaches the server.
        assertTrue(server.requests.isEmpty())
    }
}
