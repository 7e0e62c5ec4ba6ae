/*
 * Describes the single on-device model: its stored file name, the download sources tried in list
 * order, its expected size in bytes and the SHA-256 hex digest a finished download must match.
 */
package com.pelvevio.soumari.ai

enum class GemmaModel(
    val modelName: String,
    val downloadUrls: List<String>,
    val sizeBytes: Long,
    val sha256: String
) {
    GEMMA_1B_EN(
        modelName = "gemma3-1b-it-int4.task",
        downloadUrls = listOf(
            "https://models.example/gemma3-1b-it-int4.task",
            "https://huggingface.co/litert-community/Gemma3-1B-IT/resolve/main/gemma3-1b-it-int4.task?download=true"
        ),
        sizeBytes = 554_661_243L,
        sha256 = "e3d981c01aeaaac69a84ffa0d4be13281b3176731063f1bea1c9fe6887bd9dee"
    )
}
