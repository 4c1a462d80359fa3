package com.alibaba.idst.util;

/** Events of a synthesis, each as (the event's JSON text, header.status); audio comes as bytes. */
public interface SpeechSynthesizerCallback {
    void onSynthesisStarted(String msg, int code);

    /**
     * Raw audio of one binary frame, on the socket's thread; code is always 0.
     */
    void onBinaryReceived(byte[] data, int code);

    void onMetaInfo(String message, int code);

    void onSynthesisCompleted(String msg, int code);

    void onTaskFailed(String msg, int code);

    /** The socket closed: its close reason and code. */
    void onChannelClosed(String msg, int code);
}
