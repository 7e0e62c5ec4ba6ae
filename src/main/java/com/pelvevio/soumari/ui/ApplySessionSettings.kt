/*
 * Copies five session flags (battery saver plus waveform and spectrogram detail levels) onto the
 * view model's session manager.
 */
package com.pelvevio.soumari.ui

fun RecordingViewModel.applySessionSettings(
    bs: Boolean,
    uhw: Boolean,
    hw: Boolean,
    uhs: Boolean,
    hs: Boolean
) {
    sessionManager.batterySaverMode = bs
    sessionManager.ultraHighDetailWaveform = uhw
    sessionManager.highDetailWaveform = hw
    sessionManager.ultraHighDetailSpectrogram = uhs
    sessionManager.highDetailSpectrogram = hs
}
