package com.alibaba.idst.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One task on the speech service's WebSocket gateway: text frames carry JSON commands and events,
 * each {"header":{...},"payload":{...}}, binary frames carry audio. The token goes with the
 * handshake. Events reach the callback on the socket's own thread.
 */
abstract class SpeechRequest {
    private static final long CONNECT_SECONDS = 5;
    private static final long ANSWER_SECONDS = 10;

    private final String gateway;
    private final Set<SpeechRequest> open;
    private final String namespace;
    private final String startCommand;
    private final String stopCommand;
    /**
     * One task id for every command this request sends, while each command gets a fresh message
     * id.
     */
    private final String taskId = UUID.randomUUID().toString().replace("-", "");
    /**
     * answered releases start() on the first Started or TaskFailed event, or on close; ended
     * releases stop() once the socket has closed.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Written on the socket thread and read by start() and stop() on the caller's thread, hence
     * volatile.
     */
    private volatile boolean started;
    /**
     * Lets stop() tell when it runs inside a callback, where waiting on ended would block the very
     * thread that delivers the close.
     */
    private volatile Thread eventThread;
    private WebSocketClient socket;
    String token;
    String appkey;
    final JsonObject payload = new JsonObject();

    /** A null stopCommand means the task is stopped by closing the socket. */
    SpeechRequest(String gateway, Set<SpeechRequest> open, String namespace, String startCommand, String stopCommand) {
        this.gateway = gateway;
        this.open = open;
        this.namespace = namespace;
        this.startCommand = startCommand;
        this.stopCommand = stopCommand;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /** Hands one event to the callback method of its name. */
    abstract void dispatch(String name, String json, int status);

    abstract void closed(String reason, int code);

    void binary(byte[] data) {
    }

    /**
     * Connects and sends the start command. Returns 0 once the started event has reached the
     * callback; negative where the service answered TaskFailed, no connection was made or nothing
     * answered in time.
     */
    public int start() {
        try {
            // A missing token is sent as an empty header value, not left out.
            socket = new WebSocketClient(URI.create(gateway), Collections.singletonMap("X-NLS-Token", token == null ? "" : token)) {
                public void onOpen(ServerHandshake handshake) {
                    eventThread = Thread.currentThread();
                }

                public void onMessage(String json) {
                    JsonObject header = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("header");
                    String name = header.get("name").getAsString();
                    // The callback runs before start() is released, so when start() returns 0 the
                    // Started callback has already run.
                    dispatch(name, json, header.get("status").getAsInt());
                    // Any event whose name ends in Started marks the task as running, and the flag
                    // never resets.
                    started |= name.endsWith("Started");
                    if (started || name.equals("TaskFailed")) {
                        answered.countDown();
                    }
                }

                public void onMessage(ByteBuffer bytes) {
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    binary(data);
                }

                public void onClose(int code, String reason, boolean remote) {
                    // Removed before the callback runs, so release() no longer reaches a closed
                    // request.
                    open.remove(SpeechRequest.this);
                    // A close before any answer also releases start(), which then returns -2 since
                    // started stays false.
                    answered.countDown();
                    closed(reason == null ? "" : reason, code);
                    ended.countDown();
                }

                public void onError(Exception e) {
                }
            };
            // Registered before connecting, and onClose removes it again.
            open.add(this);
            // A connect that fails or takes over 5 seconds returns -1 without waiting for any
            // answer.
            if (!socket.connectBlocking(CONNECT_SECONDS, TimeUnit.SECONDS)) {
                return -1;
            }
            socket.send(command(startCommand, payload()));
            // The await result is ignored, because a timeout shows as started still being false.
            answered.await(ANSWER_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            return -1;
        }
        // 0 once started; -2 where TaskFailed, a close or the 10-second wait came first.
        return started ? 0 : -2;
    }

    /**
     * Sends the stop command, or closes the socket where the task has none, and waits a bounded
     * time for the task to end; called on the callback's thread it does not wait.
     */
    public void stop() {
        WebSocketClient socket = this.socket;
        if (socket == null || !socket.isOpen()) {
            return;
        }
        try {
            if (stopCommand == null) {
                // With no stop command, closing the socket is what ends the task.
                socket.close();
            } else {
                socket.send(command(stopCommand, new JsonObject()));
            }
            // Off the event thread it waits up to 10 seconds for the close and then forces it.
            if (Thread.currentThread() != eventThread && !ended.await(ANSWER_SECONDS, TimeUnit.SECONDS)) {
                socket.close();
            }
        } catch (Exception e) {
            socket.close();
        }
    }

    /** Returns a negative number where the audio can't be sent. */
    int send(byte[] audio) {
        try {
            // Once the socket is closed this throws, and the caller gets -1 instead of an
            // exception.
            socket.send(audio);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    void close() {
        // Before start() there is no socket, and nothing is closed.
        if (socket != null) {
            socket.close();
        }
    }

    /** The start command's payload; requests that keep their settings elsewhere override it. */
    JsonObject payload() {
        return payload;
    }

    private String command(String name, JsonObject payload) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", namespace);
        header.addProperty("name", name);
        header.addProperty("appkey", appkey);
        header.addProperty("message_id", UUID.randomUUID().toString().replace("-", ""));
        header.addProperty("task_id", taskId);
        JsonObject command = new JsonObject();
        command.add("header", header);
        command.add("payload", payload);
        return command.toString();
    }
}
