/*
 * Turns text into speech through the Alibaba Cloud NLS SDK and plays the returned PCM audio. The
 * base class splits text into queued chunks, and startSynthesis or putSynthesis runs on the
 * synthesis executor. perfomSynthesis sends the head chunk as one request. When that request's
 * channel closes, MyCallback calls tempFinish, which posts perfomSynthesis on the private handler
 * thread, so chunks run one after another until the queue is empty. Audio frames go to the client
 * callback, to the PCMPlayer when autoPlay is on, and into a shared cache file for split text.
 * callBack must be set before starting, or the chain never advances past the first chunk.
 */
package com.fenrorex.aliyun.speech.synthesis

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.alibaba.idst.util.NlsClient
import com.alibaba.idst.util.SpeechSynthesizer
import com.alibaba.idst.util.SpeechSynthesizerCallback
import com.fenrorex.aliyun.speech.Token
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class Synthesis(private val context: Context) : SynthesisApi() {

    companion object {
        const val TAG = "aliyun_synthesis"
    }

    /**
     * When true, putSynthesis drops queued chunks and buffered player audio before adding new
     * text; when false, new text waits behind the queued chunks.
     */
    var isCleanPlay: Boolean = true
    /**
     * Read each time perfomSynthesis starts a chunk; when false, audio reaches only the callbacks
     * and the cache file, not the player.
     */
    var autoPlay: Boolean = true

    /**
     * Set when a request starts and cleared on completion, failure or channel close; putSynthesis
     * starts a request directly only while it is false.
     */
    private val mIsSpeeking = AtomicBoolean(false)

    private var mPlayer: PCMPlayer? = null

    private var speechSynthesizer: SpeechSynthesizer? = null
    private var client: NlsClient? = null
    private var mSynthesisCallback: AliyunSynthesisCallBack? = null

    private var mTTSAudioCallBack: ITTSAudioCallback? = null

    /**
     * Frames written to the player minus player finish events; onFinished fires only once this
     * reaches zero or below for a completed session.
     */
    private var count = AtomicInteger(0)

    private var isCompleted = AtomicBoolean(false)

    /**
     * Bound to a dedicated thread where each next chunk is started after the previous channel
     * closes.
     */
    private var mHandler: Handler? = null

    private var mHandThread: HandlerThread? = null

    /**
     * The player starts here and stays in use until releaseSynthesis destroys it.
     */
    init {
        client = NlsClient()
        mPlayer = PCMPlayer()
        mPlayer?.callback(object : IPlayerCallback {
            override fun onPlayerStarted(sessionId: Int) {
            }

            // Reports the end only when the session's resource entry is completed and no written
            // frames remain outstanding.
            override fun onPlayerFinished(sessionId: Int) {
                count.decrementAndGet()
                mSynthesisMap.get(sessionId)?.let {
                    if (it.isCompleted() && count.get() <= 0) {
                        mSynthesisCallback?.onFinished()
                    }
                }
            }

            override fun onPlayerFailure(sessionId: Int, error: Int) {
                mSynthesisCallback?.onError(sessionId, error)
            }
        })
        mPlayer?.startPlay()
        mHandThread = HandlerThread("aliyun_module")
        mHandThread?.start()
        mHandler = Handler(mHandThread!!.looper)
    }

    fun setTTSAudioCallBack(mTTSAudioCallBack: ITTSAudioCallback) {
        this.mTTSAudioCallBack = mTTSAudioCallBack
    }

    fun clearPalyer() {
        mPlayer?.cleanPlay()
    }

    fun isSpeek() = mIsSpeeking.get()

    fun callBack(callback: ISynthesisCallback?) {
        mSynthesisCallback = object : AliyunSynthesisCallBackAdapter(callback) {
            // Called from onChannelClosed on an SDK thread; the post moves the next chunk's
            // request onto the handler thread.
            override fun tempFinish() {
                mHandler?.post {
                    perfomSynthesis()
                }
            }
        }
    }

    /**
     * Queued chunks and buffered audio are dropped, the new text is queued, any running request is
     * stopped, and then the first chunk starts. Returns true at once because the work runs on the
     * executor.
     */
    fun startSynthesis(data: SynthesisData): Boolean {
        ExecutorManager.build().synthesisThread.execute {
            playlist.clear()
            clearPalyer()
            addToPlaylist(data)
            if (isSpeek()) {
                stopSynthesis()
            }
            perfomSynthesis()
        }
        return true
    }

    fun perfomSynthesis() {
        // An empty queue leaves the synthesis idle.
        if (playlist.isNotEmpty()) {
            // poll removes the head, so each chunk is sent once.
            val data = playlist.poll()
            startSynthesis(data, autoPlay)
        }
    }

    /**
     * Builds one SDK request per chunk, each with its own MyCallback. A token failure is only
     * printed, and the request goes ahead without a token set.
     */
    private fun startSynthesis(data: SynthesisData, autoPlay: Boolean) {
        val mCallback = MyCallback(data, autoPlay)
        speechSynthesizer = client?.createSynthesizerRequest(mCallback)
        try {
            speechSynthesizer?.setToken(Token.getToken(true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // App key and voice come from the language's synthesis config entry; when there is no
        // entry, both are empty strings.
        speechSynthesizer?.setAppkey(getAppKey(data.language))
        speechSynthesizer?.setVoice(getVoice(data.language))

        speechSynthesizer?.setSpeechRate(0)
        speechSynthesizer?.setText(data.text)
        // Output is 16 kHz raw PCM, the form written directly to PCMPlayer and the cache file.
        speechSynthesizer?.setSampleRate("16000")
        speechSynthesizer?.setFormat("pcm")
        speechSynthesizer?.setMethod(0)
        speechSynthesizer?.setPitchRate(0)
        // A negative start result stops the request; this method raises no error callback itself.
        val ret = speechSynthesizer?.start()
        if (ret!! < 0) {
            speechSynthesizer?.stop()
        }
    }

    /**
     * Queues text behind any current request. A request starts here only when nothing is speaking;
     * otherwise the tempFinish chain reaches the new chunks.
     */
    fun putSynthesis(data: SynthesisData) {
        ExecutorManager.build().synthesisThread.execute {
            if (isCleanPlay) {
                playlist.clear()
                clearPalyer()
            }
            addToPlaylist(data)
            if (!isSpeek()) {
                perfomSynthesis()
            }
        }
    }

    /**
     * Stops the current request and the player but leaves the queue untouched.
     */
    fun stopSynthesis() {
        speechSynthesizer?.stop()
        mPlayer?.stopPlay()
    }

    /**
     * Pending handler posts are removed so no further chunk starts, and then the request is
     * stopped, the client released and the player destroyed.
     */
    fun releaseSynthesis() {
        mHandThread?.quitSafely()
        mHandler?.removeCallbacksAndMessages(null)
        mHandThread = null
        mHandler = null
        stopSynthesis()
        client?.release()
        client = null
        mSynthesisCallback = null
        mPlayer?.destroy()
    }

    /**
     * Receives SDK events for one chunk; config carries that chunk's data, with its index and
     * count in extend.
     */
    private inner class MyCallback(private val config: SynthesisData?
                                   , private val autoPlay: Boolean) : SpeechSynthesizerCallback {
        /**
         * Lets only the first frame of chunk 0 truncate the cache file.
         */
        private var isFirstFrame = true

        override fun onSynthesisStarted(msg: String, code: Int) {
            mSynthesisCallback?.onStarted(config!!.sessionId)
            mIsSpeeking.set(true)
        }

        override fun onBinaryReceived(data: ByteArray, code: Int) {
            mSynthesisCallback?.onPCMAudio(getData(data))
            if (autoPlay) {
                count.incrementAndGet()
                val audio = AudioData(config!!.sessionId, getData(data))
                mPlayer?.writeAudio(audio)
            }
            // Split text: every chunk goes into the shared cache file, the first frame of the first
            // chunk overwrites it
            config?.extend?.get(SynthesisContant.KEY_COUNT)?.toInt()?.takeIf {
                it > 0
            }?.let {
                config.extend?.get(SynthesisContant.KEY_INDEX)?.toInt()?.let {
                    // Example: for index 0, the first frame gives append=false and truncates the
                    // file; its later frames and every frame of index 1 or higher append.
                    appendFile(it != 0 || !isFirstFrame, data)
                    isFirstFrame = false
                }
            }
        }

        override fun onMetaInfo(message: String, code: Int) {
        }

        override fun onSynthesisCompleted(msg: String, code: Int) {
            speechSynthesizer?.stop()
            mIsSpeeking.set(false)
            isCompleted.set(false)
            // The session's resource entry records the index of the chunk that just finished.
            mSynthesisMap.get(config?.sessionId ?: 0)?.also {
                it.index = config?.extend?.get(SynthesisContant.KEY_INDEX)?.toInt() ?: 0
            }
            config?.extend?.get(SynthesisContant.KEY_COUNT)?.toInt()?.takeIf {
                it > 0
            }?.let { total ->
                config.extend?.get(SynthesisContant.KEY_INDEX)?.toInt()?.also {
                    // With a count of 3, this fires after index 2, telling the audio callback that
                    // the cache file now holds every chunk.
                    if (it == total - 1) {
                        mTTSAudioCallBack?.onTTSAudio(config.sessionId, 2, SynthesisContant.MULTI_CACHE_PATH)
                    }
                }
            }
        }

        /**
         * The failed chunk is not retried; the queue advances only through onChannelClosed.
         */
        override fun onTaskFailed(msg: String, code: Int) {
            Logger.i("$TAG, OnTaskFailed $msg: $code")
            mSynthesisCallback?.onError(config!!.sessionId, code)
            mIsSpeeking.set(false)

        }

        /**
         * Drives the chunk chain: clearing the flag and calling tempFinish lets the next queued
         * chunk start.
         */
        override fun onChannelClosed(msg: String, code: Int) {
            mIsSpeeking.set(false)
            mSynthesisCallback?.tempFinish()

        }
    }

    private fun getVoice(language: Language) = ConfigUtils.getSynthesisISO(context, 10, language.id)?.voicer
            ?: ""

    private fun getAppKey(language: Language) = ConfigUtils.getSynthesisISO(context, 10, language.id)?.language
            ?: ""

    /**
     * Returns a fresh copy, so the callback and the player each hold their own array rather than
     * the SDK's buffer.
     */
    private fun getData(data: ByteArray): ByteArray {
        val copyData = ByteArray(data.size)
        System.arraycopy(data, 0, copyData, 0, copyData.size)
        return copyData
    }

    /**
     * Writes data to the shared cache path, truncating when append is false. Missing parent
     * directories are created, and IO errors are printed and swallowed so synthesis continues.
     */
    private fun appendFile(append: Boolean, data: ByteArray) {
        val savaFile = File(SynthesisContant.MULTI_CACHE_PATH)
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            if (!savaFile.exists() && !savaFile.parentFile.exists()) {
                savaFile.parentFile.mkdirs()
            }
            input = ByteArrayInputStream(data)
            output = FileOutputStream(savaFile, append)
            val buf = ByteArray(1024 * 4)
            var length = 0
            while (input.read(buf).also { length = it } > 0) {
                output.write(buf, 0, length)
            }
            output.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
