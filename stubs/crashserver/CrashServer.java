/*
 * Stand-in for the crash server, which can't be had here: an HTTP server on loopback that takes
 * POSTs at /cpi/crash, keeps each body that reads as JSON, after the type it came with, and answers
 * {"en":0}; a body it can't read gets {"en":1}.
 */
package crashserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONTokener;

public class CrashServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CrashServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cpi/crash", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            String en = "1";
            try {
                if (!(new JSONTokener(body).nextValue() instanceof String)) {
                    received.add(exchange.getRequestHeaders().getFirst("type") + " " + body);
                    en = "0";
                }
            } catch (Exception e) {
                // not JSON: en stays 1
            }
            byte[] answer = ("{\"en\":" + en + "}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** The address that the setting testin.server takes. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
