/*
 * Stand-in for the crash-report SDK's HTTP client: posts a body to the crash server, with its type
 * and number in the headers "type" and "n", and gives back the answer's text.
 */
package com.testin.agent.a;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class k {
    static String a(String url, String body, String type, int n) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("type", type);
        connection.setRequestProperty("n", String.valueOf(n));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
