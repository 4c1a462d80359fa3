// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.entity.iso.LanguageISO
import java.io.File
import kotlin.math.sqrt

/**
 * Reads the language table speech_languages.tsv shipped with the provider: a row a provider and
 * language id, with the recognition app key, the synthesis app key and the voice.
 */
object ConfigUtils {
    private val rows: List<List<String>> by lazy {
        // Fields are split on tabs, so no field can hold a tab.
        ConfigUtils::class.java.getResourceAsStream("/speech_languages.tsv")!!.bufferedReader().readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split("\t") }
    }

    /**
     * Provider and language id are compared as text, and the first matching row wins.
     */
    private fun row(provider: Int, languageId: Int) = rows.firstOrNull { it[0] == provider.toString() && it[1] == languageId.toString() }

    fun getRecognizeISO(context: Context, provider: Int, languageId: Int) = row(provider, languageId)?.let { LanguageISO(it[2], "") }

    /**
     * Column 3 is the synthesis app key and column 4 the voice, so such a row needs five fields.
     */
    fun getSynthesisISO(context: Context, provider: Int, languageId: Int) = row(provider, languageId)?.let { LanguageISO(it[3], it[4]) }
}

object FileUtils {
    /** The whole file, or null where it can't be read. */
    fun fileToBytes(path: String?): ByteArray? = path?.let { runCatching { File(it).readBytes() }.getOrNull() }
}

object Utils {
    /** The volume of 16-bit little-endian PCM, 0 to 100: its RMS as a share of full scale. */
    fun volumeMeasure(audio: ByteArray): Int {
        var sum = 0.0
        for (i in 0 until audio.size / 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign, so a sample runs
            // from -32768 to 32767; bytes 0x00, 0x80 give -32768.
            val sample = (audio[2 * i].toInt() and 0xff) or (audio[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        // An odd last byte is dropped, and under 2 bytes gives 0, not a division by zero. Samples
        // all 16384 give 16384 * 100 / 32768 = 50.
        return if (audio.size < 2) 0 else (sqrt(sum / (audio.size / 2)) * 100 / 32768).toInt()
    }
}

object SpeechUtils {
    private const val BREAKS = "。！？；，.!?;,"

    /** Cuts text into pieces of at most max characters, each ending after a break where one falls in reach. */
    fun splitSpeakText(text: String, max: Int): List<String> {
        val pieces = ArrayList<String>()
        var rest = text
        while (rest.length > max) {
            // The +1 keeps the break with its piece, and -1 + 1 = 0 means no break, so the cut
            // falls at max. "Hi, there you" with max 8 gives "Hi,", " there y", "ou".
            val end = rest.substring(0, max).indexOfLast { it in BREAKS } + 1
            pieces.add(rest.substring(0, if (end > 0) end else max))
            rest = rest.substring(pieces.last().length)
        }
        // A blank tail is dropped, so empty or blank text gives an empty list. max must be at
        // least 1.
        if (rest.isNotBlank()) pieces.add(rest)
        return pieces
    }
}
