/*
 * Holds the queue of text chunks and the per-session progress map that Synthesis drives.
 * addToPlaylist splits the text and queues one copy of the data per piece, each tagged with its
 * index, total and cache path.
 */
package com.fenrorex.aliyun.speech.synthesis

import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.SpeechUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

open class SynthesisApi {

    val playlist by lazy {
        ConcurrentLinkedQueue<SynthesisData>()
    }

    val mSynthesisMap by lazy {
        ConcurrentHashMap<Int, SynthesisResourceData>()
    }


    /**
     * Example: text split into 3 pieces maps the session to SynthesisResourceData(0, 3) and queues
     * copies with index 0 to 2 and count 3. An empty split queues the original data untagged.
     */
    fun addToPlaylist(data: SynthesisData) {
        val strList = SpeechUtils.splitSpeakText(data.text, 300)
        val listSize = strList.size
        if (listSize > 0) {
            mSynthesisMap.put(data.sessionId
                    , SynthesisResourceData(0, listSize))
            strList.forEachIndexed { i, it ->
                val dat = data.copy(text = it)
                dat.extend = mutableMapOf()
                dat.extend?.set(SynthesisContant.KEY_INDEX, i.toString())
                dat.extend?.set(SynthesisContant.KEY_COUNT, listSize.toString())
                dat.extend?.set(SynthesisContant.KEY_PATH, SynthesisContant.MULTI_CACHE_PATH)
                playlist.add(dat)
            }
        } else {
            playlist.add(data)
        }

    }
}
