/*
 * Drives GemmaModelManager against a local ModelHostServer that answers for two HTTPS hosts. It
 * checks status values, the partial .download file and the exact requests the server logged. The
 * single test runs in a fixed order: an immediate cancel, a slowed download cancelled midway, a
 * resumed download refused for its size, a fresh download that tries both sources, and a delete.
 * Each step reads state left by the one before, so the steps cannot be reordered freely.
 */
package com.pelvevio.soumari.ai

import android.app.Application
import com.pelvevio.soumari.modelhost.ModelHostServer
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.connectWifi
import com.pelvevio.soumari.transcribe.waitUntil
import com.pelvevio.soumari.transcribe.waitUntilStable
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Download, cancel and delete the Gemma model, served by the stand-in model host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GemmaModelDownloadTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A local server that serves registered files and logs each request as a string such as "GET
     * path Range: …". It can be slowed with pauseMsPerChunk and is closed after the test.
     */
    private val server = ModelHostServer()
    /**
     * The path at which the served file is expected on huggingface.co; the request log shows it
     * together with any Range header.
     */
    private val hfPath = "/litert-community/Gemma3-1B-IT/resolve/main/gemma3-1b-it-int4.task"

    @After
    fun tearDown() = server.close()

    @Test
    fun downloadCancelResumeRefuseAndDelete() {
        connectWifi(context)
        // models.example has no such file (404), so the download falls through to huggingface.co.
        val served = File(context.cacheDir, "gemma.task").apply { writeBytes(Random(3).nextBytes(2_000_000)) }
        // Random(3) gives the same 2,000,000 bytes on every run, and they are served only at
        // hfPath.
        server.serve(hfPath, served)
        server.routeHttpsHostsHere("models.example", "huggingface.co")
        // Where the manager keeps a partial download between attempts.
        val temp = File(context.filesDir, "ai_models/gemma3-1b-it-int4.task.download")
        val manager = GemmaModelManager(context)
        assertEquals(ModelStatus.NotDownloaded, manager.status.value)

        // A cancel right after the start stays: the cancelled thread publishes no status after it.
        manager.download()
        // Cancelled before any byte arrives; the wait that follows shows the download had still
        // reached the first source.
        manager.cancelDownload()
        waitUntil("first source asked") { server.requests.isNotEmpty() }
        assertEquals(ModelStatus.NotDownloaded, manager.status.value)

        // At 40 ms per chunk the transfer is slow enough to see progress above 0 before
        // cancelling.
        server.pauseMsPerChunk = 40
        manager.download()
        waitUntil("progress") { (manager.status.value as? ModelStatus.Downloading)?.progress?.let { it > 0f } == true }
        manager.cancelDownload()
        // Waits until the partial file stops changing, so kept holds its final length.
        waitUntilStable(temp)
        val kept = temp.length()
        // Between 1 byte and one byte short of the 2,000,000 served.
        assertTrue("partial file kept: $kept", kept in 1 until served.length())
        assertEquals(ModelStatus.NotDownloaded, manager.status.value)

        // The next download resumes with Range; the whole file is far below the model's size, so
        // it is refused and removed rather than resumed again.
        server.pauseMsPerChunk = 0
        manager.download()
        waitUntil("error") { manager.status.value is ModelStatus.Error }
        // The resume asks for the rest starting at the kept offset; with kept = 800,000, the
        // logged line would end in Range: bytes=800000-.
        assertTrue(server.requests.toString(), "GET $hfPath Range: bytes=$kept-" in server.requests)
        // The size reported is the whole file, the partial part plus the resumed rest.
        assertEquals(ModelStatus.Error("Downloaded model is too small (2000000 bytes)."), manager.status.value)
        assertFalse(temp.exists())
        assertNull(manager.getModelPath())

        // With the log cleared and no partial file left, the next download starts from scratch.
        server.requests.clear()
        manager.download()
        waitUntil("error") { manager.status.value is ModelStatus.Error && server.requests.size == 2 }
        // Neither request carries a Range header, and models.example, asked at the bare file name,
        // comes before huggingface.co.
        assertEquals(listOf("GET /gemma3-1b-it-int4.task", "GET $hfPath"), server.requests)

        // Any file at the final model path, whatever its content, is removed by delete, which also
        // resets the status.
        File(context.filesDir, "ai_models/gemma3-1b-it-int4.task").writeText("partial")
        manager.delete()
        assertEquals(ModelStatus.NotDownloaded, manager.status.value)
        assertFalse(File(context.filesDir, "ai_models/gemma3-1b-it-int4.task").exists())
    }
}
