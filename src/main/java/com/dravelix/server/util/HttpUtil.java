/*
 * Thin wrappers map method names to backend paths. post does the encoding, sends the request and
 * reads the response, opening a new HttpURLConnection for each call.
 */
package com.dravelix.server.util;

import com.dravelix.base.config.InstantConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calls the backend HTTP API: each call POSTs the map form-encoded (UTF-8) and returns the body.
 */
public class HttpUtil {

    public static String postToInstantServer_addMessage(Map<String, String> params) throws IOException {
        return post("/addMessage", params);
    }

    public static String postToInstantServer_getGroupDetail(Map<String, String> params) throws IOException {
        return post("/getGroupDetail", params);
    }

    public static String postToInstantServer_updateMsgStatus(Map<String, String> params) throws IOException {
        return post("/updateMsgStatus", params);
    }

    private static String post(String path, Map<String, String> params) throws IOException {
        // Keys and values are URL-encoded and joined with &, in the map's iteration order. For
        // example, {to=a b, id=7} becomes to=a+b&id=7.
        String form = params.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        // The path is appended to backend.url as plain text.
        HttpURLConnection connection = (HttpURLConnection) new URL(InstantConfig.server.backend.url + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for HTTP error statuses, so a 4xx or 5xx reply
            // reaches the caller as an exception, not as a body.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        // Null becomes an empty string instead of failing, so a null value is sent as key= with
        // nothing after it.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
