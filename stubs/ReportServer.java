/*
 * Stand-in for the report server, which can't be had here: it takes each POST on any path on
 * 127.0.0.1, prints the path and the JSON body as it came, and answers 200 with a small JSON
 * object. Run it with: java stubs/ReportServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (System.out) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                System.out.println(body);
                System.out.flush();
            }
            byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Report server stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
