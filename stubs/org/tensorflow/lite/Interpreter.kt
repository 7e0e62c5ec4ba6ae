// Stand-in for the TensorFlow Lite runtime (org.tensorflow:tensorflow-lite), whose natives load on
// Android only. It has just the members WhisperEngineTFLite calls and runs no inference. The model
// file starts with a text header, ended by a NUL byte or the end of the file, that describes the
// tensors and signatures and holds the token ids to answer with, one "tokens" line per run in turn:
//   input FLOAT32 1 80 3000
//   output INT32 1 448
//   signature serving_transcribe
//   tokens 50258 440 1000 50257
package org.tensorflow.lite

import java.io.File
import java.nio.ByteBuffer

/**
 * Only three types exist here; the real DataType also has others, such as UINT8 and STRING.
 */
enum class DataType(internal val byteSize: Int) { FLOAT32(4), INT32(4), INT64(8) }

class Tensor internal constructor(private val dataType: DataType, private val shape: IntArray) {
    fun dataType(): DataType = dataType
    fun shape(): IntArray = shape.copyOf()
    fun numBytes(): Int = shape.fold(dataType.byteSize) { bytes, dim -> bytes * dim }
}

class Interpreter(modelFile: File, options: Options) : AutoCloseable {
    class Options {
        internal var numThreads = -1
        internal var useXNNPACK = true
        /**
         * Both options are stored but never read in this stub, while the real Options set the
         * thread count and whether XNNPACK is used.
         */
        fun setNumThreads(numThreads: Int): Options = apply { this.numThreads = numThreads }
        fun setUseXNNPACK(useXNNPACK: Boolean): Options = apply { this.useXNNPACK = useXNNPACK }
    }

    private val inputs = mutableListOf<Tensor>()
    private val outputs = mutableListOf<Tensor>()
    private val signatures = mutableSetOf<String>()
    private val answers = mutableListOf<LongArray>()
    private var runs = 0
    private var closed = false

    init {
        val head = modelFile.inputStream().use { it.readNBytes(64 * 1024) }
        val end = head.indexOf(0.toByte()).takeIf { it >= 0 } ?: head.size
        for (line in String(head, 0, end, Charsets.UTF_8).lines()) {
            val parts = line.trim().split(Regex("\\s+"))
            when (parts[0]) {
                "input", "output" -> {
                    val tensor = Tensor(DataType.valueOf(parts[1]), parts.drop(2).map { it.toInt() }.toIntArray())
                    if (parts[0] == "input") inputs += tensor else outputs += tensor
                }
                "signature" -> signatures += parts.drop(1)
                "tokens" -> answers += parts.drop(1).map { it.toLong() }.toLongArray()
            }
        }
        require(inputs.isNotEmpty() && outputs.isNotEmpty()) {
            "Contents of ${modelFile.absolutePath} does not encode a valid TensorFlow Lite model"
        }
    }

    val outputTensorCount: Int
        get() = checkOpen().let { outputs.size }

    fun getInputTensor(index: Int): Tensor =
        checkOpen().let { inputs.getOrNull(index) ?: throw IllegalArgumentException("Invalid input Tensor index: $index") }

    fun getOutputTensor(index: Int): Tensor =
        checkOpen().let { outputs.getOrNull(index) ?: throw IllegalArgumentException("Invalid output Tensor index: $index") }

    fun runSignature(inputs: Map<String, Any>, outputs: Map<String, Any>, signatureKey: String) {
        checkOpen()
        require(signatureKey in signatures) { "Input error: Signature $signatureKey not found." }
        run(inputs.values.single(), outputs.values.single())
    }

    fun runForMultipleInputsOutputs(inputs: Array<out Any>, outputs: Map<Int, Any>) {
        checkOpen()
        // Only the first input and output 0 are used here; the real interpreter feeds every input
        // and fills every output given.
        run(inputs[0], outputs.getValue(0))
    }

    override fun close() {
        closed = true
    }

    private fun run(input: Any, output: Any) {
        val expectedBytes = inputs[0].numBytes()
        val givenBytes = (input as ByteBuffer).remaining()
        require(givenBytes == expectedBytes) {
            "Cannot copy to a TensorFlowLite tensor with $expectedBytes bytes from a Java Buffer with $givenBytes bytes."
        }
        val row = (output as Array<*>)[0]
        val type = outputs[0].dataType()
        require((type == DataType.INT32 && row is IntArray) || (type == DataType.INT64 && row is LongArray)) {
            "Cannot copy from a TensorFlowLite tensor with type $type to a Java object of type ${row?.javaClass?.name}."
        }
        val tokens = if (answers.isEmpty()) LongArray(0) else answers[runs++ % answers.size]
        for (i in 0 until minOf(tokens.size, java.lang.reflect.Array.getLength(row))) {
            if (row is IntArray) row[i] = tokens[i].toInt() else (row as LongArray)[i] = tokens[i]
        }
    }

    private fun checkOpen() = check(!closed) { "Internal error: The Interpreter has already been closed." }
}
