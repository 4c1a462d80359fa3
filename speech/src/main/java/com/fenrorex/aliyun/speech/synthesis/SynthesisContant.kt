/*
 * Defines key names for index, count and path values, plus a reassignable multi-part synthesis
 * cache directory under Constant.PATH_CACHE.
 */
package com.fenrorex.aliyun.speech.synthesis

import com.fenrorex.universal.common.Constant

/**
 * Description：合成相关常量
 */
object SynthesisContant {
    const val KEY_INDEX = "index"
    const val KEY_COUNT = "count"
    const val KEY_PATH = "path"

    var MULTI_CACHE_PATH = Constant.PATH_CACHE + "/.tmp/multi_synthesis"
}
