package com.fenrorex.aliyun.speech

import com.alibaba.idst.nls.utils.HttpUtil
import com.fenrorex.universal.gson.GsonFactory
import com.google.gson.JsonObject

/**
 * The speech service's access token, asked of the token service at the JVM system property
 * nls.token.url with the AccessKey pair in nls.access.key.id and nls.access.key.secret.
 */
object Token {
    private var token: String? = null
    private var expireTime: Long = 0

    /** With useCache, the cached token while it is valid; else a new one. Null where none can be had. */
    @Synchronized
    fun getToken(useCache: Boolean): String? {
        // expireTime is compared in epoch seconds, so the service's expireTime must be given in
        // seconds too.
        if (useCache && token != null && System.currentTimeMillis() / 1000 < expireTime) {
            return token
        }
        return try {
            val answer = HttpUtil.sendGet(System.getProperty("nls.token.url"),
                    System.getProperty("nls.access.key.id"), System.getProperty("nls.access.key.secret"))
            val json = GsonFactory.getGson().fromJson(answer, JsonObject::class.java)
            // expireTime is stored before the token is read, so a reply without a token still
            // updates it.
            expireTime = json.get("expireTime").asLong
            json.get("token").asString.also { token = it }
        } catch (e: Exception) {
            // Any failure, such as an unset property, a network error or a missing field, returns
            // null and leaves the cached token in place.
            null
        }
    }
}
