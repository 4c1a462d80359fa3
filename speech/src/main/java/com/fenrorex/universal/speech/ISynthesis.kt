// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/** A synthesis engine as the host drives it. */
interface ISynthesis {
    fun callback(callback: ISynthesisCallback): ISynthesis

    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis

    fun autoPlay(autoPlay: Boolean): ISynthesis

    fun autoCleanPlay(clean: Boolean): ISynthesis

    fun startSynthesis(data: SynthesisData): Boolean

    /**
     * Per the provider test, this queues data behind the text being spoken instead of stopping it.
     */
    fun putSynthesis(data: SynthesisData): Boolean

    fun stopSynthesis()

    fun destroy()
}

interface ISynthesisCallback {
    fun onStarted(session: Int)

    fun onPCMAudio(audio: ByteArray)

    fun onMP3Audio(audio: ByteArray)

    fun onPaused()

    fun onResumed()

    fun onFinished()

    fun onError(session: Int, code: Int)
}

/** type 2: the file at path holds the whole text's audio. */
interface ITTSAudioCallback {
    /**
     * With type 2, the file at path can be read whole once this is called.
     */
    fun onTTSAudio(sessionId: Int, type: Int, path: String)
}

/**
 * extend is the one var, so it can be swapped after the data is built.
 */
data class SynthesisData(val text: String, val sessionId: Int, val language: Language, var extend: MutableMap<String, String>? = null)
