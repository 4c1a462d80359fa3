package com.fenrorex.aliyun.speech.synthesis

import com.fenrorex.universal.speech.ISynthesisCallback

/**
 * AliyunSynthesisCallBack extends ISynthesisCallback with an extra callback.
 */
interface AliyunSynthesisCallBack : ISynthesisCallback{

    /**
     * Extra signal beyond ISynthesisCallback, for callers that use the Aliyun engine directly.
     */
    fun tempFinish()
}
