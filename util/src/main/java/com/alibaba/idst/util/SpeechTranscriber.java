/*
 * Keeps its options in a TranscriberParameters rather than in the inherited payload. The payload()
 * override builds a fresh start payload from those options when start() runs. Events are routed by
 * header name to the callback, and StopTranscription ends the task, with stop() waiting for the
 * socket to close.
 */
package com.alibaba.idst.util;

import com.google.gson.JsonObject;
import java.util.Set;

/** One stream transcription, sentence by sentence; its options live in a TranscriberParameters. */
public class SpeechTranscriber extends SpeechRequest {
    private final SpeechTranscriberCallback callback;
    /**
     * Setters below write only to this object, so values must be set before start() reads them
     * through payload().
     */
    private final TranscriberParameters parameters = new TranscriberParameters();

    SpeechTranscriber(String gateway, Set<SpeechRequest> open, SpeechTranscriberCallback callback) {
        super(gateway, open, "SpeechTranscriber", "StartTranscription", "StopTranscription");
        this.callback = callback;
    }

    public void enableIntermediateResult(boolean enable) {
        parameters.setIntermediateResult(enable);
    }

    public void enablePunctuationPrediction(boolean enable) {
        parameters.setPunctuationPrediction(enable);
    }

    public void enableInverseTextNormalization(boolean enable) {
        parameters.setInverseTextNormalization(enable);
    }

    public int sendAudio(byte[] data) {
        return send(data);
    }

    @Override
    JsonObject payload() {
        JsonObject payload = new JsonObject();
        payload.addProperty("enable_intermediate_result", parameters.getIntermediateResult());
        payload.addProperty("enable_punctuation_prediction", parameters.getPunctuationPrediction());
        payload.addProperty("enable_inverse_text_normalization", parameters.getInverseTextNormalization());
        return payload;
    }

    void dispatch(String name, String json, int status) {
        switch (name) {
            case "TranscriptionStarted": callback.onTranscriptionStarted(json, status); break;
            case "SentenceBegin": callback.onSentenceBegin(json, status); break;
            case "TranscriptionResultChanged": callback.onTranscriptionResultChanged(json, status); break;
            // SentenceBegin and SentenceEnd bracket one sentence, and result changes arrive
            // between them.
            case "SentenceEnd": callback.onSentenceEnd(json, status); break;
            case "TranscriptionCompleted": callback.onTranscriptionCompleted(json, status); break;
            case "TaskFailed": callback.onTaskFailed(json, status); break;
            // Events with unrecognized names are dropped without reaching the callback.
            default: break;
        }
    }

    void closed(String reason, int code) {
        callback.onChannelClosed(reason, code);
    }
}
