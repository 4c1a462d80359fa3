/*
 * Runs the client against a local speech service started on free ports. The setup signs a token
 * request with the same AccessKey pair the service was given and points nls.gateway.url at its
 * gateway. Each test builds requests through NlsClient and records callback calls through a
 * dynamic proxy, then compares the events in order. The transcription tests rely on stop() waiting
 * for the socket to close, so the list is complete when it is asserted.
 */
package com.alibaba.idst.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.idst.nls.utils.HttpUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.SpeechServiceStandIn;

public class NlsClientTest {
    private static SpeechServiceStandIn service;
    private static String token;
    /**
     * JUnit 4 creates a new test instance for each test, so these lists and counters start empty
     * in every test.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger audioBytes = new AtomicInteger();

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system choose free ports, and the AccessKey pair must equal the one used
        // to sign the token request below.
        service = SpeechServiceStandIn.start(0, 0, "ak-id", "ak-secret");
        // NlsClient reads the property when it is constructed, so it must be set before any client
        // is created.
        System.setProperty("nls.gateway.url", service.gatewayUrl());
        String answer = HttpUtil.sendGet(service.tokenUrl(), "ak-id", "ak-secret");
        token = JsonParser.parseString(answer).getAsJsonObject().get("token").getAsString();
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.stop();
    }

    /** A callback noting each event as its method's name and payload.result, and counting audio bytes. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Only onBinaryReceived takes a byte array first, so audio is counted and never added
            // to the event list.
            if (args[0] instanceof byte[]) {
                audioBytes.addAndGet(((byte[]) args[0]).length);
                return null;
            }
            String json = (String) args[0];
            // onChannelClosed passes the close reason, which is not JSON, so the prefix check
            // avoids parsing it; events whose payload has no result are recorded by name only.
            JsonElement result = json.startsWith("{") ? JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("payload").get("result") : null;
            events.add(result == null || result.isJsonNull() ? method.getName() : method.getName() + " " + result.getAsString());
            return null;
        }));
    }

    private SpeechTranscriber transcriber(boolean intermediate) {
        SpeechTranscriber transcriber = new NlsClient().createTranscriberRequest(recorder(SpeechTranscriberCallback.class));
        transcriber.setToken(token);
        transcriber.setAppkey("app-key");
        transcriber.enableIntermediateResult(intermediate);
        // A 0 return means the started event has already reached the recorder, so it is first in
        // the list.
        assertEquals(0, transcriber.start());
        return transcriber;
    }

    @Test
    public void transcriptionGivesInterimResultsThenTheSentence() {
        SpeechTranscriber transcriber = transcriber(true);
        assertEquals(0, transcriber.sendAudio(new byte[3200]));
        assertEquals(0, transcriber.sendAudio(new byte[3200]));
        transcriber.stop();
        // The expected results tie 3200 bytes to 100 ms of audio, that is 32 bytes per
        // millisecond, and the sentence ends with the total of 200 ms.
        assertEquals(List.of("onTranscriptionStarted", "onSentenceBegin", "onTranscriptionResultChanged 100 ms of audio",
                "onTranscriptionResultChanged 200 ms of audio", "onSentenceEnd 200 ms of audio", "onTranscriptionCompleted",
                "onChannelClosed"), events);
        // After the close, sending on the socket fails, so sendAudio returns -1.
        assertTrue(transcriber.sendAudio(new byte[3200]) < 0);
    }

    @Test
    public void transcriptionWithoutIntermediateResultsGivesOnlyTheSentence() {
        SpeechTranscriber transcriber = transcriber(false);
        transcriber.sendAudio(new byte[1600]);
        transcriber.stop();
        // With intermediate results off, neither SentenceBegin nor result changes appear; 1600
        // bytes give 50 ms at 32 bytes per millisecond.
        assertEquals(List.of("onTranscriptionStarted", "onSentenceEnd 50 ms of audio", "onTranscriptionCompleted", "onChannelClosed"), events);
    }

    @Test
    public void startFailsOnATokenNeverIssuedOrWithoutAGateway() {
        SpeechRecognizer recognizer = new NlsClient().createRecognizerRequest(recorder(SpeechRecognizerCallback.class));
        recognizer.setToken("never-issued");
        recognizer.setAppkey("app-key");
        // The gateway answers an unknown token with TaskFailed, which releases start() without a
        // started event, so it returns -2.
        assertTrue(recognizer.start() < 0);
        assertEquals("onTaskFailed", events.get(0));

        // Nothing listens on port 1, so the connection fails and start() returns -1; the finally
        // block restores the property for the other tests.
        System.setProperty("nls.gateway.url", "ws://127.0.0.1:1");
        try {
            SpeechRecognizer unreachable = new NlsClient().createRecognizerRequest(recorder(SpeechRecognizerCallback.class));
            unreachable.setToken(token);
            unreachable.setAppkey("app-key");
            assertTrue(unreachable.start() < 0);
        } finally {
            System.setProperty("nls.gateway.url", service.gatewayUrl());
        }
    }

    @Test
    public void synthesisGivesTheTextsAudioThenCompletes() throws Exception {
        SpeechSynthesizer synthesizer = new NlsClient().createSynthesizerRequest(recorder(SpeechSynthesizerCallback.class));
        synthesizer.setToken(token);
        synthesizer.setAppkey("app-key");
        synthesizer.setText("hello");
        synthesizer.setSampleRate("16000");
        assertEquals(0, synthesizer.start());
        // Synthesis has no stop command and start() returns as soon as it has started, so the test
        // polls, for at most 500 × 10 ms = 5 s, until the socket closes.
        for (int i = 0; i < 500 && !events.contains("onChannelClosed"); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("onSynthesisStarted", "onSynthesisCompleted", "onChannelClosed"), events);
        // Audio bytes are summed over all onBinaryReceived calls, and the expected total is 8000.
        assertEquals(5 * 1600, audioBytes.get());
    }
}
