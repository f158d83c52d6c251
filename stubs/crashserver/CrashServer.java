/*
 * Stand-in for the crash server, which can't be had here: a small HTTP server on loopback that takes
 * POSTs at /cpi/crash, keeps each body that reads as JSON, after the type it came with, and answers
 * {"en":0}; a body it can't read gets {"en":1}.
 */
package crashserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CrashServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CrashServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cpi/crash", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean readable;
            try {
                Object json = new JSONTokener(body).nextValue();
                readable = json instanceof JSONArray || json instanceof JSONObject;
            } catch (Exception e) {
                readable = false;
            }
            if (readable) {
                received.add(exchange.getRequestHeaders().getFirst("type") + " " + body);
            }
            byte[] answer = (readable ? "{\"en\":0}" : "{\"en\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address that the reporter's setting testin.server takes. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
