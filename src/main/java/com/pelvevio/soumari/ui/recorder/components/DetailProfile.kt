/*
 * Maps four detail flags to fixed sample grid sizes for a waveform and a spectrogram, and keeps
 * the raw flags alongside them. All sizes come from the `when` tables in `from`, so changing a
 * resolution means editing those constants.
 */
package com.pelvevio.soumari.ui.recorder.components

internal data class DetailProfile(
    val waveformColumns: Int,
    val spectrogramColumns: Int,
    val spectrogramRows: Int,
    val ultraWaveform: Boolean,
    val highWaveform: Boolean,
    val ultraSpectrogram: Boolean,
    val highSpectrogram: Boolean
) {
    companion object {
        fun from(
            highDetailWaveform: Boolean,
            ultraHighDetailWaveform: Boolean,
            highDetailSpectrogram: Boolean,
            ultraHighDetailSpectrogram: Boolean
        ): DetailProfile {
            // Without a waveform detail flag, the waveform resolution follows the spectrogram detail level.
            val waveformColumns = when {
                // Branches are checked top to bottom. With both highDetailWaveform and
                // ultraHighDetailSpectrogram set, the result is 240 columns, not 360.
                ultraHighDetailWaveform -> 720
                highDetailWaveform -> 240
                ultraHighDetailSpectrogram -> 360
                highDetailSpectrogram -> 180
                else -> 92
            }
            // The flags are copied unchanged, so ultra and high can both be true at once.
            return DetailProfile(
                waveformColumns = waveformColumns,
                spectrogramColumns = when {
                    // Spectrogram columns and rows ignore the waveform flags. With only
                    // ultraHighDetailWaveform set, the grid is 72 by 22.
                    ultraHighDetailSpectrogram -> 180
                    highDetailSpectrogram -> 120
                    else -> 72
                },
                spectrogramRows = when {
                    ultraHighDetailSpectrogram -> 52
                    highDetailSpectrogram -> 34
                    else -> 22
                },
                ultraWaveform = ultraHighDetailWaveform,
                highWaveform = highDetailWaveform,
                ultraSpectrogram = ultraHighDetailSpectrogram,
                highSpectrogram = highDetailSpectrogram
            )
        }
    }
}
