// Stand-in for the Apps2Push service, which can't be had here: a small HTTP server on this machine that keeps
// each subscription POSTed to it and answers a GET with all of them, as a JSON array.
package apps2push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Apps2PushServer {
    private final HttpServer server;
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();

    public Apps2PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> subscriptions() {
        return subscriptions;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            subscriptions.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = "{\"result\":0}";
        } else {
            answer = "[" + String.join(",", subscriptions) + "]";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // java -cp target/classes apps2push.Apps2PushServer [port]
    public static void main(String[] args) throws IOException {
        Apps2PushServer server = new Apps2PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Apps2Push stand-in at " + server.url());
    }
}
