package com.pelvevio.soumari.recorder

/**
 * Helper to convert PCM chunks across various bit depths.
 */
object PcmConverter {
    /**
     * Decodes a 16-bit PCM sample from bytes (Little Endian).
     */
    fun decode16Bit(buffer: ByteArray, offset: Int): Float {
        // The high byte keeps its sign and toShort keeps 16 bits. Example: bytes 0xFF, 0x7F give
        // 32767.
        val sample = (((buffer[offset + 1].toInt() shl 8) or (buffer[offset].toInt() and 0xFF)).toShort()).toFloat()
        return sample
    }

    /**
     * Encodes a float sample back into 16-bit PCM (Little Endian).
     * Clamps the value to the 16-bit range [-32768, 32767].
     */
    fun encode16Bit(sample: Float, buffer: ByteArray, offset: Int) {
        // toInt truncates toward zero and saturates. NaN becomes 0, and the clamp then keeps
        // 16-bit range.
        val finalSample = sample.toInt().coerceIn(-32768, 32767).toShort()
        buffer[offset] = (finalSample.toInt() and 0xFF).toByte()
        buffer[offset + 1] = ((finalSample.toInt() shr 8) and 0xFF).toByte()
    }

    /**
     * Decodes a 24-bit PCM sample from bytes (Little Endian).
     * Uses sign-extension to maintain the integer value.
     */
    fun decode24Bit(buffer: ByteArray, offset: Int): Float {
        // The top byte converts with sign extension. Example: bytes 0x00, 0x00, 0x80 give
        // -8388608.
        var sampleInt = ((buffer[offset + 2].toInt() shl 16) or
                         ((buffer[offset + 1].toInt() and 0xFF) shl 8) or
                         (buffer[offset].toInt() and 0xFF))

        if ((sampleInt and 0x800000) != 0) {
            sampleInt = sampleInt or (0xFF shl 24)
        }
        return sampleInt.toFloat()
    }

    /**
     * Encodes a float sample back into 24-bit PCM (Little Endian).
     * Clamps the value to the 24-bit range [-8388608, 8388607].
     */
    fun encode24Bit(sample: Float, buffer: ByteArray, offset: Int) {
        val finalSample = sample.toInt().coerceIn(-8388608, 8388607)
        // These are two's-complement low three bytes. Example: -1 writes 0xFF, 0xFF, 0xFF.
        buffer[offset] = (finalSample and 0xFF).toByte()
        buffer[offset + 1] = ((finalSample shr 8) and 0xFF).toByte()
        buffer[offset + 2] = ((finalSample shr 16) and 0xFF).toByte()
    }
}
