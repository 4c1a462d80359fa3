package com.fenrorex.aliyun.speech.recognize

import android.content.Context

import com.fenrorex.logger.Logger

class Recognizer(private val context: Context) {

    private var mChannel: IRecognizer? = null
    private var iCallback: ICallback? = null

    fun startRecognize(config: Config, callback: ICallback?) {
        // Destroy the current channel before replacing it: its request is stopped here, as a stop
        // queued on the shared thread would be dropped by the new channel's start, and its client
        // is released, so an old session cannot keep running next to the new one.
        mChannel?.destroy()
        mChannel?.stopRecognize()
        iCallback = callback
        mChannel = getRecognizer(config)
        mChannel?.setCallback(callback)
        mChannel?.startRecognize()
    }

    fun updateConfig(config: Config) {
        Logger.i("provider 10 update config")
        // With no channel, or one that is not recognizing, a new config always starts a fresh
        // session.
        if (mChannel?.isRecognizing != true) {
            startRecognize(config, iCallback)
            return
        }
        // A running session in the same language is kept as is; only a language change restarts
        // it.
        if (mChannel != null && mChannel!!.languageId == config.language.id) {
            return
        }
        startRecognize(config, iCallback)
    }

    fun stopRecognize() {
        mChannel?.stopRecognize()
    }

    fun putAudio(audio: ByteArray) {
        mChannel?.pushAudio(audio)
    }

    private fun getRecognizer(config: Config): IRecognizer {
        return if (config.recogMode == 1) LongRecognize(context, config)
                else ShortRecognize(context, config)
    }
}
