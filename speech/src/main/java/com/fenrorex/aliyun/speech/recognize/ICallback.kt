/*
 * Receives recognizer events, meaning final and interim text, error codes, completion and volume,
 * each tagged with a session id, which AliyunRecognition forwards to its IRecognitionCallback.
 */
package com.fenrorex.aliyun.speech.recognize

import com.fenrorex.universal.speech.RecognitionResult

interface ICallback {

    /**
     * 识别结果
     */
    fun onResult(result: RecognitionResult)

    /**
     * 识别中间结果
     */
    fun onInterimResults(session: Int, langId: Int, text: String?)

    /**
     * 错误
     */
    fun onError(session: Int, code: Int)

    /**
     * 识别结束
     */
    fun onFinished(session: Int)

    /**
     * 音量变化
     */
    fun onVolume(session: Int, volume: Int)
}
