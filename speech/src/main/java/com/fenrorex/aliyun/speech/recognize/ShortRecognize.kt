/*
 * Streams audio to the NLS speech recognizer for one configured language and session, and reports
 * interim results, final results, errors and the finish to an ICallback. Connecting, sending and
 * stopping are queued as tasks on the recognition executor, so audio pushed after startRecognize
 * is handled after the connect it queued. The connection state goes from disconnected to
 * connecting in connect, to connected when a RecognitionStarted reply arrives, and back to
 * disconnected when the channel closes. Sending waits on that state. While recognizing, a network
 * listener reconnects when the network comes back.
 */
package com.fenrorex.aliyun.speech.recognize

import android.content.Context

import com.alibaba.idst.util.NlsClient
import com.alibaba.idst.util.SpeechRecognizer
import com.alibaba.idst.util.SpeechRecognizerCallback
import com.fenrorex.aliyun.speech.Token
import com.fenrorex.aliyun.speech.entity.Result
import com.fenrorex.logger.Logger
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

/** 精简录音识别 */
class ShortRecognize(val context: Context, val config: Config): IRecognizer {

    private val TAG = "Provider 10,"
    private val client = NlsClient()
    private var recognizer: SpeechRecognizer? = null
    private var isAudioAllowed = false
    override var isRecognizing = false
    private var STATE_DISCONNECTED = 0
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 2
    /**
     * Only the caller that moves this from disconnected to connecting creates a request, so a
     * connect made while connecting or connected does nothing.
     */
    private var connectState = AtomicInteger(STATE_DISCONNECTED)
    private var iCallback: ICallback? = null
    /**
     * Set by stopRecognize and never cleared, so after a stop isAllowedSend no longer tries to
     * reconnect.
     */
    private var isStoped = false
    private var isNetworkValid = true
    /**
     * Makes onFinished fire at most once per instance.
     */
    private var isFinished = false

    override val languageId: Int
        get() = config.language.id

    override fun setCallback(callback: ICallback?) {
        iCallback = callback
    }

    private fun registerNetworkListener() {
        val name = javaClass.name
        Network.register(name, object : Network.ICallback {
            override fun onNetworkTransform(connected: Boolean, type: Int) {
                isNetworkValid = connected
                if (connected && isRecognizing) {
                    // Reconnect once the network is available again
                    Thread { this@ShortRecognize.connect() }.start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        val name = javaClass.name
        Network.unregister(name)
    }

    fun connect() {
        if (!isNetworkValid) {
            return
        }
        // A repeated connect from the network listener, from isAllowedSend or from the queued task
        // cannot open a second request while one is pending.
        if (connectState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            recognizer = client.createRecognizerRequest(recognizerCallback);
            val token = Token.getToken(true)
            // Without a token the request is never started and error 5001 is reported.
            if (token != null) {
                recognizer?.setToken(token)
                recognizer?.setAppkey(getAppKey())
                recognizer?.enableIntermediateResult(true)
                recognizer?.enablePunctuationPrediction(true)
                recognizer?.enableInverseTextNormalization(true)
                recognizer?.enableVoiceDetection(true)
                recognizer?.setMaxStartSilence(3000)
                recognizer?.setMaxEndSilence(1800)
                // A null request maps to -1, so it is treated as a failed start.
                val ret = recognizer?.start() ?: -1
                if (ret != 0) {
                    setError(ret)
                }
            } else {
                setError(5001)
            }
        }
    }

    override fun startRecognize() {
        isRecognizing = true
        registerNetworkListener()
        // Drops tasks still pending on the executor before this session's connect is queued.
        getThread().queue?.clear()
        getThread().execute { connect()}
    }

    override fun stopRecognize() {
        isStoped = true
        unregisterNetworkListener()
        if (isRecognizing) {
            // isRecognizing is cleared on the executor, so audio tasks queued before the stop
            // still run first, and audio tasks queued after it are refused by isAllowedSend.
            getThread().execute {
                isRecognizing = false
                recognizer?.stop()
            }
        }
    }

    override fun pushAudio(audio: ByteArray) {
        if (!isRecognizing) {
            return
        }
        getThread().execute {
            if (isAllowedSend()) {
                val ret = recognizer?.sendAudio(audio) ?: -1
                // A negative return reports 5022, which in single-shot mode also stops the session
                // through setError.
                if (ret < 0) {
                    setError(5022)
                    Logger.w(TAG + " send audio failure")
                }
            }
        }
    }

    override fun destroy() {
        isRecognizing = false
        unregisterNetworkListener()
        // Unlike stopRecognize, this clears the pending tasks and stops the request on the calling
        // thread.
        getThread().queue?.clear()
        recognizer?.stop()
        client.release()
    }

    private fun isAllowedSend(): Boolean {
        // If the server has not yet confirmed a start, try to connect and wait up to 1000 ms; a
        // chunk that is still not allowed after that is dropped.
        if (isRecognizing && !isAudioAllowed && !isStoped) {
            connect()
            waitSend(1000)
        }
        return isRecognizing && isAudioAllowed
    }

    private fun submitFinished() {
        // Finishing is reported only once recognition has been turned off.
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    private val recognizerCallback = object: SpeechRecognizerCallback {

        override fun onRecognizedResultChanged(msg: String?, code: Int) {
            handlerReply(code, msg)
        }

        override fun onRecognizedCompleted(msg: String?, code: Int) {
            handlerReply(code, msg)
        }

        override fun onTaskFailed(msg: String?, code: Int) {
            Logger.w(TAG + " on task failed, code : $code" + ", message : $msg")
            setError(code)
        }

        override fun onChannelClosed(msg: String?, code: Int) {
            // Going back to disconnected lets the next connect create a fresh request.
            connectState.set(STATE_DISCONNECTED)
            Logger.w(TAG + " on channel close, code : $code" + ", message : $msg")
        }

        override fun onRecognizedStarted(msg: String?, code: Int) {
            handlerReply(code, msg)
        }
    }

    private fun handlerReply(code: Int, message: String?) {
        try {
            when (code) {
                // Only replies with this code are parsed; any other code goes to setError.
                20000000 -> {
                    if (message != null) {
                        val result = GsonFactory.getGson().fromJson(message, Result::class.java)
                        val text = result?.payload?.result
                        when (result.header.name) {
                            "RecognitionStarted" -> {
                                isAudioAllowed = true
                                connectState.set(STATE_CONNECTED)
                                Logger.i("$TAG on transcription started")
                            }
                            "RecognitionCompleted" -> {
                                if (text != null && text.isNotEmpty()) {
                                    iCallback?.onResult(RecognitionResult(config.language, text, config.sessionId, isStream(), true))
                                }
                                // While still recognizing, the next chunk goes through
                                // isAllowedSend's connect-and-wait path instead of being sent on
                                // the completed request.
                                if (isRecognizing) {
                                    isAudioAllowed = false
                                }
                                submitFinished()
                            }
                            "RecognitionResultChanged" -> {
                                if (text != null && text.isNotEmpty())
                                    iCallback?.onInterimResults(config.sessionId, languageId, text)
                            }
                        }
                    }
                }
                else -> {
                    setError(code)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG + " handler reply exception, ${e.message}, $message")
        }
    }

    private fun setError(code: Int) {
        Logger.w("$TAG error : $code")
        // In single-shot mode, every error except 41010105 stops the session. In stream mode, or
        // for that code, only sending is paused, so later audio tries to reconnect. onError is
        // reported in both cases.
        if (!isStream() && code != 41010105) {
            stopRecognize()
        } else {
            isAudioAllowed = false
        }
        iCallback?.onError(config.sessionId, code)
    }

    private fun waitSend(timeMS: Long) {
        val delay: Long = 10
        var count = timeMS / delay
        // With 1000 ms this makes at most 100 polls of 10 ms each, and ends early once connected
        // or once recognition stops.
        while (connectState.get() != STATE_CONNECTED && isRecognizing && count-- > 0) {
            sleep(delay)
        }
    }

    private fun sleep(timeMS: Long) {
        try {
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * recogMode 1 counts as streaming here, the same value Recognizer uses to pick LongRecognize.
     */
    private fun isStream() = config.recogMode == 1

    private fun getAppKey(): String {
        return ConfigUtils.getRecognizeISO(context, 10, config.language.id)?.language ?: ""
    }

    /**
     * Every task this class queues runs on this executor, in order.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }
}
