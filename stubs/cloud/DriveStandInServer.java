/*
 * Keeps named files with RFC 3339 modified times in memory, serves them over HTTP on loopback, and
 * lets a test seed and inspect them through put, content and modifiedTime. Requests are handled
 * one at a time under the object's lock.
 */
package cloud;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for Google Drive's v3 API (the app data folder) that the sync adapter talks to. It
 * keeps the files in memory, listens on loopback and answers just the requests the adapter makes:
 * listing the files, downloading one (alt=media) and multipart uploads that create or update a
 * file. Tokens are not checked. The setting "syncRootUrl" points the app at getRootUrl().
 */
public class DriveStandInServer {

    private static final Pattern FILE = Pattern.compile("/(upload/)?drive/v3/files(?:/([^/?]+))?");

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    private static class StoredFile {
        String name;
        String modifiedTime;
        byte[] content;
    }

    public DriveStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Runs the server on its own until the process ends. */
    public static void main(String[] args) throws IOException {
        System.out.println(new DriveStandInServer().getRootUrl());
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void put(String name, byte[] content, long modifiedTime) {
        StoredFile file = new StoredFile();
        file.name = name;
        store(String.valueOf(nextId++), file, content, new DateTime(modifiedTime).toStringRfc3339());
    }

    /** The content of the named file, or null. */
    public synchronized byte[] content(String name) {
        StoredFile file = find(name);
        return file == null ? null : file.content;
    }

    public synchronized long modifiedTime(String name) {
        return DateTime.parseRfc3339(find(name).modifiedTime).getValue();
    }

    private StoredFile find(String name) {
        for (StoredFile file : files.values()) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        return null;
    }

    private void store(String id, StoredFile file, byte[] content, String modifiedTime) {
        file.content = content;
        file.modifiedTime = modifiedTime != null ? modifiedTime
                : new DateTime(System.currentTimeMillis()).toStringRfc3339();
        files.put(id, file);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Matcher path = FILE.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) {
            method = exchange.getRequestMethod();
        }
        String id = path.matches() ? path.group(2) : null;
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        if (!path.matches() || (id != null && !files.containsKey(id))) {
            respond(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.group(1) != null) {
            // multipart/related: the JSON metadata, then the content
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type")
                    .replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String[] parts = new String(body, StandardCharsets.ISO_8859_1)
                    .split(Pattern.quote("--" + boundary));
            JsonObject metadata = JsonParser.parseString(partContent(parts[1])).getAsJsonObject();
            if (id == null) {
                id = String.valueOf(nextId++);
                files.put(id, new StoredFile());
            }
            StoredFile file = files.get(id);
            if (metadata.has("name")) {
                file.name = metadata.get("name").getAsString();
            }
            store(id, file, partContent(parts[2]).getBytes(StandardCharsets.ISO_8859_1),
                    metadata.has("modifiedTime") ? metadata.get("modifiedTime").getAsString() : null);
            respond(exchange, 200, "application/json", describe(id).toString().getBytes(StandardCharsets.UTF_8));
        } else if (id != null && "GET".equals(method)) {
            respond(exchange, 200, "application/octet-stream", files.get(id).content);
        } else if ("GET".equals(method)) {
            JsonArray list = new JsonArray();
            for (String each : files.keySet()) {
                list.add(describe(each));
            }
            JsonObject result = new JsonObject();
            result.add("files", list);
            respond(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 405, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String partContent(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
    }

    private JsonObject describe(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", files.get(id).name);
        json.addProperty("modifiedTime", files.get(id).modifiedTime);
        return json;
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
