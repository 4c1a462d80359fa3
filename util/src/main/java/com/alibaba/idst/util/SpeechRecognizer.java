/*
 * Each setter writes one option into the inherited payload, which start() sends with
 * StartRecognition. The socket's text events come back through dispatch, which picks the callback
 * method by header name. A second call with the same key replaces the earlier value.
 */
package com.alibaba.idst.util;

import java.util.Set;

/** One short recognition: audio sent after start() is recognized until stop(). */
public class SpeechRecognizer extends SpeechRequest {
    private final SpeechRecognizerCallback callback;

    SpeechRecognizer(String gateway, Set<SpeechRequest> open, SpeechRecognizerCallback callback) {
        // Because a stop command is given, stop() sends StopRecognition and waits a bounded time
        // for the socket to close, instead of closing it at once.
        super(gateway, open, "SpeechRecognizer", "StartRecognition", "StopRecognition");
        this.callback = callback;
    }

    public void enableIntermediateResult(boolean enable) {
        // Options only take effect when set before start(), since the payload is sent just once,
        // with the start command.
        payload.addProperty("enable_intermediate_result", enable);
    }

    public void enablePunctuationPrediction(boolean enable) {
        payload.addProperty("enable_punctuation_prediction", enable);
    }

    public void enableInverseTextNormalization(boolean enable) {
        payload.addProperty("enable_inverse_text_normalization", enable);
    }

    public void enableVoiceDetection(boolean enable) {
        payload.addProperty("enable_voice_detection", enable);
    }

    public void setMaxStartSilence(int milliseconds) {
        payload.addProperty("max_start_silence", milliseconds);
    }

    public void setMaxEndSilence(int milliseconds) {
        payload.addProperty("max_end_silence", milliseconds);
    }

    public int sendAudio(byte[] data) {
        // Gives 0 when the frame was handed to the socket and -1 when sending threw, for example
        // after the socket has closed.
        return send(data);
    }

    void dispatch(String name, String json, int status) {
        switch (name) {
            case "RecognitionStarted": callback.onRecognizedStarted(json, status); break;
            case "RecognitionResultChanged": callback.onRecognizedResultChanged(json, status); break;
            case "RecognitionCompleted": callback.onRecognizedCompleted(json, status); break;
            case "TaskFailed": callback.onTaskFailed(json, status); break;
            // Events with other names are dropped, though the base class still treats any name
            // ending in "Started" as the start answer.
            default: break;
        }
    }

    void closed(String reason, int code) {
        // The reason is never null here, because the base class passes an empty string instead.
        callback.onChannelClosed(reason, code);
    }
}
