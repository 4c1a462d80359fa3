/*
 * Streams audio to the Alibaba NLS SpeechTranscriber and reports its replies through ICallback.
 * startRecognize registers a network listener and connects on the shared recognition executor, and
 * pushAudio queues sends on the same executor. Each send first waits up to about one second for
 * the TranscriptionStarted reply that enables audio. Replies pass through handlerReply, which
 * turns them into interim results, final sentences, errors or a single finish event. connectState,
 * isAudioAllowed, isRecognizing and isStoped are shared between the caller, the executor, network
 * callbacks and transcriber callbacks, and stopRecognize must come before completion for
 * onFinished to be reported.
 */
package com.fenrorex.aliyun.speech.recognize

import android.content.Context

import com.alibaba.idst.util.NlsClient
import com.alibaba.idst.util.SpeechTranscriber
import com.alibaba.idst.util.SpeechTranscriberCallback
import com.fenrorex.aliyun.speech.Token
import com.fenrorex.aliyun.speech.entity.Result
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.iso.LanguageISO
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

class LongRecognize(val context: Context, val config: Config): IRecognizer{
    private val TAG:String = "Provider 10,"
    private val client: NlsClient = NlsClient()
    private var transcriber: SpeechTranscriber? = null
    private var isAudioAllowed:Boolean = false

    override var isRecognizing:Boolean = false
    private var STATE_DISCONNECTED:Int = 0
    private val STATE_CONNECTING:Int = 1
    private val STATE_CONNECTED:Int = 2
    /**
     * Moves from disconnected to connecting in connect and to connected on TranscriptionStarted,
     * and falls back to disconnected on failure or channel close.
     */
    private var connectState: AtomicInteger = AtomicInteger(STATE_DISCONNECTED)
    private var iCallback:ICallback? = null

    internal var isNetworkValid:Boolean = true

    private var isFinished = false
    private var isStoped = false

    private fun registerNetworkListener() {
        Network.register(this.javaClass.name,object : Network.ICallback{
            override fun onNetworkTransform(connected: Boolean, type: Int) {
                isNetworkValid = connected
                if (connected) {
                    // Reconnecting after the network returns runs on a new thread, so it does not
                    // queue behind pending audio on the recognition executor.
                    if (isRecognizing)  Thread{ connect() }.start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        Network.unregister(this.javaClass.name)
    }

    internal fun connect() {
        if (!isNetworkValid) return
        // A failed token fetch or start, like onChannelClosed, returns the state to disconnected,
        // so that a later connect() tries again.
        if (connectState.compareAndSet(STATE_DISCONNECTED,STATE_CONNECTING)) {
            transcriber = client.createTranscriberRequest(transcriberCallback)
            // A missing token is reported as error 5001 and a nonzero start result as that code,
            // or -1 when no transcriber exists.
            val token:String? = Token.getToken(true)
            if (token != null) {
                transcriber?.setToken(token)
                transcriber?.setAppkey(getAppKey())
                transcriber?.enableIntermediateResult(true)
                transcriber?.enablePunctuationPrediction(true)
                transcriber?.enableInverseTextNormalization(true)
                val start: Int? = transcriber?.start()
                if (start != 0) {
                    connectState.set(STATE_DISCONNECTED)
                    setError(start ?: -1)
                }
            } else {
                connectState.set(STATE_DISCONNECTED)
                setError(5001)
            }
        }
    }

    override fun startRecognize() {
        isRecognizing = true
        registerNetworkListener()
        getThread().execute {
            connect()
        }
    }


    override fun stopRecognize() {
        // isStoped is set at once so that isAllowedSend stops trying to reconnect, while
        // isRecognizing is cleared in a task on the executor that runs the audio sends.
        isStoped = true
        unregisterNetworkListener()
        if (isRecognizing){
            getThread().execute(){
                isRecognizing = false
                transcriber?.stop()
            }
        }
    }

    override fun pushAudio(audio: ByteArray) {
        getThread().execute {
            if (isAllowedSend()) {
                // A missing transcriber counts as -1, so it is reported as send failure 5022 like
                // a negative return.
                val send: Int = transcriber?.sendAudio(audio) ?: -1
                if (send < 0) {
                    setError(5022)
                    Logger.w("$TAG send audio failure")
                }
            }
        }
    }

    override val languageId: Int
        get() = config.language.id

    override fun setCallback(callback: ICallback?) {
        iCallback = callback
    }

    override fun destroy() {
        isRecognizing = false
        unregisterNetworkListener()
        // Clears every pending task on the shared recognition executor, including audio sends and
        // any queued stop.
        getThread().queue.clear()
        transcriber?.stop()
        client.release()
    }

    /**
     * When audio is not yet allowed, this tries to connect and then blocks the executor thread for
     * up to 1000 ms; the audio is dropped if TranscriptionStarted has not arrived by then.
     */
    private fun isAllowedSend(): Boolean {
        if (isRecognizing && !isAudioAllowed && !isStoped) {
            connect()
            waitSend(1000)
        }
        return isRecognizing && isAudioAllowed
    }

    private fun handlerReply(code: Int, message: String?) {
        try {
            // Only status 20000000 has its message parsed by header name; any other code goes to
            // setError, and parse failures are only logged.
            when (code) {
                20000000 -> {
                    if (message != null) {
                        val result = GsonFactory.getGson().fromJson(message, Result::class.java)
                        val text: String? = result?.payload?.result
                        when (result.header.name) {
                            "TranscriptionResultChanged" -> {
                                if (!text.isNullOrEmpty()) iCallback?.onInterimResults(config.sessionId,languageId, text)
                            }
                            "SentenceEnd" -> {
                                if (!text.isNullOrEmpty()) iCallback?.onResult(RecognitionResult(config.language,text,config.sessionId,isStream(),true))
                            }
                            "TranscriptionStarted" -> {
                                // Audio sending is enabled only by this reply, not by a successful
                                // start() call.
                                isAudioAllowed = true
                                connectState.set(STATE_CONNECTED)
                                Logger.i("${TAG} on transcription started")
                            }
                            "TranscriptionCompleted" -> {
                                submitFinished()
                            }
                        }
                    }
                }
                else -> setError(code)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("$TAG handler reply exception, ${e.message}, $message")
        }
    }

    /**
     * Both TranscriptionCompleted and onChannelClosed can land here; isFinished makes sure
     * onFinished fires once, and only after recognition has been stopped.
     */
    private fun submitFinished() {
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    private val transcriberCallback: SpeechTranscriberCallback =
            object : SpeechTranscriberCallback {
                override fun onTranscriptionStarted(msg: String?, code: Int) {
                    handlerReply(code, msg)
                }

                override fun onTranscriptionResultChanged(msg: String?, code: Int) {
                    handlerReply(code, msg)
                }

                override fun onSentenceBegin(msg: String?, code: Int) {
                    handlerReply(code, msg)
                }

                override fun onSentenceEnd(msg: String?, code: Int) {
                    handlerReply(code, msg)
                }

                override fun onTranscriptionCompleted(msg: String?, code: Int) {
                    handlerReply(code, msg)
                }

                override fun onTaskFailed(msg: String?, code: Int) {
                    Logger.w("$TAG on task failed, code : $code, message : $msg")
                    setError(code)
                }

                override fun onChannelClosed(msg: String?, code: Int) {
                    connectState.set(STATE_DISCONNECTED)
                    Logger.w("$TAG on channel close, code : $code, message : $msg")
                    submitFinished()
                }
            }

    /**
     * Every error also blocks further audio until the next TranscriptionStarted reply.
     */
    private fun setError(code: Int) {
        Logger.w("$TAG error : ${code}")
        isAudioAllowed = false
        iCallback?.onError(config.sessionId, code)
    }

    /**
     * With 1000 ms and a 10 ms step, the loop sleeps at most 100 times, and it leaves early once
     * connected or when recognition ends.
     */
    private fun waitSend(timeMS:Long) {
        val delay:Long = 10
        var count:Long = timeMS / delay
        while (connectState.get() != STATE_CONNECTED && isRecognizing) {
            if (count-- <= 0)  break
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
     * Marks final results as streaming only for recognition mode 1.
     */
    private fun isStream(): Boolean {
        return (config.recogMode) == 1
    }

    /**
     * The app key is the language field of the recognize ISO entry for provider 10 and this
     * language id, or an empty string when no entry is found.
     */
    private fun getAppKey(): String {
        val recognizeISO: LanguageISO? = ConfigUtils.getRecognizeISO(context, 10, config.language.id)
        return recognizeISO?.language ?: ""
    }

    /**
     * Every executor call here goes through the one recognition thread pool from ExecutorManager,
     * so connect, sends and stop are all submitted to it.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().getRecognitionThread()
    }
}
