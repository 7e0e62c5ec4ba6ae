/*
 * Runs MainActivity under Robolectric and drives its RecordingViewModel through exports, trimming,
 * quote images, password-protected backup and restore, and factory reset. Each test checks the
 * files, database rows, settings and share intents the work leaves behind. Three shadows make
 * media and PDF work testable: TimedExtractorShadow gives samples real times, BusyEncoderShadow
 * makes encoder input sometimes unavailable, and TextPdfShadow turns drawn text into plain file
 * lines. Each test seeds data with addRecording, starts view-model work, and polls with waitFor,
 * which also runs main-thread work; share results are taken from the activities the app started.
 */
package com.pelvevio.soumari.backup

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.soumari.MainActivity
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.data.RecordingMarker
import com.pelvevio.soumari.data.RecordingNote
import com.pelvevio.soumari.data.SettingsRepository
import com.pelvevio.soumari.data.Transcription
import com.pelvevio.soumari.transcribe.ModelStatus
import com.pelvevio.soumari.transcribe.TranscriptionWorker
import com.pelvevio.soumari.ui.RecordingViewModel
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * As a device's extractor does, reports each sample's time (16 kHz mono 16-bit PCM here; the stock
 * shadow says 0 for all). Robolectric's default codec passes the PCM through as decoded audio.
 */
@Implements(MediaExtractor::class)
class TimedExtractorShadow : ShadowMediaExtractor() {
    /**
     * The total size of the samples already advanced past; the time of the current sample is
     * derived from it.
     */
    private var readBytes = 0L
    private var lastRead = 0

    /**
     * Only a positive size is recorded, so a read past the end, which returns a negative count,
     * does not wipe the last size.
     */
    @Implementation
    override fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int =
        super.readSampleData(byteBuf, offset).also { if (it > 0) lastRead = it }

    @Implementation
    override fun advance(): Boolean {
        // Counts the read sample once; lastRead is then zeroed, so an advance with no read in
        // between adds nothing.
        readBytes += lastRead
        lastRead = 0
        return super.advance()
    }

    /**
     * 16,000 samples/s × 1 channel × 2 bytes = 32,000 bytes per second. After 63 samples of 512
     * bytes, readBytes is 32,256, which gives 32,256 × 1,000,000 / 32,000 = 1,008,000 µs, or 1.008
     * s. Multiplying before dividing keeps the integer result exact here.
     */
    @Implementation
    protected fun getSampleTime(): Long = readBytes * 1_000_000L / 32_000L
}

/** As a busy device encoder can, has no free input buffer on every other request (decoders always have one). */
@Implements(MediaCodec::class)
class BusyEncoderShadow : ShadowMediaCodec() {
    /**
     * Recorded at construction, because the shadow is installed for every MediaCodec and only
     * encoders are made busy.
     */
    private var encoder = false
    /**
     * Counts encoder input requests only, because the && skips the increment for decoders.
     */
    private var requests = 0

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        this.encoder = encoder
        super.__constructor__(name, nameIsType, encoder)
    }

    /**
     * Even-numbered requests, the first included, return INFO_TRY_AGAIN_LATER, so the code under
     * test must retry to feed any input at all.
     */
    @Implementation
    override fun native_dequeueInputBuffer(timeoutUs: Long): Int =
        if (encoder && requests++ % 2 == 0) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)
}

/** Robolectric has no PdfDocument backend: pages are canvases that keep the drawn text, written out as the file. */
@Implements(PdfDocument::class)
class TextPdfShadow {
    /**
     * Holds the text of every page in draw order, since one document collects all its pages into
     * this single list.
     */
    private val lines = mutableListOf<String>()

    /**
     * Left empty, so no native PDF setup runs.
     */
    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Only the string passed to drawText is kept; its position and paint are dropped, so
        // layout can be checked only through line content.
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text }
        }
        // Page has no public constructor, so it is built by reflection around the recording
        // canvas.
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info)
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {}

    /**
     * Writes a %PDF-1.4 first line and then one drawn string per line, so tests can read the file
     * with readText or readLines.
     */
    @Implementation
    protected fun writeTo(out: OutputStream) = out.write(lines.joinToString("\n", "%PDF-1.4\n").toByteArray())

    @Implementation
    protected fun close() {}
}

/**
 * All three shadows apply to every test here, including the MainActivity that the compose rule
 * launches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractorShadow::class, TextPdfShadow::class, BusyEncoderShadow::class])
class BackupExportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun forgetOldTestDirectories() {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's
        // data directory; on a device the app's directories never change.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Each access returns the activity's single RecordingViewModel instance; tests copy it into a
     * local val.
     */
    private val vm get() = ViewModelProvider(rule.activity)[RecordingViewModel::class.java]
    private val app get() = rule.activity.application
    /**
     * Each access makes a new repository, which reads the same stored settings that the view model
     * writes and restores.
     */
    private val settings get() = SettingsRepository(app)
    /**
     * Fails with an AssertionError naming the condition after 20 seconds. Idling the main looper
     * on each poll lets work posted there finish.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Work that coroutines hand back to the main thread runs while waiting.
        try { rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } } catch (e: Throwable) { throw AssertionError("not reached: $what", e) }
    }

    /** A 4 s recording with markers, notes and a transcript; its audio is a ramp of 16 kHz PCM. */
    private fun addRecording(vm: RecordingViewModel, title: String): Pair<Recording, ByteArray> {
        // These 64 bytes are never decoded; the extractor shadow serves the PCM registered for
        // this path just below.
        val file = File(app.filesDir, "recordings/${title}.flac").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        // 4 s × 32,000 bytes/s = 128,000 bytes. Each byte is its index divided by 7, so a slice
        // taken at a wrong offset does not match (index 700 holds 100).
        val pcm = ByteArray(4 * 32_000) { (it / 7).toByte() }
        // Registered under the file's path as a 16 kHz mono audio/flac track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), MediaFormat.createAudioFormat("audio/flac", 16_000, 1), pcm)
        // The times sit around the 1,000..3,000 ms trim used below. Intro, Outro and the 3,900
        // marker fall outside it; Idea, the 1,200 marker and the note fall inside.
        val recording = Recording(
            title = title, filePath = file.absolutePath, timestamp = 1_700_000_000_000L, durationMs = 4_000L,
            category = "Work", markers = listOf(1_200L, 3_900L),
            typedMarkers = listOf(RecordingMarker(500, "Intro"), RecordingMarker(1_500, "Idea"), RecordingMarker(3_500, "Outro")),
            notes = listOf(RecordingNote(2_000, "Budget note"))
        )
        // The database assigns the id, and the returned Recording is a copy carrying it.
        val id = runBlocking { vm.repository.insertRecording(recording) }
        runBlocking { vm.repository.insertTranscription(Transcription(recordingId = id, text = "We agreed on the plan.")) }
        return recording.copy(id = id) to pcm
    }

    /** The share sheet the app started: the chooser's ACTION_SEND with a FileProvider content URI. */
    private fun sharedIntent(): Intent {
        // nextStartedActivity removes the intent it returns, so each share is checked once and the
        // next call sees the following one.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI must come from the app's FileProvider authority.
        assertEquals("com.pelvevio.soumari.file_provider", uri.authority)
        return send
    }

    private fun waitForShare(what: String): Intent {
        // peekNextStartedActivity waits without consuming, which leaves the intent for
        // sharedIntent.
        waitFor(what) { shadowOf(app).peekNextStartedActivity() != null }
        return sharedIntent()
    }

    // Each export writes its file with markers, notes and transcript, and sends a share intent.
    @Test
    fun exportsWriteTheirFilesAndShare() {
        val vm = vm
        val (recording, _) = addRecording(vm, "Team Sync")
        val exports = File(app.cacheDir, "exports")

        // Checked without waitFor, because the chooser for the audio file has already started when
        // shareRecording returns.
        vm.shareRecording(recording)
        assertEquals("audio/flac", sharedIntent().type)

        vm.exportMarkdown(recording)
        assertEquals("text/markdown", waitForShare("markdown shared").type)
        // Export files are named from the title with its space turned into an underscore, followed
        // by _session and the format's extension.
        val md = File(exports, "Team_Sync_session.md").readText()
        listOf("Idea", "Budget note", "We agreed on the plan.").forEach { assertTrue(it, md.contains(it)) }

        vm.exportText(recording)
        assertEquals("text/plain", waitForShare("text shared").type)
        val txt = File(exports, "Team_Sync_session.txt").readText()
        listOf("--- MARKERS ---", "Idea", "Budget note", "We agreed on the plan.").forEach { assertTrue(it, txt.contains(it)) }

        vm.exportPdf(recording)
        assertEquals("application/pdf", waitForShare("pdf shared").type)
        // readText works because TextPdfShadow writes the drawn text as plain lines.
        val pdf = File(exports, "Team_Sync_session.pdf").readText()
        listOf("Soumari Session Export", "Idea", "Budget note", "We agreed on the plan.").forEach { assertTrue(it, pdf.contains(it)) }
        // A paragraph wider than the page is wrapped at spaces between the margins, none of it lost.
        val paragraph = (1..120).joinToString(" ") { "word$it" }
        runBlocking {
            // The transcript is replaced, by a delete and then an insert, with 120 words, enough
            // to need several lines.
            vm.repository.deleteTranscription(vm.repository.getTranscriptionByRecordingId(recording.id)!!)
            vm.repository.insertTranscription(Transcription(recordingId = recording.id, text = paragraph))
        }
        vm.exportPdf(recording)
        waitForShare("long pdf shared")
        val drawn = File(exports, "Team_Sync_session.pdf").readLines()
        val body = Paint().apply { textSize = 12f }
        // Every written line, the %PDF header included, must fit 495 px at text size 12, which is
        // the page width of 595 less a 50 margin on each side.
        drawn.forEach { assertTrue(it, body.measureText(it) <= 595 - 2 * 50f) }
        // Joining the lines with single spaces gives back the paragraph only if every break fell
        // at a space and no word was dropped.
        assertTrue(drawn.joinToString(" ").contains(paragraph))

        vm.exportWav(recording)
        assertEquals("audio/wav", waitForShare("wav shared").type)
        // The WAV name uses the recording id, not the _session suffix.
        val wav = File(exports, "Team_Sync_${recording.id}.wav")
        assertEquals("RIFF", String(wav.readBytes().copyOfRange(0, 4)))
        // A 44-byte RIFF header plus 128,000 PCM bytes makes 128,044, so all 4 s were decoded.
        assertEquals(44L + 4 * 32_000, wav.length())

        // A missing source reaches the screen's error message.
        vm.exportWav(recording.copy(filePath = "/nonexistent.flac"))
        // Polls the backing _uiError flow for the exact message.
        waitFor("WAV failure reported") { vm._uiError.value == "Failed to export WAV." }
    }

    // Trimming 1 s..3 s gives a new "(Trimmed)" recording with 2 s of audio and shifted markers,
    // also when the encoder is at times busy (BusyEncoderShadow).
    @Test
    fun trimSavesShiftedRecording() {
        val vm = vm
        val (recording, pcm) = addRecording(vm, "Lecture")
        // openTrimmer sets trimmingRecording, and the wait below takes its return to null,
        // together with the saved row, as the end of the trim.
        vm.openTrimmer(recording)

        vm.applyTrim(recording, 1_000L, 3_000L)
        var trimmed: Recording? = null
        waitFor("trimmed recording saved") {
            // Reads the current list once per poll; first() takes one emission, so the flow is not
            // left collecting.
            trimmed = runBlocking { vm.repository.allRecordings.first() }.firstOrNull { it.title == "Lecture (Trimmed)" }
            trimmed != null && vm.trimmingRecording.value == null
        }
        val t = trimmed!!
        assertEquals(2_000L, t.durationMs)
        // Markers shift by −1,000 ms and those outside the range are dropped. Idea moves from
        // 1,500 to 500 and the note from 2,000 to 1,000, while Intro at 500 and Outro at 3,500 are
        // gone.
        assertEquals(listOf(RecordingMarker(500, "Idea")), t.typedMarkers)
        assertEquals(listOf(RecordingNote(1_000, "Budget note")), t.notes)
        val bytes = File(t.filePath).readBytes()
        // The file is the fLaC marker followed by the codec's passthrough output. Bytes 63 × 512 =
        // 32,256 up to 188 × 512 = 96,256 are 125 samples, or 64,000 bytes, which is 2 s at 32,000
        // bytes/s.
        assertEquals("fLaC", String(bytes.copyOfRange(0, 4)))
        // 512-byte samples every 16 ms: those from 1.008 s to 2.992 s, i.e. exactly 2 s of audio.
        assertArrayEquals(pcm.copyOfRange(63 * 512, 188 * 512), bytes.copyOfRange(4, bytes.size))
        // The source recording and its file stay, because trimming adds a new recording.
        assertTrue(File(recording.filePath).exists())
        // Plain markers shift too: 1,200 becomes 200, and 3,900 lies outside the range.
        assertEquals(listOf(200L), t.markers)
    }

    // A visual quote is rendered to a PNG and shared.
    @Test
    fun visualQuoteIsSharedAsPng() {
        val vm = vm
        val (recording, _) = addRecording(vm, "Interview")
        vm.shareVisualQuote(recording, "The best way to predict the future is to invent it.")
        assertEquals("image/png", waitForShare("quote shared").type)
        // single() also checks that exactly one quote_ file was written.
        val png = File(app.cacheDir, "exports").listFiles()!!.single { it.name.startsWith("quote_") }
        assertTrue(png.length() > 0)
    }

    // Backup, delete, then restore brings the data back; a wrong password changes nothing.
    @Test
    fun backupAndRestore() {
        val vm = vm
        val (recording, _) = addRecording(vm, "Keep")
        // Kept before the file is deleted, so it can be compared byte for byte after the restore.
        val audio = File(recording.filePath).readBytes()
        // The dark theme is in the settings when the backup is made, so the restore must bring it
        // back over the later light value.
        runBlocking { settings.setThemeType("dark") }
        var created: Boolean? = null
        vm.createBackup("s3cret") { created = it }
        waitFor("backup written") { created != null }
        assertTrue(created!!)
        // The backup file is shared, and its content URI is read back as the restore source.
        val backupUri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

        runBlocking {
            vm.repository.deleteRecording(recording)
            settings.setThemeType("light")
        }
        File(recording.filePath).delete()

        // The wrong password goes first, so the check that a failed restore changes nothing runs
        // before any data is back.
        for (password in listOf("wrong", "s3cret")) {
            var restored: Boolean? = null
            vm.restoreBackup(password, backupUri) { restored = it }
            waitFor("restore with $password done") { restored != null }
            assertEquals(password == "s3cret", restored)
            val back = runBlocking { vm.repository.getRecordingById(recording.id) }
            if (password == "wrong") {
                assertNull(back)
                assertFalse(File(recording.filePath).exists())
                assertEquals("light", runBlocking { settings.themeType.first() })
            } else {
                // Equality also covers the id, markers and notes.
                assertEquals(recording, back)
                assertEquals("We agreed on the plan.", runBlocking { vm.repository.getTranscriptionByRecordingId(recording.id) }!!.text)
                assertArrayEquals(audio, File(recording.filePath).readBytes())
                assertEquals("dark", runBlocking { settings.themeType.first() })
            }
        }
    }

    // Factory reset cancels queued transcriptions, empties the tables, the recordings and both
    // model folders, resets the model statuses and the settings.
    @Test
    fun factoryResetPurgesEverything() {
        val vm = vm
        val (recording, _) = addRecording(vm, "Old")
        // Both model folders get a file, so their removal is visible.
        val models = File(app.filesDir, "models").apply { mkdirs(); File(this, "ggml-tiny.tflite").writeText("m") }
        val aiModels = File(app.filesDir, "ai_models").apply { mkdirs(); File(this, "gemma.litertlm").writeText("m") }
        runBlocking { settings.setNetworkAccessAllowed(true) }
        // The test WorkManager must be set up before getInstance. The one-hour delay keeps the
        // request enqueued and unrun until the reset.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val queued = OneTimeWorkRequestBuilder<TranscriptionWorker>().setInitialDelay(1, TimeUnit.HOURS).addTag("transcription").build()
        // result.get() blocks until the request is stored, so the reset cannot run before the
        // request exists.
        WorkManager.getInstance(app).enqueue(queued).result.get()

        var done = false
        vm.factoryReset { done = true }
        waitFor("factory reset done") { done }
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(queued.id).get()!!.state)
        assertTrue(runBlocking { vm.repository.allRecordings.first() }.isEmpty())
        assertTrue(runBlocking { vm.repository.allTranscriptions.first() }.isEmpty())
        assertFalse(File(recording.filePath).exists())
        assertFalse(models.exists())
        assertFalse(aiModels.exists())
        // The model statuses are reset in memory as well as on disk.
        assertEquals(ModelStatus.NotDownloaded, vm.tinyModelStatus.value)
        assertEquals(ModelStatus.NotDownloaded, vm.gemmaStatus.value)
        assertFalse(runBlocking { settings.networkAccessAllowed.first() })
    }
}
