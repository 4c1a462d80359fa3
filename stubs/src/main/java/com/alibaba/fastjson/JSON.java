package com.alibaba.fastjson;

import com.google.gson.Gson;

/**
 * Stand-in for the fastjson library's JSON class, which is not taken from a registry here:
 * toJSONString hands on to Gson.
 */
public class JSON {
    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
