/*
 * Collects voice, text and format options into the payload sent with StartSynthesis. Audio frames
 * arrive through binary(), and text events arrive through dispatch, each forwarded to the callback
 * on the socket's thread.
 */
package com.alibaba.idst.util;

import java.util.Set;

/** One synthesis of a text; its audio arrives as binary frames until SynthesisCompleted. */
public class SpeechSynthesizer extends SpeechRequest {
    private final SpeechSynthesizerCallback callback;

    SpeechSynthesizer(String gateway, Set<SpeechRequest> open, SpeechSynthesizerCallback callback) {
        // The null stop command makes stop() close the socket itself instead of sending a command.
        super(gateway, open, "SpeechSynthesizer", "StartSynthesis", null);
        this.callback = callback;
    }

    public void setVoice(String voice) {
        payload.addProperty("voice", voice);
    }

    public void setSpeechRate(int rate) {
        payload.addProperty("speech_rate", rate);
    }

    public void setText(String text) {
        payload.addProperty("text", text);
    }

    public void setSampleRate(String sampleRate) {
        // The rate arrives as text but goes into the JSON as a number, so "16000" becomes 16000;
        // text that is not an integer throws NumberFormatException here.
        payload.addProperty("sample_rate", Integer.parseInt(sampleRate));
    }

    public void setFormat(String format) {
        payload.addProperty("format", format);
    }

    public void setMethod(int method) {
        payload.addProperty("method", method);
    }

    public void setPitchRate(int rate) {
        payload.addProperty("pitch_rate", rate);
    }

    void dispatch(String name, String json, int status) {
        switch (name) {
            case "SynthesisStarted": callback.onSynthesisStarted(json, status); break;
            case "MetaInfo": callback.onMetaInfo(json, status); break;
            case "SynthesisCompleted": callback.onSynthesisCompleted(json, status); break;
            case "TaskFailed": callback.onTaskFailed(json, status); break;
            // Events with other names reach no callback method.
            default: break;
        }
    }

    @Override
    void binary(byte[] data) {
        // Audio frames have no header, so the status passed along is always 0.
        callback.onBinaryReceived(data, 0);
    }

    void closed(String reason, int code) {
        callback.onChannelClosed(reason, code);
    }
}
