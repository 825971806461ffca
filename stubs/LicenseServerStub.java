// A stand-in for the licence server, which can't be had here. It always refuses: no key is
// accepted, no trial is granted, no update is offered and every verify is rejected, answered in
// the JSON shapes LicenseManager reads.
//
// Run alone:  java stubs/LicenseServerStub.java [port]   (default port 8787)
// From tests: LicenseServerStub.start(0) starts it on a free port (see getAddress().getPort()).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    public static final String PATH = "/apps_suite/license.php";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = start(port);
        System.out.println("LicenseServerStub: POST http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, LicenseServerStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"success\":false}");
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        send(exchange, 200, answer(action(body)));
    }

    static String answer(String action) {
        switch (action) {
            case "activate":
                return "{\"success\":false,\"error\":\"License key not recognised.\"}";
            case "verify":
                return "{\"success\":false,\"status\":\"REVOKED\"}";
            case "check_trial":
                return "{\"success\":false,\"trial_active\":false,\"days_left\":0,"
                    + "\"message\":\"No trial is available for this device.\"}";
            default:
                // check_update, deactivate and anything else
                return "{\"success\":false}";
        }
    }

    // The value of "action" in the JSON body, or "" when there is none
    static String action(String body) {
        int key = body.indexOf("\"action\"");
        if (key < 0) return "";
        int colon = body.indexOf(':', key + 8);
        int open = colon < 0 ? -1 : body.indexOf('"', colon + 1);
        int close = open < 0 ? -1 : body.indexOf('"', open + 1);
        return close < 0 ? "" : body.substring(open + 1, close);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
