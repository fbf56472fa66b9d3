package stubs.shed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Shed partner registration server, which can't be had here: an HTTP server on
 * localhost. A POST of {"Registrants":[{...}]} gives each registrant a new id and is answered
 * {"Payload":{"Registrants":[{"registrant_id":N,...}]}}; anything else gets an error status.
 * The shipped texts 700037-700039 point registration at http://localhost:8089/shed/registrants.
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.shed.ShedServerStub -Dexec.args=8089
 */
public final class ShedServerStub {

    public static final int PORT = 8089;

    public final List<JsonObject> registrants = new CopyOnWriteArrayList<>();
    /** When set, every request is answered with this status and an empty body. */
    public volatile int forcedStatus = 0;

    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final HttpServer server;

    private ShedServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static ShedServerStub start(int port) throws IOException {
        ShedServerStub stub = new ShedServerStub(port);
        stub.server.start();
        System.out.println("Shed stand-in: listening on http://localhost:" + port);
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        System.out.println("Shed stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        if (forcedStatus != 0) {
            respond(exchange, forcedStatus, "");
            return;
        }
        JsonArray answered = new JsonArray();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalStateException("not a POST");
            }
            for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("Registrants")) {
                JsonObject registrant = element.getAsJsonObject();
                registrants.add(registrant.deepCopy());
                registrant.addProperty("registrant_id", nextId.incrementAndGet());
                answered.add(registrant);
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"Error\":\"malformed registration\"}");
            return;
        }
        JsonObject payload = new JsonObject();
        payload.add("Registrants", answered);
        JsonObject answer = new JsonObject();
        answer.add("Payload", payload);
        respond(exchange, 200, answer.toString());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
