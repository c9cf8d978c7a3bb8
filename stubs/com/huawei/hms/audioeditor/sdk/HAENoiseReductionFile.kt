// Stand-in for Huawei's audio editor SDK (not served here): reduces the noise of a 16-bit PCM WAV file
// with a noise gate, on a thread of its own, and reports through ChangeSoundCallback.
package com.huawei.hms.audioeditor.sdk

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

class HAENoiseReductionFile {

    fun applyAudioFile(inAudioPath: String, outAudioDir: String, outAudioName: String, callback: ChangeSoundCallback) {
        Thread {
            try {
                val output = File(outAudioDir, outAudioName)
                if (reduceNoise(File(inAudioPath), output, callback)) {
                    callback.onSuccess(output.path)
                } else {
                    callback.onFail(ERROR_UNSUPPORTED_FORMAT)
                }
            } catch (e: IOException) {
                callback.onFail(ERROR_FILE)
            } catch (e: IndexOutOfBoundsException) {
                callback.onFail(ERROR_UNSUPPORTED_FORMAT)
            }
        }.start()
    }

    // Windows whose level stays below twice the quietest tenth's level are taken as noise and lowered.
    private fun reduceNoise(input: File, output: File, callback: ChangeSoundCallback): Boolean {
        val bytes = input.readBytes()
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return false
        var pos = 12
        var format = 0
        var channels = 0
        var sampleRate = 0
        var bits = 0
        var samples: ShortArray? = null
        while (pos + 8 <= bytes.size && samples == null) {
            val size = wav.getInt(pos + 4)
            if (size < 0) break
            when (String(bytes, pos, 4)) {
                "fmt " -> {
                    format = wav.getShort(pos + 8).toInt()
                    channels = wav.getShort(pos + 10).toInt()
                    sampleRate = wav.getInt(pos + 12)
                    bits = wav.getShort(pos + 22).toInt()
                }
                "data" -> samples = ShortArray(minOf(size, bytes.size - pos - 8) / 2) { wav.getShort(pos + 8 + 2 * it) }
            }
            pos += 8 + size + (size and 1)
        }
        if (samples == null || samples.isEmpty() || format != 1 || bits != 16 || channels < 1 || sampleRate < 1) return false

        val window = maxOf(1, sampleRate * channels * WINDOW_MS / 1000)
        val starts = samples.indices step window
        val levels = starts.map { start ->
            val end = minOf(start + window, samples.size)
            sqrt((start until end).sumOf { samples[it].toDouble() * samples[it] } / (end - start))
        }
        val threshold = 2 * levels.sorted()[levels.size / 10]
        var reported = -1
        starts.forEachIndexed { i, start ->
            if (levels[i] < threshold) {
                for (j in start until minOf(start + window, samples.size)) samples[j] = (samples[j] * NOISE_GAIN).toInt().toShort()
            }
            val progress = (i + 1) * 100 / levels.size
            if (progress != reported) {
                callback.onProgress(progress)
                reported = progress
            }
        }

        val out = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
            .putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { out.putShort(it) }
        output.parentFile?.mkdirs()
        output.writeBytes(out.array())
        return true
    }

    private companion object {
        const val ERROR_FILE = 1001
        const val ERROR_UNSUPPORTED_FORMAT = 1002
        const val WINDOW_MS = 20
        const val NOISE_GAIN = 0.1
    }
}
