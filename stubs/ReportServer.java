package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics server, the only stand-in in this project (JDK only). It keeps the
 * session reports it receives per install id and prints each on a line, answers GET /config with
 * the given config file ({} without one), and deletes an install's reports on POST /delete.
 * Start it with: java stubs/ReportServer.java PORT [config.json]
 */
public class ReportServer {
    public final Map<String, List<String>> reports = new ConcurrentHashMap<>();
    public final HttpServer server;

    public ReportServer(int port, String config) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", exchange -> answer(exchange, config));
        server.createContext("/report", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reports.computeIfAbsent(installId(exchange), id -> new CopyOnWriteArrayList<>()).add(report);
            System.out.println(report);
            answer(exchange, "");
        });
        server.createContext("/delete", exchange -> {
            reports.remove(installId(exchange));
            answer(exchange, "");
        });
        server.start();
    }

    private static String installId(HttpExchange exchange) {
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("installId=")) {
                return pair.substring("installId=".length());
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String config = args.length > 1 ? Files.readString(Path.of(args[1])) : "{}";
        new ReportServer(Integer.parseInt(args[0]), config);
        System.out.println("Listening on http://127.0.0.1:" + args[0]);
    }
}
