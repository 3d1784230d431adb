/*
 * Stand-in for the app's backend, on loopback: the DNS-over-HTTPS voucher service (JSON form),
 * which refuses every voucher (NXDOMAIN), as a licence server's stand-in must; the ip-info service,
 * answering from its own data file; and the log endpoint, which appends what it receives to a file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    private final HttpServer server;
    private final JSONObject ipInfo;
    public final Path logFile;
    /** The query names the voucher service was asked about. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public BackendServer(String host, int port, Path ipInfoFile, Path logFile) throws Exception {
        this.ipInfo = new JSONObject(new String(Files.readAllBytes(ipInfoFile), StandardCharsets.UTF_8));
        this.logFile = logFile;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/dns-query", this::dnsQuery);
        server.createContext("/ipinfo", this::ipInfo);
        server.createContext("/logs", this::logs);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void dnsQuery(HttpExchange exchange) throws IOException {
        String name = parameter(exchange, "name");
        queries.add(name);
        JSONObject answer = new JSONObject();
        try {
            // Every name gets the same answer, whatever type parameter came in, with the question
            // type fixed. A missing name parameter is recorded and echoed as null. A public
            // DNS-over-HTTPS JSON service instead echoes the requested type and rejects a request
            // that has no name.
            answer.put("Status", 3).put("TC", false).put("RD", true).put("RA", true)
                    .put("Question", new JSONArray().put(new JSONObject().put("name", name).put("type", 16)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        reply(exchange, 200, "application/dns-json", answer.toString());
    }

    private void ipInfo(HttpExchange exchange) throws IOException {
        String ip = parameter(exchange, "ip");
        JSONObject info = ipInfo.optJSONObject(ip == null ? "" : ip);
        if (info == null) {
            reply(exchange, 404, "application/json", "{}");
        } else {
            reply(exchange, 200, "application/json", info.toString());
        }
    }

    private void logs(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        String body = read(exchange.getRequestBody());
        try {
            new JSONArray(body);
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", "Not a JSON array");
            return;
        }
        Files.write(logFile, (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(exchange, 200, "application/json", "{\"stored\":true}");
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
