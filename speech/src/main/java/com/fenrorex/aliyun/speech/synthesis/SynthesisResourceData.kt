/*
 * Pairs a zero-based part index with the total part count.
 */
package com.fenrorex.aliyun.speech.synthesis

/**
 * Description：合成结果整体数据
 */
data class SynthesisResourceData(var index: Int, var count: Int) {
    /**
     * True only for the last part: index 2 with count 3 gives true.
     */
    fun isCompleted(): Boolean {
        return (index == count - 1)
    }
}
