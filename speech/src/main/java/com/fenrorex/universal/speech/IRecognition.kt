// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/** A recognition engine as the host drives it. */
interface IRecognition {
    /**
     * Returns an IRecognition so the setters can be chained, as the test does with synthesis.
     */
    fun callback(callback: IRecognitionCallback): IRecognition

    fun startRecognition(config: RecognizeConfig)

    fun updateConfig(config: RecognizeConfig): IRecognition

    fun writeAudio(audio: ByteArray?)

    fun stopRecognition()

    /**
     * Null means the engine has no answer for the key; the provider's engine answers only two
     * keys.
     */
    fun getExtra(key: String): String?

    fun setExtra(key: String, value: String) {
    }

    fun destroy()
}

interface IRecognitionCallback {
    fun onBeginSpeech(sessionId: Int)

    fun onEndSpeech(sessionId: Int)

    fun onInterimResult(result: InterimRecognizeResult)

    fun onResult(result: RecognitionResult)

    fun onError(sessionId: Int, code: Int)

    fun onFinished(sessionId: Int)

    fun onVolume(sessionId: Int, volume: Int)
}

/** recognizeMode: 0 short, 1 stream, 2 the file at filePath. */
class RecognizeConfig(val sessionId: Int, val recognizeMode: Int, val language: Language,
                      val extend: Map<String, String>?, val filePath: String?)

/**
 * The final result carries the whole Language, while the interim one carries only its id.
 */
class RecognitionResult(val language: Language, val text: String, val sessionId: Int, val isStream: Boolean, val isFinal: Boolean)

/**
 * text may be null here, unlike in the final result.
 */
class InterimRecognizeResult(val sessionId: Int, val languageId: Int, val text: String?, val isStream: Boolean)
