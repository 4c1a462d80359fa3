/*
 * Plays the host against the provider's AliyunRecognition and AliyunSynthesis, with one
 * SpeechServiceStandIn for the whole class, reached through the nls.* system properties. Each
 * engine's callbacks write strings into the shared events list, while synthesized PCM is only
 * counted in pcmBytes. Because the engines answer on other threads, await polls that list until
 * the awaited string appears. Tests cover the three recognition modes, restarting on a language
 * change, one recognition displacing another, token failure and recovery, languages missing from
 * the table, and synthesis of long and queued text.
 */
package com.fenrorex.aliyun.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrorex.aliyun.speech.recognize.AliyunRecognition;
import com.fenrorex.aliyun.speech.synthesis.AliyunSynthesis;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.speech.IRecognitionCallback;
import com.fenrorex.universal.speech.ISynthesis;
import com.fenrorex.universal.speech.ISynthesisCallback;
import com.fenrorex.universal.speech.InterimRecognizeResult;
import com.fenrorex.universal.speech.RecognitionResult;
import com.fenrorex.universal.speech.RecognizeConfig;
import com.fenrorex.universal.speech.SynthesisData;
import com.fenrorex.universal.thread.ExecutorManager;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.SpeechServiceStandIn;

/** The host's part: it creates the provider's engines, hands in callbacks and feeds audio. */
@RunWith(RobolectricTestRunner.class)
public class SpeechProviderTest {
    private static SpeechServiceStandIn service;
    /**
     * A copy-on-write list, because callbacks add from engine threads while the test thread reads
     * and compares the whole list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger pcmBytes = new AtomicInteger();

    @BeforeClass
    public static void startService() throws Exception {
        // The AccessKey pair given to the service is the same one set in the properties below, so
        // token requests made with these properties succeed.
        service = SpeechServiceStandIn.start(0, 0, "ak-id", "ak-secret");
        System.setProperty("nls.gateway.url", service.gatewayUrl());
        System.setProperty("nls.token.url", service.tokenUrl());
        System.setProperty("nls.access.key.id", "ak-id");
        System.setProperty("nls.access.key.secret", "ak-secret");
    }

    @AfterClass
    public static void stopService() throws Exception {
        service.stop();
    }

    private AliyunRecognition recognition() {
        AliyunRecognition recognition = new AliyunRecognition(RuntimeEnvironment.getApplication());
        recognition.callback(new IRecognitionCallback() {
            public void onBeginSpeech(int sessionId) { events.add("begin " + sessionId); }
            public void onEndSpeech(int sessionId) { events.add("end " + sessionId); }
            public void onInterimResult(InterimRecognizeResult result) { events.add("interim " + result.getLanguageId() + " " + result.getText()); }
            public void onResult(RecognitionResult result) { events.add("result " + result.getLanguage().getId() + " " + result.getText()); }
            public void onError(int sessionId, int code) { events.add("error " + code); }
            public void onFinished(int sessionId) { events.add("finished " + sessionId); }
            public void onVolume(int sessionId, int volume) { }
        });
        return recognition;
    }

    private AliyunSynthesis synthesis() {
        AliyunSynthesis synthesis = new AliyunSynthesis(RuntimeEnvironment.getApplication());
        synthesis.callback(new ISynthesisCallback() {
            public void onStarted(int session) { events.add("started " + session); }
            public void onPCMAudio(byte[] audio) { pcmBytes.addAndGet(audio.length); }
            public void onMP3Audio(byte[] audio) { }
            public void onPaused() { }
            public void onResumed() { }
            public void onFinished() { events.add("finished"); }
            public void onError(int session, int code) { events.add("error " + session + " " + code); }
        }).ttsAudioCallback((session, type, path) -> events.add("tts " + session + " " + type + " " + new File(path).length()));
        return synthesis;
    }

    private void await(String event) throws InterruptedException {
        // Polls every 10 ms up to 3000 times, about 30 s, then fails and shows the events it saw.
        for (int i = 0; i < 3000 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private List<String> results() {
        return events.stream().filter(event -> event.startsWith("result")).collect(Collectors.toList());
    }

    @Test
    public void shortModeGivesInterimResultsThenOneFinalResult() throws Exception {
        AliyunRecognition recognition = recognition();
        // Session 7 in mode 0 (short) with language 1, no extend map and no file.
        recognition.startRecognition(new RecognizeConfig(7, 0, new Language(1), null, null));
        recognition.writeAudio(new byte[3200]);
        recognition.writeAudio(new byte[3200]);
        await("interim 1 200 ms of audio");
        recognition.stopRecognition();
        await("finished 7");
        // Interim texts are cumulative, so 3200 bytes give 100 ms and 6400 bytes give 200 ms. End
        // comes before the final result, and finished comes last.
        assertEquals(List.of("begin 7", "interim 1 100 ms of audio", "interim 1 200 ms of audio", "end 7",
                "result 1 200 ms of audio", "finished 7"), events);
    }

    @Test
    public void streamModeRestartsInTheNewLanguage() throws Exception {
        AliyunRecognition recognition = recognition();
        recognition.startRecognition(new RecognizeConfig(8, 1, new Language(1), null, null));
        recognition.writeAudio(new byte[3200]);
        await("interim 1 100 ms of audio");
        // Switching to language 2 in stream mode ends the first session, which yields "result 1
        // 100 ms of audio". The interim that follows starts its count from zero again: 1600 bytes
        // give 50 ms.
        recognition.updateConfig(new RecognizeConfig(8, 1, new Language(2), null, null));
        recognition.writeAudio(new byte[1600]);
        await("interim 2 50 ms of audio");
        recognition.stopRecognition();
        await("result 2 50 ms of audio");
        assertEquals(List.of("result 1 100 ms of audio", "result 2 50 ms of audio"), results());
    }

    @Test
    public void aNewRecognitionStopsTheOneBefore() throws Exception {
        AliyunRecognition recognition = recognition();
        recognition.startRecognition(new RecognizeConfig(20, 0, new Language(1), null, null));
        recognition.writeAudio(new byte[3200]);
        await("interim 1 100 ms of audio");
        // Blocking the single thread of the shared recognition executor delays any work queued on
        // it until countDown. The second start is issued while that thread is still held.
        CountDownLatch busy = new CountDownLatch(1); // the host's recognition thread is busy a while
        ExecutorManager.build().getRecognitionThread().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        recognition.startRecognition(new RecognizeConfig(21, 0, new Language(2), null, null));
        busy.countDown();
        await("finished 20");
        // Only session 20's result is present, because session 21 is stopped after the check.
        assertEquals(List.of("result 1 100 ms of audio"), results());
        recognition.stopRecognition();
    }

    @Test
    public void streamModeConnectsAgainAfterNoTokenCouldBeHad() throws Exception {
        // Zeroing expireTime makes Token's cache stale, so the next request goes to the token
        // service. With the wrong secret that request yields null, and the engine is expected to
        // report error 5001.
        Field expireTime = Token.class.getDeclaredField("expireTime");
        expireTime.setAccessible(true);
        expireTime.setLong(null, 0);
        System.setProperty("nls.access.key.secret", "wrong");
        AliyunRecognition recognition = recognition();
        try {
            recognition.startRecognition(new RecognizeConfig(15, 1, new Language(1), null, null));
            await("error 5001");
        } finally {
            System.setProperty("nls.access.key.secret", "ak-secret");
        }
        // Once the secret is restored, audio gets an interim result without a new
        // startRecognition, so the stream-mode engine connected again by itself.
        recognition.writeAudio(new byte[3200]);
        await("interim 1 100 ms of audio");
        recognition.stopRecognition();
    }

    @Test
    public void fileModeRecognizesTheWholeFile() throws Exception {
        File file = File.createTempFile("speech", ".pcm");
        // 8000 zero bytes make 250 ms at 32 bytes a millisecond. Mode 2 reads the file at filePath
        // and needs neither writeAudio nor stopRecognition.
        Files.write(file.toPath(), new byte[8000]);
        recognition().startRecognition(new RecognizeConfig(9, 2, new Language(1), null, file.getPath()));
        await("finished 9");
        assertEquals(List.of("result 1 250 ms of audio"), results());
    }

    @Test
    public void languageMissingFromTheTableIsAnError() throws Exception {
        recognition().startRecognition(new RecognizeConfig(10, 0, new Language(99), null, null));
        // Language 99 is expected to have no row in speech_languages.tsv. Both engines then report
        // 40000001, and synthesis reports it with its session 12.
        await("error 40000001");
        synthesis().startSynthesis(new SynthesisData("hi", 12, new Language(99), null));
        await("error 12 40000001");
    }

    @Test
    public void extraAnswersItsTwoKeys() {
        AliyunRecognition recognition = recognition();
        // Only these two keys have answers, "0" and "1", and any other key gives null.
        assertEquals("0", recognition.getExtra("asr_auto_restart"));
        assertEquals("1", recognition.getExtra("asr_support_external_audio"));
        assertNull(recognition.getExtra("other"));
    }

    @Test
    public void tokenIsRefusedToAWrongSecret() {
        System.setProperty("nls.access.key.secret", "wrong");
        try {
            // getToken(false) bypasses the cache, and the refusal makes Token return null without
            // changing its cached fields. getToken(true) then gets a token either from a
            // still-valid cache or by a fresh request with the restored secret.
            assertNull(Token.INSTANCE.getToken(false));
        } finally {
            System.setProperty("nls.access.key.secret", "ak-secret");
        }
        assertNotNull(Token.INSTANCE.getToken(true));
    }

    @Test
    public void longTextIsSpokenPieceByPieceAndCachedWhole() throws Exception {
        // 26 characters repeated 12 times make 312. At 1600 bytes (50 ms) a character, that is
        // 499200 bytes of PCM and at least 15.6 s of playback.
        String text = "Hello there, how are you? ".repeat(12);
        AliyunSynthesis synthesis = synthesis();
        long start = System.nanoTime();
        synthesis.startSynthesis(new SynthesisData(text, 11, new Language(1), null));
        await("finished");
        // The lower bound on elapsed time shows that finished waits for playback, not only for
        // synthesis.
        assertTrue(System.nanoTime() - start >= text.length() * 50_000_000L);
        // Two started events for session 11 mean the text is sent as two pieces. Even so, a single
        // type-2 file holds all 312 × 1600 bytes, and one finished closes the session.
        assertEquals(List.of("started 11", "started 11", "tts 11 2 " + text.length() * 1600, "finished"), events);
        assertEquals(text.length() * 1600, pcmBytes.get());
        synthesis.destroy();
    }

    @Test
    public void putSynthesisQueuesBehindTheTextBeingSpoken() throws Exception {
        // Playback is off, and each text is 2 characters, so each file is 3200 bytes. The expected
        // order shows that the second putSynthesis starts only after the first text's file is
        // written.
        ISynthesis synthesis = synthesis().autoPlay(false).autoCleanPlay(false);
        synthesis.putSynthesis(new SynthesisData("ab", 13, new Language(1), null));
        synthesis.putSynthesis(new SynthesisData("cd", 14, new Language(2), null));
        await("tts 14 2 3200");
        assertEquals(List.of("started 13", "tts 13 2 3200", "started 14", "tts 14 2 3200"), events);
        synthesis.destroy();
    }
}
