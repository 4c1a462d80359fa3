/*
 * Sends JSON requests over HttpURLConnection with a signed Authorization header and returns the
 * answer as text. The four public methods only choose the HTTP verb: POST and PUT pass a body, GET
 * and DELETE pass null. send builds the Date header, signs the text with sign, writes any body and
 * then reads the response.
 */
package com.alibaba.idst.nls.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JSON requests signed with an AccessKey pair. The Authorization header is
 * "HMAC-SHA1 akId:signature", the signature being Base64 of HMAC-SHA1 with the secret over
 * method, path, Date header and body, each followed by a newline but the last.
 */
public class HttpUtil {

    public static String sendPost(String url, String body, String akId, String akSecret) {
        return send("POST", url, body, akId, akSecret);
    }

    public static String sendPut(String url, String body, String akId, String akSecret) {
        return send("PUT", url, body, akId, akSecret);
    }

    public static String sendGet(String url, String akId, String akSecret) {
        return send("GET", url, null, akId, akSecret);
    }

    public static String sendDelete(String url, String akId, String akSecret) {
        return send("DELETE", url, null, akId, akSecret);
    }

    /**
     * Returns the response body, an error status's body included; null where no answer came.
     */
    private static String send(String method, String url, String body, String akId, String akSecret) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The date is computed once and used both in the signed text and in the Date header,
            // so the two cannot differ.
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            // The path comes from the URL and excludes the query string. A null body signs as
            // empty, so a GET signs as "GET\n/path\n<date>\n" with a trailing newline.
            String toSign = method + "\n" + conn.getURL().getPath() + "\n" + date + "\n" + (body == null ? "" : body);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Date", date);
            conn.setRequestProperty("Authorization", "HMAC-SHA1 " + akId + ":" + sign(toSign, akSecret));
            // Only POST and PUT stream a body, and setDoOutput must come before getOutputStream.
            if (body != null) {
                conn.setDoOutput(true);
                // Closing the output stream here completes the request body before getResponseCode
                // reads the answer.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A status of 400 or above is read from the error stream, so the error body is
            // returned instead of an exception. getErrorStream may give null, which becomes "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            try (InputStream answer = in) {
                return answer == null ? "" : new String(answer.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Connection or I/O failures give null, so callers can tell "no answer" apart from an
            // empty body.
            return null;
        }
    }

    private static String sign(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Crypto failures are rethrown unchecked, and send's IOException handler does not
            // catch them.
            throw new IllegalStateException(e);
        }
    }
}
