/*
 * Adapts the ISynthesis interface onto one Synthesis engine, which is built from the application
 * context when the object is constructed. The configuration methods set engine options or
 * callbacks and return this, so calls can be chained before a synthesis is started. The control
 * methods forward to the engine and report true without checking what the engine did.
 */
package com.fenrorex.aliyun.speech.synthesis

import android.content.Context

import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData

import java.util.concurrent.atomic.AtomicBoolean

/**
 * ISynthesis implementation that delegates to the Aliyun [Synthesis] engine.
 */
class AliyunSynthesis(private val context: Context) : ISynthesis {

    private var mSynthesis: Synthesis? = null
    private var mContext: Context? = null
    private var mIsStarted = AtomicBoolean(false)

    init {
        // Keeping the application context rather than the passed one stops the engine from holding
        // on to an activity.
        mContext = this.context.applicationContext
        mSynthesis = Synthesis(mContext!!)
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        mSynthesis?.apply {
            isCleanPlay = clean
        }
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        mSynthesis?.apply {
            this.autoPlay = autoPlay
        }
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        mSynthesis?.apply {
            callBack(callback)
        }
        return this
    }

    override fun destroy() {
        mSynthesis?.apply {
            releaseSynthesis()
        }
    }

    /**
     * Returns true even when the engine is null, so the result does not tell whether the data was
     * accepted.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        mSynthesis?.apply {
            putSynthesis(data)
        }
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // Stopping first ends whatever the engine is doing before the new data is handed over.
        mSynthesis?.apply {
            stopSynthesis()
        }
        mSynthesis?.apply {
            startSynthesis(data)
        }
        return true
    }

    override fun stopSynthesis() {
        mSynthesis?.apply {
            stopSynthesis()
        }
        mIsStarted.set(false)
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        mSynthesis?.apply {
            setTTSAudioCallBack(callback)
        }
        return this
    }
}
