/*
 * Loads a binary token table from a file into an id-to-string map and turns arrays of token ids
 * back into text. load reads the whole file into a little-endian buffer and lets
 * skipMelFiltersIfPresent move past an optional leading filter block. It then reads a count
 * followed by that many length-prefixed UTF-8 strings. decode depends on a successful load,
 * because ids missing from the map add nothing.
 */
package com.pelvevio.soumari.transcribe

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WhisperVocab {
    /**
     * Ids are the zero-based positions of the strings in the file, so after a full load they run
     * from 0 to size minus one.
     */
    private val tokenToWord = mutableMapOf<Int, String>()
    
    private companion object {
        const val FILTER_VOCAB_MAGIC = "tlft"
        const val EXPECTED_MEL_BINS = 80
        const val EXPECTED_FILTER_COLUMNS = 201
        const val FILTER_HEADER_BYTES = 4 * 3 // 3 ints
    }

    fun load(vocabFile: File): Boolean {
        if (!vocabFile.exists()) return false
        // Clearing first means a reload replaces the old table, but a load that fails partway
        // keeps the entries already read.
        tokenToWord.clear()

        try {
            FileInputStream(vocabFile).use { stream ->
                val channel = stream.channel
                val length = channel.size()
                if (length > 20_000_000) { // Safety limit
                   Log.e("WhisperVocab", "Vocab file too large: $length")
                   return false
                }
                val buffer = ByteBuffer.allocate(length.toInt())
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                channel.read(buffer)
                buffer.flip()
                
                // Skip Mel filters if present/valid
                skipMelFiltersIfPresent(buffer)
                
                // Read Vocab Size
                var size = 0
                try {
                    size = buffer.int
                } catch (e: Exception) {
                    // Ignore, handled below
                }
                
                // A first int outside 0..200000 causes one retry that rereads the int at absolute
                // offset 4, whatever position the filter skip left.
                if (size !in 0..200_000) {
                     Log.w("WhisperVocab", "Size $size looks invalid, searching for valid size...")
                     buffer.position(4)
                     size = try { buffer.int } catch(e: Exception) { 0 }
                }
                
                // Each entry needs at least its 4-byte length prefix, so a count of 1000 needs at
                // least 4000 remaining bytes; a count of zero is also rejected here.
                if (size !in 1..100_000 || size * 4 > buffer.remaining()) { 
                    Log.e("WhisperVocab", "Invalid vocab size: $size for buffer remaining ${buffer.remaining()} in file ${vocabFile.name} length ${vocabFile.length()}")
                    return false
                }

                for (i in 0 until size) {
                    // Check length bounds
                    val rawLen = buffer.int
                    if (rawLen !in 0..1024) { // Max token length check
                        Log.e("WhisperVocab", "Invalid word length at index $i: $rawLen")
                        return false 
                    }
                    val len = rawLen
                    if (len > buffer.remaining()) {
                        Log.e("WhisperVocab", "Word length exceeds buffer at index $i")
                        return false
                    }
                    
                    val bytes = ByteArray(len)
                    buffer.get(bytes)
                    val word = String(bytes, Charsets.UTF_8)
                    tokenToWord[i] = word
                }
            }
            Log.d("WhisperVocab", "Loaded ${tokenToWord.size} tokens from ${vocabFile.name}")
            return true
        } catch (e: Exception) {
            Log.e("WhisperVocab", "Error loading vocab", e)
            return false
        }
    }

    private fun skipMelFiltersIfPresent(buffer: ByteBuffer) {
        if (buffer.remaining() < FILTER_HEADER_BYTES) return

        val startPos = buffer.position()
        val magicInt = buffer.int
        val storedNMel = buffer.int
        val storedNFft = buffer.int

        val magicBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(magicInt).array()
        val magicString = String(magicBuf, Charsets.US_ASCII)

        // Either the magic string or the exact 80 by 201 shape is enough; otherwise the three ints
        // are read again as vocabulary data.
        val looksLikeFilters = magicString == FILTER_VOCAB_MAGIC || 
                               (storedNMel == EXPECTED_MEL_BINS && storedNFft == EXPECTED_FILTER_COLUMNS)

        if (!looksLikeFilters) {
            // Reset position if not filters
            buffer.position(startPos)
            return
        }

        // With the expected shape, 80 * 201 * 4 = 64320 filter bytes plus the 12-byte header put
        // the position at 64332.
        val filtersBytes = storedNMel * storedNFft * 4
        val totalFileSkip = FILTER_HEADER_BYTES + filtersBytes
        
        if (storedNMel > 0 && storedNFft > 0 && totalFileSkip <= buffer.limit()) {
             // The target is absolute, which lines up with the header because load calls this
             // while the buffer is still at position 0.
             buffer.position(totalFileSkip)
        } else {
             Log.e("WhisperVocab", "Invalid filter header: nMels=$storedNMel nFft=$storedNFft")
             // With no bytes left, load's size read throws, size stays 0, and load returns false.
             buffer.position(buffer.limit())
        }
    }

    fun decode(tokens: IntArray): String {
        val sb = StringBuilder()
        for (t in tokens) {
            val word = tokenToWord[t]
            if (word != null) {
                // Clean up GPT-2/Whisper special bytes if any
                // 'Ġ' is space
                val clean = word.replace("Ġ", " ") 
                // The check runs after the replacement, so "<|endoftext|>" is dropped while
                // "ĠHello" becomes " Hello" and is kept.
                if (clean.startsWith("<|") && clean.endsWith("|>")) continue
                sb.append(clean)
            }
        }
        return sb.toString().trim()
    }
}
