package com.fenrorex.aliyun.speech.recognize;

import android.content.Context;

import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.vad.VadConfig;

/**
 * Mutable holder for one recognition session's settings; public, as the Kotlin recognizers take it
 * in their public members. Nothing is checked on set, so any field may be null or zero until assigned.
 */
public class Config {
    private Context context;//上下文
    private VadConfig vadConfig;//vad 配置
    private int sessionId;//会话id
    private int recogMode;//识别类型
    private Language language;

    /**
     * Leaves every field at its default (null or 0) for filling through setters.
     */
    public Config() {
    }

    /**
     * vadConfig is not taken here and stays null until setVadConfig is called.
     */
    public Config(Context context, int sessionId, int recogMode, Language language) {
        this.context = context;
        this.sessionId = sessionId;
        this.recogMode = recogMode;
        this.language = language;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public VadConfig getVadConfig() {
        return vadConfig;
    }

    public void setVadConfig(VadConfig vadConfig) {
        this.vadConfig = vadConfig;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getRecogMode() {
        return recogMode;
    }

    public void setRecogMode(int recogMode) {
        this.recogMode = recogMode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
