/*
 * Fixed-size ring that keeps the most recent floats; once it is full, each new value overwrites
 * the oldest.
 */
package com.pelvevio.soumari.recorder

class FloatCircularBuffer(private val capacity: Int) {
    private val buffer = FloatArray(capacity)
    private var head: Int = 0
    private var size: Int = 0

    fun add(value: Float) {
        buffer[head] = value
        head = (head + 1) % capacity
        if (size < capacity) size++
    }

    fun toArray(): FloatArray {
        val result = FloatArray(size)
        for (i in 0 until size) {
            // When full, reading starts at head, the oldest slot. For example, capacity 3 after
            // adding 1, 2, 3, 4 returns [2, 3, 4].
            val idx = if (size < capacity) i else (head + i) % capacity
            result[i] = buffer[idx]
        }
        return result
    }
}
