package com.alibaba.idst.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes requests to the speech service's WebSocket gateway, whose address is the JVM system
 * property nls.gateway.url (e.g. ws://127.0.0.1:8102).
 */
public class NlsClient {
    /**
     * Read once per client, so a property set later affects only clients created afterwards.
     */
    private final String gateway = System.getProperty("nls.gateway.url");
    /**
     * A concurrent set, because requests add and remove themselves from socket threads while
     * release() may be iterating.
     */
    private final Set<SpeechRequest> open = ConcurrentHashMap.newKeySet();

    public SpeechRecognizer createRecognizerRequest(SpeechRecognizerCallback callback) {
        return new SpeechRecognizer(gateway, open, callback);
    }

    public SpeechTranscriber createTranscriberRequest(SpeechTranscriberCallback callback) {
        return new SpeechTranscriber(gateway, open, callback);
    }

    public SpeechSynthesizer createSynthesizerRequest(SpeechSynthesizerCallback callback) {
        return new SpeechSynthesizer(gateway, open, callback);
    }

    /** Closes every request of this client that is still open. */
    public void release() {
        for (SpeechRequest request : open) {
            request.close();
        }
    }
}
