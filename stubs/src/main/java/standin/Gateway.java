package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the speech service's WebSocket gateway (part of SpeechServiceStandIn). It takes
 * only tokens that the stand-in's token service issued and a non-empty app key, else TaskFailed.
 * It recognizes nothing: N bytes of 16 kHz 16-bit mono audio give "<N/32> ms of audio", answered
 * per audio frame as an interim result where intermediate results are on, and on stop as the final
 * result, then it closes. A synthesis is 50 ms of a tone a character, its pitch taken from the
 * character, as 16 kHz 16-bit mono PCM frames between SynthesisStarted and SynthesisCompleted.
 */
class Gateway extends WebSocketServer {
    private static final int SUCCESS = 20000000;
    private static final int FAILED = 40000001;

    private final Map<String, Long> tokenExpiry;
    private final CountDownLatch ready = new CountDownLatch(1);

    /** What one connection has said so far. */
    private static class Task {
        String token;
        JsonObject header;
        boolean intermediate;
        long bytes;
    }

    Gateway(int port, Map<String, Long> tokenExpiry) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.tokenExpiry = tokenExpiry;
        setReuseAddr(true);
        start();
        ready.await();
    }

    public void onStart() {
        ready.countDown();
    }

    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Task task = new Task();
        task.token = handshake.getFieldValue("X-NLS-Token");
        socket.setAttachment(task);
    }

    public void onMessage(WebSocket socket, String text) {
        Task task = socket.getAttachment();
        JsonObject command = JsonParser.parseString(text).getAsJsonObject();
        task.header = command.getAsJsonObject("header");
        JsonObject payload = command.getAsJsonObject("payload");
        String name = task.header.get("name").getAsString();
        Long expiry = tokenExpiry.get(task.token);
        JsonElement appkey = task.header.get("appkey");
        if (name.startsWith("Start") && (expiry == null || expiry * 1000 < System.currentTimeMillis())) {
            fail(socket, "the token was not issued by the token service or has expired");
        } else if (name.startsWith("Start") && (appkey == null || appkey.isJsonNull() || appkey.getAsString().isEmpty())) {
            fail(socket, "no app key");
        } else if (name.equals("StartRecognition") || name.equals("StartTranscription")) {
            JsonElement intermediate = payload.get("enable_intermediate_result");
            task.intermediate = intermediate != null && !intermediate.isJsonNull() && intermediate.getAsBoolean();
            event(socket, name.equals("StartRecognition") ? "RecognitionStarted" : "TranscriptionStarted", null);
        } else if (name.equals("StopRecognition")) {
            event(socket, "RecognitionCompleted", heard(task));
            socket.close();
        } else if (name.equals("StopTranscription")) {
            event(socket, "SentenceEnd", heard(task));
            event(socket, "TranscriptionCompleted", null);
            socket.close();
        } else if (name.equals("StartSynthesis")) {
            synthesize(socket, payload.has("text") ? payload.get("text").getAsString() : "");
        }
    }

    public void onMessage(WebSocket socket, ByteBuffer audio) {
        Task task = socket.getAttachment();
        task.bytes += audio.remaining();
        if (task.header == null || !task.intermediate) {
            return;
        }
        boolean recognition = task.header.get("name").getAsString().equals("StartRecognition");
        // The byte count is cumulative, so SentenceBegin goes out only with the first frame, and
        // all later interim results belong to that one sentence until StopTranscription. The real
        // service's real-time transcription instead emits SentenceBegin and SentenceEnd for each
        // sentence it detects in the audio.
        if (!recognition && task.bytes == audio.remaining()) {
            event(socket, "SentenceBegin", null);
        }
        event(socket, recognition ? "RecognitionResultChanged" : "TranscriptionResultChanged", heard(task));
    }

    private void synthesize(WebSocket socket, String text) {
        if (text.isEmpty()) {
            fail(socket, "no text to synthesize");
            return;
        }
        event(socket, "SynthesisStarted", null);
        for (int c : text.codePoints().toArray()) {
            double frequency = 200 + (c % 40) * 20;
            byte[] pcm = new byte[1600];
            for (int i = 0; i < pcm.length / 2; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / 16000));
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            socket.send(pcm);
        }
        event(socket, "SynthesisCompleted", null);
        socket.close();
    }

    private static String heard(Task task) {
        return task.bytes / 32 + " ms of audio";
    }

    private void fail(WebSocket socket, String why) {
        send(socket, "TaskFailed", FAILED, why, null);
        socket.close();
    }

    private void event(WebSocket socket, String name, String result) {
        send(socket, name, SUCCESS, "OK", result);
    }

    private void send(WebSocket socket, String name, int status, String statusText, String result) {
        Task task = socket.getAttachment();
        JsonObject header = new JsonObject();
        header.addProperty("namespace", task.header.get("namespace").getAsString());
        header.addProperty("name", name);
        header.addProperty("status", status);
        header.addProperty("status_text", statusText);
        header.addProperty("message_id", UUID.randomUUID().toString().replace("-", ""));
        header.add("task_id", task.header.get("task_id"));
        JsonObject payload = new JsonObject();
        payload.addProperty("result", result);
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("payload", payload);
        socket.send(event.toString());
    }

    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    public void onError(WebSocket socket, Exception e) {
    }
}
