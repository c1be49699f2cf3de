package ru.galvolor.preview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Galvolor site's library API (the account's uploaded recordings and their
 * transcripts), which can't be reached from here. A loopback HTTP server on 127.0.0.1 at a port of
 * its own choosing; it serves the list and record endpoints that ReadyCheck reads, from records
 * put in by its own upload and transcript endpoints. Every request needs a valid galvolor_session
 * cookie, as the site's does; without one it answers 401.
 *
 *   POST /api/library/upload?name=N   body: the file's bytes    -> {"id": ...}
 *   POST /api/library/<id>/transcript body: record JSON (segments, summary, tasks, decisions,
 *                                      deadlines)              -> {"ok": true}
 *   GET  /api/library                 -> {"items": [{id, name, size, has_text, has_summary,
 *                                      deadlines}], newest first}
 *   GET  /api/library/<id>            -> the record: id, name, size, and the transcript's fields
 */
final class SiteApiStandIn {
    private final HttpServer server;
    // Upload order; the list shows it reversed, newest first, as the site does.
    private final List<JSONObject> records = new ArrayList<>();

    SiteApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/library", this::handle);
        server.start();
    }

    /** http://127.0.0.1:<port>, the origin the app is pointed at. */
    String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (AppSignIn.cookieValue(cookies, "galvolor_session") == null) {
                answer(exchange, 401, new JSONObject().put("error", "not_signed_in"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String[] parts = path.split("/");
            // parts: "", "api", "library"[, id or "upload"[, "transcript"]]
            if ("GET".equals(method) && parts.length == 3) {
                answer(exchange, 200, new JSONObject().put("items", list()));
            } else if ("POST".equals(method) && parts.length == 4 && "upload".equals(parts[3])) {
                answer(exchange, 200, upload(exchange));
            } else if ("GET".equals(method) && parts.length == 4) {
                JSONObject copy = null;
                // A copy taken under the lock, so a transcript being stored is never half in it.
                synchronized (records) {
                    JSONObject record = byId(parts[3]);
                    if (record != null) copy = new JSONObject(record.toString());
                }
                if (copy == null) answer(exchange, 404, new JSONObject().put("error", "not_found"));
                else answer(exchange, 200, copy);
            } else if ("POST".equals(method) && parts.length == 5 && "transcript".equals(parts[4])) {
                JSONObject record = byId(parts[3]);
                if (record == null) {
                    answer(exchange, 404, new JSONObject().put("error", "not_found"));
                    return;
                }
                JSONObject text = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
                synchronized (records) {
                    for (String key : new String[]{"segments", "summary", "tasks", "decisions", "deadlines"}) {
                        if (text.has(key)) record.put(key, text.get(key));
                    }
                }
                answer(exchange, 200, new JSONObject().put("ok", true));
            } else {
                answer(exchange, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (Exception error) {
            answer(exchange, 400, "{\"error\":\"bad_request\"}");
        }
    }

    private JSONObject upload(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("name=")) throw new IllegalArgumentException("missing_name");
        String name = URLDecoder.decode(query.substring(5), "UTF-8");
        JSONObject record = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", name)
                .put("size", body(exchange).length);
        synchronized (records) {
            records.add(record);
        }
        return new JSONObject().put("id", record.getString("id"));
    }

    /** List lines: what the site tells about each record without sending its text. */
    private JSONArray list() throws Exception {
        JSONArray items = new JSONArray();
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                JSONObject record = records.get(i);
                JSONArray summary = record.optJSONArray("summary");
                JSONArray deadlines = record.optJSONArray("deadlines");
                items.put(new JSONObject()
                        .put("id", record.getString("id"))
                        .put("name", record.getString("name"))
                        .put("size", record.getLong("size"))
                        .put("has_text", record.has("segments"))
                        .put("has_summary", summary != null && summary.length() > 0)
                        .put("deadlines", deadlines == null ? 0 : deadlines.length()));
            }
        }
        return items;
    }

    private JSONObject byId(String id) throws Exception {
        synchronized (records) {
            for (JSONObject record : records) {
                if (record.getString("id").equals(id)) return record;
            }
        }
        return null;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
