/*
 * Tests the Room-backed RecordingRepository and the DataStore-backed SettingsRepository under
 * Robolectric. Each test gets a fresh in-memory database in setUp, which tearDown closes, so no
 * rows carry over between tests. The recording tests push rows through the repository and read
 * them back through its suspend getters and its flows, checking ordering, search, re-emission and
 * what happens when an id clashes. The settings test covers the rules that tie flags together, and
 * the bit-depth rules, in one DataStore file.
 */
package com.pelvevio.soumari.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    /**
     * Rebuilt before every test, so each test starts with empty tables.
     */
    private lateinit var db: SoumariDatabase
    private lateinit var repo: RecordingRepository

    /**
     * Id 0 lets the database assign the id. Only the title and timestamp vary; the file path is
     * built from the title, and the duration and category "Work" are fixed.
     */
    private fun recording(title: String, timestamp: Long = 1_000L) =
        Recording(0, title, "/tmp/$title.flac", timestamp, 5_000L, "Work")

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SoumariDatabase::class.java).build()
        // The repository wraps this test's DAOs, so closing db in tearDown also ends the
        // repository.
        repo = RecordingRepository(db.recordingDao, db.transcriptionDao)
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun recordingWithMarkersAndNotesRoundTrips() = runBlocking {
        // The note text holds a comma and quotes, so a stored form that splits or quotes text
        // badly would not round-trip equal.
        val original = recording("Field").copy(
            sampleRate = 44_100, bitDepth = 24, channels = 2,
            markers = listOf(1_500L, 3_000L),
            typedMarkers = listOf(RecordingMarker(1_500L, "Bird"), RecordingMarker(3_000L, "Marker")),
            notes = listOf(RecordingNote(2_000L, "wind, \"gusty\""))
        )
        val id = repo.insertRecording(original)

        // The expected row is the original with its new id, so every field, lists included, must
        // come back unchanged.
        assertEquals(original.copy(id = id), repo.getRecordingById(id))
        assertEquals(listOf(original.copy(id = id)), repo.allRecordings.first())
        // The helper sets no bookmark flag, yet the test expects it to read true for this row,
        // which has markers.
        assertTrue(repo.getRecordingById(id)!!.isBookmarked)
    }

    @Test
    fun searchByTitleAndNewestFirst() = runBlocking {
        repo.insertRecording(recording("Morning birds", timestamp = 1L))
        repo.insertRecording(recording("Meeting", timestamp = 2L))
        repo.insertRecording(recording("Evening birds", timestamp = 3L))

        // Only the two titles containing "birds" match, and the one with timestamp 3 comes before
        // the one with 1.
        assertEquals(listOf("Evening birds", "Morning birds"), repo.searchRecordings("birds").first().map { it.title })
        // The full list is ordered by timestamp descending: 3, 2, 1.
        assertEquals(listOf("Evening birds", "Meeting", "Morning birds"), repo.allRecordings.first().map { it.title })
        assertEquals(listOf("All", "Work", "Default"), repo.allCategories.first())
    }

    @Test
    fun flowsEmitAgainAndInsertDoesNotReplace() = runBlocking {
        // An unlimited buffer means send never suspends, so the collector cannot stall between
        // emissions.
        val emissions = Channel<List<Recording>>(Channel.UNLIMITED)
        // The collector runs on an IO thread while the runBlocking thread goes on to insert.
        val job = launch(Dispatchers.IO) { repo.allRecordings.collect { emissions.send(it) } }
        // The flow first emits the current contents of the table, which is still empty.
        assertTrue(withTimeout(5_000) { emissions.receive() }.isEmpty())

        val id = repo.insertRecording(recording("Live"))
        // The insert makes the flow emit again, now holding the new row.
        assertEquals(listOf("Live"), withTimeout(5_000) { emissions.receive() }.map { it.title })
        // The job is a child of runBlocking, so without cancel the test would never return.
        job.cancel()

        // An insert with an existing id fails instead of replacing the row (and its transcriptions).
        repo.insertTranscription(Transcription(recordingId = id, text = "kept"))
        // runCatching captures the exception thrown by the conflicting primary key.
        val clash = runCatching { repo.insertRecording(recording("Other").copy(id = id)) }
        assertTrue(clash.isFailure)
        assertEquals("Live", repo.getRecordingById(id)!!.title)
        assertEquals("kept", repo.getTranscriptionByRecordingId(id)!!.text)
    }

    // The settings rules of the small setter files, in one test: one DataStore file.
    @Test
    fun settingsRules() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val settings = SettingsRepository(context)

        settings.setNormalizePlayback(false)
        // Turning extreme on also turns normal on, even though normal was just set to false.
        settings.setExtremeNormalizePlayback(true)
        assertTrue(settings.normalizePlayback.first())
        // Turning normal off then clears extreme as well.
        settings.setNormalizePlayback(false)
        assertFalse(settings.extremeNormalizePlayback.first())

        // Waveform and spectrogram detail follow the same pattern: ultra forces high on, and high
        // off forces ultra off.
        settings.setUltraHighDetailWaveform(true)
        assertTrue(settings.highDetailWaveform.first())
        settings.setHighDetailWaveform(false)
        assertFalse(settings.ultraHighDetailWaveform.first())

        settings.setUltraHighDetailSpectrogram(true)
        assertTrue(settings.highDetailSpectrogram.first())
        settings.setHighDetailSpectrogram(false)
        assertFalse(settings.ultraHighDetailSpectrogram.first())

        settings.setRecordingBitDepth(24)
        assertEquals(24, settings.recordingBitDepth.first())
        // The setter ignores 20, so the stored 24 stays.
        settings.setRecordingBitDepth(20)
        assertEquals(24, settings.recordingBitDepth.first())
        // This write goes around the setter. The stored 20 then reads back as 16.
        context.settingsDataStore.edit { it[SettingsRepository.RECORDING_BIT_DEPTH] = 20 }
        assertEquals(16, settings.recordingBitDepth.first())

        // Read before any write, so this is the default.
        assertTrue(settings.highPrecisionSeeking.first())
        settings.setHighPrecisionSeeking(false)
        assertFalse(settings.highPrecisionSeeking.first())
    }
}
