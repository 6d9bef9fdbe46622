/*
 * Stand-in for the app's backend, a whole platform that cannot be had here. It listens on localhost,
 * answers the form-encoded POSTs of RetrofitService under /pm/ with the envelope the app parses
 * ({"code":200,"msg":...,"data":...}), and keeps what it is sent in memory (Store), so that later
 * calls return it. Each answer is computed from the request and the store.
 */
package auctionserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** The system property RetrofitHelper reads for its base URL. */
    public static final String BASE_URL_PROPERTY = "auctionapp.baseUrl";

    private static StandInServer running;

    public final Store store = new Store();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;

    /** What an endpoint does with one request: the data to answer with, or a Fail. */
    public interface Handler {
        Object handle(Req req);
    }

    /** A business error, answered as code 500 with its message. */
    public static final class Fail extends RuntimeException {
        public Fail(String msg) {
            super(msg);
        }
    }

    /** An answer with extra top-level keys beside data (the upload's url, a top-up's orderString). */
    public static final class Extra {
        final Object data;
        final Map<String, Object> keys = new LinkedHashMap<>();

        public Extra(Object data) {
            this.data = data;
        }

        public Extra put(String key, Object value) {
            keys.put(key, value);
            return this;
        }
    }

    private StandInServer(int port) throws IOException {
        UserApi.register(this);
        GoodsApi.register(this);
        CommunityApi.register(this);
        OrderApi.register(this);
        AccountApi.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/pm/", this::serve);
        http.createContext("/pm/files/", exchange -> CommunityApi.serveFile(store, exchange));
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the stand-in once, on a free port, and points the app at it. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(BASE_URL_PROPERTY, running.baseUrl());
        }
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/pm/";
    }

    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/pm/".length());
        Handler handler = routes.get(path);
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        if (handler == null) {
            status = 404;
            answer.put("code", 404);
            answer.put("msg", "no such endpoint: " + path);
        } else {
            try {
                Req req = Req.parse(exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
                Object data;
                synchronized (store) {
                    data = handler.handle(req);
                }
                answer.put("code", 200);
                answer.put("msg", "操作成功");
                if (data instanceof Extra) {
                    answer.put("data", ((Extra) data).data);
                    answer.putAll(((Extra) data).keys);
                } else {
                    answer.put("data", data);
                }
            } catch (Fail fail) {
                answer.put("code", 500);
                answer.put("msg", fail.getMessage());
            }
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in on its own: java auctionserver.StandInServer [port]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in backend at " + server.baseUrl());
    }

    /** The fields of one request: form fields, and for a multipart upload its file parts. */
    public static final class Req {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        static Req parse(String contentType, byte[] body) {
            Req req = new Req();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                Multipart.parse(contentType, body, req);
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    req.fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            return req;
        }

        /** The field's text, or "" when it was not sent. */
        public String get(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }

        /** A field that must be there. */
        public String need(String key, String msg) {
            String value = get(key);
            if (value.isEmpty()) throw new Fail(msg);
            return value;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }
}
