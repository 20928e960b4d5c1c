// Stand-in for the clinic's REST server, which cannot be had here: the HTTP side, its start and stop, and the hooks tests use.
package clinicserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers POST {@code <url()><path>} with HTTP 200 and {"error":[code],"data":...}. Bodies are JSON
 * (as Retrofit sends them) or form fields. Start it with {@link #start(int)}, or run {@link #main}.
 */
public final class ClinicServer {

    private static final String BASE = "/api/";
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService pool;
    private volatile ClinicState state = new ClinicState();

    private ClinicServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    /** Starts on the loopback address; port 0 takes any free port. */
    public static ClinicServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "clinic-server");
            thread.setDaemon(true);
            return thread;
        });
        ClinicServer server = new ClinicServer(http, pool);
        http.createContext(BASE, server::serve);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** The base URL, ending in /api/, for the app's medi.api.url setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Back to the seed: accounts, visits, free slots, texts; every session ends. */
    public void reset() {
        state = new ClinicState();
    }

    /** The last SMS text sent to this phone (a password or a restore code), or null. */
    public String lastSms(String phone) {
        return state.lastSms(phone);
    }

    /** The launchKey (app link) the account's last login sent, "" when none. */
    public String lastLaunchKey(String phone) {
        return state.lastLaunchKey(phone);
    }

    /** The lowest app version login accepts; an older one is told to update (version in the reply). */
    public void setMinVersion(String version) {
        state.setMinVersion(version);
    }

    /** The push token the account's app last sent with set_settings, or "". */
    public String pushKey(String phone) {
        return state.pushKey(phone);
    }

    /** Fixes the mode call_online reports for a remote visit: waiting, ready, inprocess or finished. */
    public void setCallMode(int journalId, String mode) {
        state.setCallMode(journalId, mode);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject reply;
            try {
                reply = state.handle(path, body(text), cookie(exchange.getRequestHeaders().getFirst("Cookie")),
                        exchange.getRequestHeaders().getFirst("User-Agent"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new JsonObject();
                reply.add("error", JsonParser.parseString("[2]"));
                reply.add("data", JsonParser.parseString("[]"));
            }
            byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } finally {
            exchange.close();
        }
    }

    /** A JSON object, or form fields (a=1&b=2) as one; an empty or other body gives an empty object. */
    private static JsonObject body(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("{")) return JsonParser.parseString(trimmed).getAsJsonObject();
        JsonObject fields = new JsonObject();
        if (trimmed.isEmpty() || trimmed.equals("null")) return fields;
        for (String pair : trimmed.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.addProperty(key, value);
        }
        return fields;
    }

    /** The PHPSESSID value of a Cookie header, or null. */
    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
        }
        return null;
    }

    /** Starts on the port given (8089 when none) and runs until the process ends. */
    public static void main(String[] args) throws Exception {
        ClinicServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Clinic server at " + server.url());
        Thread.currentThread().join();
    }
}
