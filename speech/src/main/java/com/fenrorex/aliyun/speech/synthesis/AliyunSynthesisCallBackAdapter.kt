/*
 * Forwards each ISynthesisCallback event unchanged to the wrapped callback, and drops it silently
 * when that callback is null. tempFinish is left abstract, so a subclass only has to supply that
 * extra event.
 */
package com.fenrorex.aliyun.speech.synthesis

import com.fenrorex.universal.speech.ISynthesisCallback

/**
 * AliyunSynthesisCallBackAdapter forwards each callback to the wrapped ISynthesisCallback, if any.
 */
abstract class AliyunSynthesisCallBackAdapter(private var callback: ISynthesisCallback?) : AliyunSynthesisCallBack {

    override fun onError(session: Int, code: Int) {
        this.callback?.onError(session, code)
    }

    override fun onFinished() {
        this.callback?.onFinished()
    }

    /**
     * The audio array is passed on as the same reference, not copied.
     */
    override fun onMP3Audio(audio: ByteArray) {
        this.callback?.onMP3Audio(audio)
    }

    override fun onPCMAudio(audio: ByteArray) {
        this.callback?.onPCMAudio(audio)
    }

    override fun onPaused() {
        this.callback?.onPaused()
    }

    override fun onResumed() {
        this.callback?.onResumed()
    }

    override fun onStarted(session: Int) {
        this.callback?.onStarted(session)
    }

}
