/*
 * Drives NuiSpeechRecognizer through one callback under Robolectric in four cases: audio pushed
 * with updateAudio, audio pulled through onNuiNeedAudioData from the pulled array, cancel, and the
 * native library counted as not loaded. Events and audio states are recorded as strings in events,
 * in arrival order, and RMS values go to rms. The started helper runs initialize then start and
 * asserts 0 from both before any audio moves.
 */
package com.alibaba.idst.nui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuiSpeechRecognizerTest {

    /**
     * JUnit 4 makes a new test class instance for each test, so these lists and the pull buffer
     * start empty every time.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Float> rms = new ArrayList<>();
    private byte[] pulled = new byte[0];
    private int pulledOffset;

    private final INativeSpeechRecognizerCallback callback = new INativeSpeechRecognizerCallback() {
        public void onSpeechRecognizerEventCallback(NuiSpeechRecognizer.SpeechRecognizerEvent event, String result, int code) {
            // The result follows a space, so an event with an empty result is recorded with a
            // trailing space, as in "SR_EVENT_SESSION_START ".
            events.add(event + " " + result);
        }

        public int onNuiNeedAudioData(byte[] buffer, int len) {
            // Copies min(len, bytes left) and advances the offset. With 8000 bytes and 3200-byte
            // requests it returns 3200, 3200, 1600, then 0, which ends the audio.
            int size = Math.min(len, pulled.length - pulledOffset);
            System.arraycopy(pulled, pulledOffset, buffer, 0, size);
            pulledOffset += size;
            return size;
        }

        public void onNuiAudioStateChanged(Constants.AudioState state) {
            events.add(state.name());
        }

        public void onNuiAudioRMSChanged(float value) {
            rms.add(value);
        }

        public void onSpeechRecognizerEventTrackerCallback(String tracker) {
        }
    };

    private NuiSpeechRecognizer started() {
        NuiSpeechRecognizer recognizer = new NuiSpeechRecognizer();
        assertEquals(0, recognizer.initialize(callback, "{}", Constants.LogLevel.LOG_LEVEL_INFO, false));
        assertEquals(0, recognizer.start("{}"));
        return recognizer;
    }

    @Test
    public void pushedAudioGivesPartialsThenTheFinalResult() {
        NuiSpeechRecognizer recognizer = started();
        // 3200 bytes hold 1600 samples of 1000 (0x03e8), which is 100 ms at 32 bytes a
        // millisecond. Two chunks therefore give partials of 100 and 200 ms.
        byte[] chunk = new byte[3200];
        for (int i = 0; i < chunk.length; i += 2) {
            chunk[i] = (byte) 0xe8; // 1000, little-endian
            chunk[i + 1] = 0x03;
        }
        recognizer.updateAudio(chunk, chunk.length);
        recognizer.updateAudio(chunk, chunk.length);
        recognizer.stop();
        recognizer.release();
        assertEquals(Arrays.asList("STATE_OPEN", "SR_EVENT_SESSION_START ", "SR_EVENT_ASR_PARTIAL_RESULT 100 ms of audio",
                "SR_EVENT_ASR_PARTIAL_RESULT 200 ms of audio", "SR_EVENT_ASR_RESULT 200 ms of audio", "STATE_CLOSE"), events);
        // One RMS value arrives per pushed chunk, and a constant signal of 1000 has an RMS of
        // exactly 1000.
        assertEquals(Arrays.asList(1000f, 1000f), rms);
    }

    @Test
    public void pulledAudioIsRecognizedWhole() {
        // Set before started() so the pull callback has data from the first request. 8000 bytes at
        // 32 bytes a millisecond is 250 ms.
        pulled = new byte[8000];
        NuiSpeechRecognizer recognizer = started();
        recognizer.stop();
        // The final result is second to last because STATE_CLOSE follows it.
        assertEquals("SR_EVENT_ASR_RESULT 250 ms of audio", events.get(events.size() - 2));
    }

    @Test
    public void cancelEndsWithoutAResult() {
        NuiSpeechRecognizer recognizer = started();
        recognizer.updateAudio(new byte[640], 640);
        recognizer.cancel();
        // After cancel, only STATE_CLOSE follows the 20 ms partial (640 bytes), and no
        // SR_EVENT_ASR_RESULT is sent.
        assertEquals(Arrays.asList("STATE_OPEN", "SR_EVENT_SESSION_START ", "SR_EVENT_ASR_PARTIAL_RESULT 20 ms of audio", "STATE_CLOSE"), events);
    }

    @Test
    public void withoutTheLibraryEveryCallReturnsMinus9999() throws Exception {
        // The field is static, so it is set with a null target. Setting it to false makes every
        // call report -9999, and the finally block restores it for later tests in the same class
        // loader.
        Field loaded = NuiSpeechRecognizer.class.getDeclaredField("soLoadedInThisClassLoader");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        try {
            NuiSpeechRecognizer recognizer = new NuiSpeechRecognizer();
            assertEquals(-9999, recognizer.initialize(callback, "{}", Constants.LogLevel.LOG_LEVEL_INFO, false));
            assertEquals(-9999, recognizer.setParams("{}"));
            assertEquals(-9999, recognizer.start("{}"));
            assertEquals(-9999, recognizer.updateAudio(new byte[640], 640));
            assertEquals(-9999, recognizer.stop());
            assertEquals(-9999, recognizer.cancel());
            assertEquals(-9999, recognizer.release());
        } finally {
            loaded.setBoolean(null, true);
        }
    }
}
