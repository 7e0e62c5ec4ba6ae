@file:JvmName("WhisperModelManagerKt")

package com.pelvevio.soumari.transcribe

/**
 * Both Whisper models need VOCAB_FI, and the vocabulary maps to itself.
 */
fun WhisperModel.requiredVocabulary(): WhisperModel = when (this) {
    WhisperModel.TINY_EN, WhisperModel.BASE_EN -> WhisperModel.VOCAB_FI
    WhisperModel.VOCAB_FI -> this
}
