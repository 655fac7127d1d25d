// Stand-in for the app's backend (a local replacement, not the real server): a request as handlers see it.
package com.valtavia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app posts a flat JSON object whose values are all strings (uid/token travel in it), some
 * calls post no body, uploads are multipart with the file under "file". Query, form and multipart
 * text fields land in the same map.
 */
public final class Request {
    /** One uploaded file part. */
    public static final class Part {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Backend backend;
    private final String method;
    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Part> parts = new ArrayList<>();
    private final okhttp3.Headers headers;

    Request(Backend backend, String method, String path, String query, String contentType, byte[] body, okhttp3.Headers headers) {
        this.backend = backend;
        this.headers = headers;
        this.method = method;
        this.path = path;
        if (query != null) parseForm(query);
        String type = contentType == null ? "" : contentType.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            parseMultipart(contentType, body);
        } else if (type.contains("json") || text.startsWith("{")) {
            if (!text.isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonNull()) continue;
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else if (!text.isEmpty()) {
            parseForm(text);
        }
    }

    public Backend backend() {
        return backend;
    }

    public Store store() {
        return backend.store();
    }

    public String method() {
        return method;
    }

    /** The path without the "/app" prefix, as the app wrote it. */
    public String path() {
        return path;
    }

    /** A request header (the staff screens send X-Kefu-Token), or null. */
    public String header(String name) {
        return headers.get(name);
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    public boolean has(String key) {
        String v = params.get(key);
        return v != null && !v.isEmpty();
    }

    /** The value, or null when absent. */
    public String get(String key) {
        return params.get(key);
    }

    public String get(String key, String fallback) {
        String v = params.get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public int getInt(String key, int fallback) {
        try {
            return has(key) ? (int) Double.parseDouble(params.get(key).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public double getDouble(String key, double fallback) {
        try {
            return has(key) ? Double.parseDouble(params.get(key).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A value that holds JSON text, e.g. spec_android "[{\"spec_id\":3,\"num\":2}]"; empty when absent. */
    public JsonArray getJsonArray(String key) {
        return has(key) ? JsonParser.parseString(params.get(key)).getAsJsonArray() : new JsonArray();
    }

    public JsonObject getJsonObject(String key) {
        return has(key) ? JsonParser.parseString(params.get(key)).getAsJsonObject() : new JsonObject();
    }

    /** The signed-in user when uid and token match one, else null (guests send uid "-1" or "", token ""). */
    public Store.User user() {
        return store().userByToken(get("uid"), get("token"));
    }

    /** The 1-based page the app asked for (1 when it sent none). */
    public int page() {
        return Math.max(1, getInt("page", 1));
    }

    /** One page of a list; the app stops paging on an empty page. */
    public <T> List<T> page(List<T> all, int size) {
        int from = (page() - 1) * size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** The first file part with this field name ("file" everywhere in the app), or null. */
    public Part file(String field) {
        for (Part p : parts) {
            if (p.field.equals(field)) return p;
        }
        return null;
    }

    public List<Part> files() {
        return Collections.unmodifiableList(parts);
    }

    private void parseForm(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** multipart/form-data: text fields go to params, file parts (with a filename) to parts. */
    private void parseMultipart(String contentType, byte[] body) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            String type = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            }
            if (name != null) {
                if (filename != null) parts.add(new Part(name, filename, type, data));
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
