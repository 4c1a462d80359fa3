package com.alibaba.idst.util;

/** Events of a transcription, each as (the event's JSON text, header.status). */
public interface SpeechTranscriberCallback {
    /**
     * Events run Started, then per sentence Begin, ResultChanged and End, then Completed and the
     * close.
     */
    void onTranscriptionStarted(String msg, int code);

    void onTranscriptionResultChanged(String msg, int code);

    void onSentenceBegin(String msg, int code);

    void onSentenceEnd(String msg, int code);

    void onTranscriptionCompleted(String msg, int code);

    void onTaskFailed(String msg, int code);

    /** The socket closed: its close reason and code. */
    void onChannelClosed(String msg, int code);
}
