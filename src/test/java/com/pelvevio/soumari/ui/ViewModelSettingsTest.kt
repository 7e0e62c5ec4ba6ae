/*
 * Runs MainActivity under Robolectric and checks, through the RecordingViewModel it owns, that
 * settings changes are written to SettingsRepository, show up in the view model's flows and
 * settingsUiState, and reach the recorder and session manager. Each test pins the view model in a
 * local, reads stored values by taking the first value of a repository flow, and polls with
 * waitFor until the expected state appears. The format test also grants permissions and calls
 * useToneMicrophone before starting a real recording, and it always stops that recording in a
 * finally block.
 */
package com.pelvevio.soumari.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.pelvevio.soumari.MainActivity
import com.pelvevio.soumari.data.SettingsRepository
import com.pelvevio.soumari.transcribe.useToneMicrophone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model as the app's Hilt component builds it for MainActivity, with the real settings and recorder. */
@RunWith(RobolectricTestRunner::class)
class ViewModelSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use asks the provider again; ViewModelProvider hands back the same
     * instance for the same activity, and each test keeps it in a local vm.
     */
    private val vm get() = ViewModelProvider(rule.activity)[RecordingViewModel::class.java]
    /**
     * Builds a new repository on each access, so the values read through stored come from the
     * store and not from the view model.
     */
    private val settings get() = SettingsRepository(rule.activity.application)
    /**
     * Blocks the test thread until the flow emits once and returns that first value, which is the
     * stored setting at that moment.
     */
    private fun <T> stored(flow: Flow<T>): T = runBlocking { flow.first() }
    // DataStore runs an edit's transform in the caller's context (the main thread), so the main looper is idled here.
    private fun waitFor(what: String, condition: () -> Boolean) =
        try { rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } } catch (e: Throwable) { throw AssertionError("not reached: $what", e) }

    // A setting changed through the view model is stored, shown in settingsUiState and reaches the recorder.
    @Test
    fun settingIsStoredShownAndReachesRecorder() {
        val vm = vm
        // The target is the opposite of the current value, so the test works whatever the default
        // is.
        val lowCut = !vm.lowCutEnabled.value
        vm.toggleLowCut()
        waitFor("low cut stored and shown") {
            stored(settings.lowCutFilter) == lowCut && vm.settingsUiState.value.lowCutFilter == lowCut
        }
        // Read once, without polling, after the stored and shown values have already caught up.
        assertEquals(lowCut, vm.recorder.isLowCutFilterEnabled)

        vm.updateNetworkAccessAllowed(true)
        vm.updateConfirmStopRecording(false)
        // The view model flows are polled first, and the stored values are asserted only after the
        // shown state has changed.
        waitFor("network access and confirm-stop shown") {
            vm.networkAccessAllowed.value && !vm.confirmStopRecording.value &&
                vm.settingsUiState.value.networkAccessAllowed && !vm.settingsUiState.value.confirmStopRecording
        }
        assertTrue(stored(settings.networkAccessAllowed))
        assertFalse(stored(settings.confirmStopRecording))

        // A stored change reaches the recorder through SettingsStateCollector alone.
        runBlocking { settings.setSoftwareLimiter(false) }
        // The write went straight to the repository and bypassed the view model, so both the
        // recorder flag and limiterEnabled must follow the stored false on their own.
        waitFor("limiter off at the recorder") { !vm.recorder.isSoftwareLimiterEnabled && !vm.limiterEnabled.value }
        runBlocking { settings.setSoftwareLimiter(true) }
        // Switching back to true checks that later changes keep flowing, not only the first one.
        waitFor("limiter on at the recorder") { vm.recorder.isSoftwareLimiterEnabled }
    }

    // Only 44.1/48 kHz, 16/24 bit and mono/stereo are taken, and nothing changes while recording.
    @Test
    fun formatIsCheckedAndRefusedWhileRecording() {
        val vm = vm
        // Each unsupported value returns false: 96 kHz, 32 bit and 3 channels are all refused even
        // while nothing is recording.
        assertFalse(vm.updateRecordingSampleRate(96_000))
        assertFalse(vm.updateRecordingBitDepth(32))
        assertFalse(vm.updateRecordingChannels(3))

        assertTrue(vm.updateRecordingSampleRate(44_100))
        assertTrue(vm.updateRecordingBitDepth(24))
        // Accepted values reach the recorder at once with no wait, while the stored values below
        // are polled.
        assertEquals(44_100, vm.recorder.sampleRate)
        assertEquals(24, vm.recorder.bitDepth)
        waitFor("format stored") {
            stored(settings.recordingSampleRate) == 44_100 && vm.sampleRate.value == 44_100 &&
                stored(settings.recordingBitDepth) == 24 && vm.bitDepth.value == 24 && vm.recorder.bitDepth == 24
        }

        // Both permissions are granted on the shadow application before startRecording, and
        // useToneMicrophone gets the 44_100 rate that was just set.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        useToneMicrophone(44_100, 0f)
        vm.startRecording()
        waitFor("recording") { vm.recordingState.value.isRecording }
        // Every update here returns false, even for values that are valid when idle, and the
        // finally block stops the recording so a failed assertion doesn't leave it running.
        try {
            assertFalse(vm.updateRecordingSampleRate(48_000))
            assertFalse(vm.updateRecordingBitDepth(16))
            assertFalse(vm.updateRecordingChannels(2))
            assertFalse(vm.updateAudioSource(1))
            assertEquals(44_100, vm.recorder.sampleRate)
            assertEquals(24, vm.recorder.bitDepth)
        } finally {
            vm.stopRecording()
            waitFor("stopped") { !vm.recordingState.value.isRecording }
        }
        // Once stopped, changes are accepted again, so the refusals above came from recording and
        // not from the values.
        assertTrue(vm.updateRecordingSampleRate(48_000))
        assertTrue(vm.updateRecordingBitDepth(16))
    }

    // Ultra-high detail turns high detail on; high detail off turns ultra-high off (waveform and spectrogram).
    @Test
    fun highAndUltraHighDetailAreCoupled() {
        val vm = vm
        // Only the ultra flags are set; the high flags have to turn on by themselves.
        vm.updateUltraHighDetailWaveform(true)
        vm.updateUltraHighDetailSpectrogram(true)
        waitFor("ultra turns high on") {
            vm.highDetailWaveform.value && vm.ultraHighDetailWaveform.value &&
                vm.highDetailSpectrogram.value && vm.ultraHighDetailSpectrogram.value
        }
        assertTrue(stored(settings.highDetailWaveform) && stored(settings.highDetailSpectrogram))
        // One flag per view is read from the session manager: ultra for the waveform and high for
        // the spectrogram.
        assertTrue(vm.sessionManager.ultraHighDetailWaveform && vm.sessionManager.highDetailSpectrogram)

        // Only the high flags are cleared; the ultra flags must follow them to false in the view
        // model, settingsUiState, the store and the session manager.
        vm.updateHighDetailWaveform(false)
        vm.updateHighDetailSpectrogram(false)
        waitFor("high off turns ultra off") {
            !vm.ultraHighDetailWaveform.value && !vm.ultraHighDetailSpectrogram.value &&
                !vm.settingsUiState.value.highDetailWaveform && !vm.settingsUiState.value.highDetailSpectrogram
        }
        assertFalse(stored(settings.ultraHighDetailWaveform) || stored(settings.ultraHighDetailSpectrogram))
        assertFalse(vm.sessionManager.ultraHighDetailWaveform || vm.sessionManager.ultraHighDetailSpectrogram)
    }
}
