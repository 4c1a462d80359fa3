// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.entity.vad

/** Voice activity settings, taken from a recognition's extend map. */
class VadConfig(val values: Map<String, String>) {
    /**
     * A null extend map gives an empty config, never a null one.
     */
    companion object {
        @JvmStatic
        fun toConfig(extend: Map<String, String>?) = VadConfig(extend ?: emptyMap())
    }
}
