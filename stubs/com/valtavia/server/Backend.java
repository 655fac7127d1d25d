// Stand-in for the app's backend (a local replacement, not the real server): the core. One loopback port
// serves the HTTP API under /app and (later) the customer-service WebSocket at /ws/kefu.
package com.valtavia.server;

import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start it with {@code Backend.start(0)} and point the app at {@code baseUrl()} with the system
 * property meihe.server. Every API URL is baseUrl + "/app" + path; routes are registered without
 * the "/app" prefix and matched ignoring case. The state lives in {@link #store()}.
 */
public final class Backend {
    /** Opens a WebSocket for a request to a socket path (MockResponse.withWebSocketUpgrade). */
    public interface SocketHandler {
        WebSocketListener open(Request req) throws Exception;
    }

    /** A media path in a JSON reply ("/upload/p1.jpg"): the app loads it as it is, so it goes out absolute. */
    private static final Pattern MEDIA = Pattern.compile("\"(/upload/[^\"\\\\]+\\.(?:jpe?g|png|gif|webp|mp4))\"", Pattern.CASE_INSENSITIVE);

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, SocketHandler> sockets = new HashMap<>();
    private volatile Store store = Store.seed();

    private Backend() {
        // the areas: one line each
        AccountApi.register(this);
        ShopApi.register(this);
        CartApi.register(this);
        MemberApi.register(this);
        ForumApi.register(this);
        ProductApi.register(this);
        ForumPostApi.register(this);
        UploadApi.register(this);
        KefuApi.register(this);
        PlannerApi.register(this);
        AssistantApi.register(this);
        OrderApi.register(this);
        ArticleApi.register(this);
        AddressApi.register(this);
        CouponApi.register(this);
        WalletApi.register(this);
        AfterSaleApi.register(this);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static Backend start(int port) {
        Backend b = new Backend();
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        b.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return b.dispatch(request);
            }
        });
        try {
            b.server.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b;
    }

    /** e.g. http://127.0.0.1:40123 (the value for -Dmeihe.server). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Drops all state and seeds it afresh from seed.json (take store() again afterwards). */
    public synchronized void reset() {
        store = Store.seed();
    }

    /** Waits for a request being handled, so that a reader on another thread sees what it stored whole. */
    public synchronized Store store() {
        return store;
    }

    /** Registers an endpoint, e.g. route("/Product/index", h) for baseUrl + "/app/Product/index". */
    public void route(String path, Handler handler) {
        routes.put(key(path), handler);
    }

    /** Registers a WebSocket path (without /app), e.g. socket("/ws/kefu", h). */
    public void socket(String path, SocketHandler handler) {
        sockets.put(key(path), handler);
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private MockResponse dispatch(RecordedRequest rr) {
        String target = rr.getPath() == null ? "/" : rr.getPath();
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? null : target.substring(q + 1);
        Buffer body = rr.getBody();
        byte[] bytes = body == null ? new byte[0] : body.readByteArray();
        boolean api = path.toLowerCase(Locale.ROOT).startsWith("/app/");
        String routePath = api ? path.substring(4) : path;
        Request req = new Request(this, rr.getMethod(), routePath, query, rr.getHeader("Content-Type"), bytes, rr.getHeaders());
        Reply reply;
        try {
            SocketHandler socket = api ? null : sockets.get(key(path));
            if (socket != null) {
                log(rr.getMethod() + " " + path + " -> websocket");
                return new MockResponse().withWebSocketUpgrade(socket.open(req));
            }
            synchronized (this) {
                if (api) {
                    Handler h = routes.get(key(routePath));
                    reply = h == null ? Reply.notFound(path) : h.handle(req);
                } else if (key(path).startsWith("/upload/")) {
                    Store.Upload up = store.upload(path);
                    reply = up != null ? Reply.file(up.bytes, up.contentType) : seeded(path);
                } else {
                    reply = Reply.notFound(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(e.toString());
        }
        String code = reply.body == null ? "file" : String.valueOf(reply.body.get("code"));
        log(rr.getMethod() + " " + path + " " + req.params() + " -> " + reply.httpStatus + " code " + code);
        byte[] payload = reply.body == null ? reply.bytes() : MEDIA.matcher(new String(reply.bytes(), StandardCharsets.UTF_8))
                .replaceAll(Matcher.quoteReplacement("\"" + baseUrl()) + "$1\"").getBytes(StandardCharsets.UTF_8);
        return new MockResponse()
                .setResponseCode(reply.httpStatus)
                .setHeader("Content-Type", reply.contentType())
                .setBody(new Buffer().write(payload));
    }

    /** A picture or video the seed names, kept beside seed.json under upload/. */
    private static Reply seeded(String path) throws IOException {
        String name = path.substring("/upload/".length());
        try (InputStream in = name.contains("/") ? null : Backend.class.getResourceAsStream("upload/" + name)) {
            if (in == null) return Reply.notFound(path);
            String type = URLConnection.guessContentTypeFromName(name);
            return Reply.file(new Buffer().readFrom(in).readByteArray(), type == null ? "application/octet-stream" : type);
        }
    }

    /** Runs until killed: {@code Backend [port]} prints the base URL. */
    public static void main(String[] args) throws InterruptedException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(b.baseUrl());
        System.out.println("point the app at it with -Dmeihe.server=" + b.baseUrl());
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
