/*
 * Contract for a speech engine: start, stop, audio push, callback wiring, and state and language
 * queries.
 */
package com.fenrorex.aliyun.speech.recognize

interface IRecognizer{
    //开始音频识别
    fun startRecognize()

    fun stopRecognize()

    fun pushAudio(audio:ByteArray)

    val isRecognizing: Boolean

    fun setCallback(callback:ICallback?)

    fun destroy()

    val languageId: Int
}
