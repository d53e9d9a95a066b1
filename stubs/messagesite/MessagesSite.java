// Stand-in for the messages site https://messages.example/, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that keeps an inbox for each session cookie. POST /messages with a Cookie header adds one
// message to that inbox; GET /android_notifications answers {"messages": N, "time": T} for it, where T is
// the newest arrival in epoch seconds (0 when there is none), and 403 without a Cookie header.
// stubs/hosts points messages.example here, and the tests' JVM trusts stubs/messages.example.p12.
package messagesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MessagesSite {
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Arrival times, in epoch seconds, of each inbox's messages, keyed by the Cookie header. */
    private final Map<String, List<Long>> inboxes = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Starts the site; run from the project's root, as it reads stubs/messages.example.p12. */
    public MessagesSite() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/messages.example.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android_notifications", this::notifications);
        server.createContext("/messages", this::receive);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void notifications(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || cookie.isEmpty()) {
            answer(exchange, 403, "");
            return;
        }
        List<Long> inbox = inboxes.getOrDefault(cookie, List.of());
        long newest = inbox.stream().mapToLong(Long::longValue).max().orElse(0);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, 200, "{\"messages\": " + inbox.size() + ", \"time\": " + newest + "}");
    }

    private void receive(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "");
        } else if (cookie == null || cookie.isEmpty()) {
            answer(exchange, 403, "");
        } else {
            inboxes.computeIfAbsent(cookie, c -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis() / 1000);
            answer(exchange, 201, "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
