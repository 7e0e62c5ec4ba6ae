package com.pelvevio.soumari.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

// Each settings flow fills one constructor slot, in order; a null value fails the cast.
internal fun RecordingViewModel.settingsUiState(): Flow<SettingsUiState> = combine(
    settingsList
) { arr ->
    SettingsUiState(
        hapticsEnabled      = arr[0] as Boolean,
        notificationsEnabled = arr[1] as Boolean,
        fillerWordsEnabled  = arr[2] as Boolean,
        keepFailedAudio     = arr[3] as Boolean,
        autoCopyTranscript  = arr[4] as Boolean,
        smartLinkExtraction = arr[5] as Boolean,
        rawTextMode         = arr[6] as Boolean,
        recordingMode       = arr[7] as Int,
        whisperModelSize    = arr[8] as Int,
        whisperImplPref     = arr[9] as Int,
        mergeAudioFiles     = arr[10] as Boolean,
        adaptiveGainControl = arr[11] as Boolean,
        parallelRecording   = arr[12] as Boolean,
        punctuationMode     = arr[13] as Int,
        micDevice           = arr[14] as String,
        loopbackEnabled     = arr[15] as Boolean,
        loopbackOverlap     = arr[16] as Float,
        autoTitleStyle      = arr[17] as String,
        automation          = arr[18] as Boolean,
        autoSummarize       = arr[19] as Boolean,
        automatedCloudSync  = arr[20] as Boolean,
        lazyTranscription   = arr[21] as Boolean,
        silenceDetection    = arr[22] as Boolean,
        silenceDelaySeconds = arr[23] as Int,
        maxRecordingMinutes = arr[24] as Int,
        sttTimestamps       = arr[25] as Boolean,
        pushToTalkEnabled   = arr[26] as Boolean,
        biometricAuth       = arr[27] as Boolean,
        autoTagging         = arr[28] as Boolean,
        vocabularyTerms     = arr[29] as String,
        noiseGateEnabled    = arr[30] as Boolean
    )
}
