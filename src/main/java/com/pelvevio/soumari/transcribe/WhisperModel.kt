/*
 * Lists each file the transcriber can download. Each entry pairs the local file name it is saved
 * under with its remote source, a display label and a lowercase hex SHA-256 digest.
 */
package com.pelvevio.soumari.transcribe

/**
 * WhisperModelManager hashes each whole file and compares the result with sha256 as a string, so a
 * digest must stay lowercase to match.
 */
enum class WhisperModel(val modelName: String, val url: String, val displayName: String, val sha256: String) {
    TINY_EN(
        "whisper-tiny-transcribe-translate.tflite",
        "https://huggingface.co/example-user/whisper_tflite_models/resolve/main/whisper-tiny-transcribe-translate.tflite?download=true",
        "Whisper Tiny multilingual",
        "632f4014ec3f9c714a9500b08902f6490f611f06dd3e7021d9fed79888220abb"
    ),
    BASE_EN(
        "whisper-base-transcribe-translate.tflite",
        "https://huggingface.co/example-user/whisper_tflite_models/resolve/main/whisper-base-transcribe-translate.tflite?download=true",
        "Whisper Base multilingual",
        "a096502df9aeb37134260b81af0864fa24fc0ba034994627aa6f6d543b68d8d2"
    ),
    VOCAB_FI(
        "filters_vocab_fi.bin",
        "https://huggingface.co/example-user/whisper_tflite_models/resolve/main/filters_vocab_multilingual.bin?download=true",
        "Multilingual vocabulary",
        "ffe371a8ff57eb531605a6ff846e3a03e722e8676eabdbf1d5569521f30715d9"
    )
}
