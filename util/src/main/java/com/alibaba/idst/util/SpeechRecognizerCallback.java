package com.alibaba.idst.util;

/** Events of a recognition, each as (the event's JSON text, header.status). */
public interface SpeechRecognizerCallback {
    /**
     * Called on the socket's thread, so a slow handler delays every later event.
     */
    void onRecognizedStarted(String msg, int code);

    void onRecognizedResultChanged(String msg, int code);

    void onRecognizedCompleted(String msg, int code);

    void onTaskFailed(String msg, int code);

    /** The socket closed: its close reason and code. */
    void onChannelClosed(String msg, int code);
}
