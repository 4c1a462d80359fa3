/*
 * Adapts the generic IRecognition interface to the local Recognizer: it turns a RecognizeConfig
 * into a Config, drives Recognizer start, audio, update and stop, and implements ICallback so that
 * recognizer events reach the registered IRecognitionCallback. Modes 0 and 1 take live audio
 * through writeAudio until stopRecognition is called. Mode 2 reads a whole audio file, feeds it
 * and stops at once. The isRecognizing flag is the shared state that gates audio input and decides
 * whether stopping still reports end of speech and stops the Recognizer, so callback() should be
 * set before startRecognition for onBeginSpeech to be delivered.
 */
package com.fenrorex.aliyun.speech.recognize

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.vad.VadConfig
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils

class AliyunRecognition(private val context: Context) : IRecognition, ICallback {

    private val mRecognizer: Recognizer = Recognizer(context)
    private var callback: IRecognitionCallback? = null
    private var mConfig: RecognizeConfig? = null
    private var isRecognizing: Boolean = false
    private val VOLUME_MEASURE_MAX: Int = 4096
    private var langId: Int = -1

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        stopRecognition()
    }

    fun getRecognitionMode(): Int {
        return mConfig?.recognizeMode ?: -1
    }

    fun isRecognition(): Boolean {
        return isRecognizing
    }

    /**
     * Fixed capability answers: auto restart is reported as "0" and external audio support as "1",
     * and any other key gives null.
     */
    override fun getExtra(key: String): String? {
        when (key) {
            "asr_auto_restart" -> return "0"
            "asr_support_external_audio" -> return "1"
        }
        return null
    }

    override fun setExtra(key: String, value: String) {
        super.setExtra(key, value)
    }

    /**
     * VAD settings are not a RecognizeConfig field of their own and are parsed from its extend
     * value.
     */
    private fun toConfig(config: RecognizeConfig): Config {
        return Config(context, config.sessionId, config.recognizeMode, config.language).apply {
            this.vadConfig = VadConfig.toConfig(config.extend)
        }
    }

    /**
     * A mode other than 0, 1 or 2 sets the recognizing flag and stores the config but starts
     * nothing.
     */
    override fun startRecognition(config: RecognizeConfig) {
        mConfig = config
        isRecognizing = true
        langId = config.language.id
        when (config.recognizeMode) {
            0,
            1 -> {
                callback?.onBeginSpeech(config.sessionId)
                mRecognizer.startRecognize(toConfig(config), this)
            }
            // audio file: feed the whole file, then stop
            2 -> {
                mRecognizer.startRecognize(toConfig(config), this)
                config.filePath?.let {
                    if (it.isNotEmpty()) FileUtils.fileToBytes(config.filePath)?.let {  writeAudio(it) }
                }
                stopRecognition()
            }
        }
    }

    /**
     * The config is always replaced, but the Recognizer is only updated in stream mode 1 while
     * recognizing and when the language changed; for example, old id 3 and new id 5 trigger an
     * update, while 3 and 3 only log.
     */
    override fun updateConfig(config: RecognizeConfig):IRecognition {
        val langId: Int = mConfig?.language?.id ?: -1
        mConfig = config
        if (isRecognition()) {
            if (config.recognizeMode == 1) {
                if (config.language.id != langId) {
                    mRecognizer.updateConfig(toConfig(config))
                } else {
                    Logger.i("ws update config, language equal")
                }
            } else {
                Logger.i("ws update config, no stream mode")
            }
        } else {
            Logger.i("ws update config, no recognizing")
        }
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
        // writeAudio is a no-op unless started; mode 2 feeds its file through here, passing this
        // check because startRecognition sets the flag before feeding it.
        if (!isRecognizing || audio == null || audio.isEmpty()) return
        when (mConfig?.recognizeMode) {
            0,
            1,
            2 -> mRecognizer.putAudio(audio)
        }
    }

    /**
     * onEndSpeech and the Recognizer stop happen only on the first call after a start; later calls
     * just clear the flag again.
     */
    override fun stopRecognition() {
        if (isRecognizing) {
            callback?.onEndSpeech(getSessionId())
            mRecognizer.stopRecognize()
        }
        isRecognizing = false
    }

    override fun onResult(result: RecognitionResult) {
        callback?.onResult(result)
    }

    override fun onInterimResults(session: Int, langId: Int, text: String?) {
        // Interim text is marked as streaming only when the current mode is 1.
        callback?.onInterimResult(
                InterimRecognizeResult(session, langId, text, mConfig?.recognizeMode == 1))
    }

    override fun onError(session: Int, code: Int) {
        callback?.onError(session, code)
    }

    override fun onFinished(session: Int) {
        callback?.onFinished(session)
    }

    override fun onVolume(session: Int, volume: Int) {
        callback?.onVolume(session,volume)
    }


    private fun measeVolume(audio: ByteArray) {
        val length = audio.size
        if (length > 0) {
            // At most the first 4096 bytes are measured; a 10000 byte buffer is cut to 4096, and a
            // 1000 byte buffer is used whole.
            val volume: Int = Utils.volumeMeasure(if (length >= VOLUME_MEASURE_MAX) {
                audio.copyOfRange(0, VOLUME_MEASURE_MAX)
            } else {
                audio
            })
            callback?.onVolume(getSessionId(),volume)
        }
    }

    /**
     * -1 stands for the session id before any config has been set.
     */
    private fun getSessionId(): Int {
        return mConfig?.sessionId ?: -1
    }
}
