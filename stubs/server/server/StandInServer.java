// Stand-in for the app's backend (not served; tests and runs use it on loopback): the loopback HTTP server (JSON, SSE, WebSocket) that answers the app's API.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's own backend (the HTTP API under AppConfig's base URL, which cannot be had).
 * A small HTTP/1.1 server on loopback, written on plain JDK sockets so that one port serves the
 * three kinds of traffic the app sends there: JSON requests (Retrofit, AMApiService), SSE chat
 * streams (raw OkHttp, text/event-stream, chunked) and WebSocket TTS (OkHttp newWebSocket). The
 * JDK's com.sun.net.httpserver cannot upgrade a connection to a WebSocket, hence the sockets.
 *
 * Each API prefix has its own handler file (UserApi for user-api ...), listed in Apis; handlers
 * answer from the request and the in-memory state (Accounts). Every JSON answer is the envelope
 * the app reads in network/AMRetrofitCallback: {"status": 0, "message": "success", "result": ...},
 * or {"status": code, "message": text, "result": requestId} for an error.
 *
 * Alone: java -cp <test classpath> server.StandInServer [port]   (see /work/tools/server.md)
 * In tests: StandInServer.shared() (one per run), or start(0) ... baseUrl() ... close().
 */
public final class StandInServer implements Closeable {

    /** Answers one request: the returned value becomes the envelope's result (null allowed). */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One WebSocket connection's events (the server side of the app's WebSocketManager). */
    public interface SocketHandler {
        default void onOpen(WebSocket ws) throws IOException {}

        void onText(WebSocket ws, String text) throws IOException;

        default void onClose(WebSocket ws) {}
    }

    /** A failure answered as an error envelope; httpCode 200 unless the API answers with an HTTP error. */
    public static class ApiError extends RuntimeException {
        public final int status;
        public final int httpCode;

        public ApiError(int status, String message) {
            this(200, status, message);
        }

        public ApiError(int httpCode, int status, String message) {
            super(message);
            this.httpCode = httpCode;
            this.status = status;
        }
    }

    /** A handler's answer sent as it is (a file: an image, a PDF ...), not in the JSON envelope. */
    public static final class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A chat stream: each data() call sends one "data: ..." event at once (chunked text/event-stream). */
    public interface SseWriter {
        void write(SseOut out) throws IOException;
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final Accounts accounts = new Accounts();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, SocketHandler> sockets = new LinkedHashMap<>();
    private final AtomicLong requestIds = new AtomicLong();
    private final List<String> log = new ArrayList<>();
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Apis.registerAll(this);
        pool.execute(this::acceptLoop);
    }

    /** Starts on loopback; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private static StandInServer shared;

    /**
     * One server for a whole test run, started on first use: the app keeps some URLs it read once
     * (TokenRefresher's refresh URL, LoginUtils' URLs), so tests keep one base URL.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StandInServer server = start(port);
        System.out.println("stand-in backend at " + server.baseUrl()
                + " (set it as the app's base URL; SMS codes are printed here)");
        Thread.currentThread().join();
    }

    /** The base URL the app's AppConfig points at: ends with "/", paths are relative to it. */
    public String baseUrl() {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort() + "/";
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Request lines seen so far ("POST user-api/user/phone_login"), for tests. */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    // ---- registration: one call per endpoint, path without the leading "/", "{name}" for a segment

    public void get(String path, Handler handler) {
        route("GET", path, handler);
    }

    public void post(String path, Handler handler) {
        route("POST", path, handler);
    }

    public void put(String path, Handler handler) {
        route("PUT", path, handler);
    }

    public void delete(String path, Handler handler) {
        route("DELETE", path, handler);
    }

    public synchronized void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** The handler registered for that method and path, so a test can put it back after a swap. */
    public synchronized Handler handler(String method, String path) {
        return routes.get(method + " " + path);
    }

    /** A WebSocket endpoint (the app connects with http(s)://base/path; OkHttp upgrades it). */
    public synchronized void websocket(String path, SocketHandler handler) {
        sockets.put(path, handler);
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    // ---- transport

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String target = parts[1].startsWith("/") ? parts[1].substring(1) : parts[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Call call = new Call(this, parts[0], path, q < 0 ? "" : target.substring(q + 1), headers, readBody(in, headers));
            synchronized (this) {
                log.add(call.method + " " + path);
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                SocketHandler handler = findSocket(path, call);
                if (handler != null) {
                    new WebSocket(call, in, out).run(handler);
                    return;
                }
            }
            answer(call, out);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void answer(Call call, OutputStream out) throws IOException {
        String requestId = "req-" + requestIds.incrementAndGet();
        int httpCode = 200;
        JsonObject envelope = new JsonObject();
        Handler handler = findRoute(call);
        try {
            if (handler == null) {
                System.err.println("stand-in server: no endpoint for " + call.method + " " + call.path);
                throw new ApiError(404, 404, "no stand-in endpoint " + call.method + " " + call.path);
            }
            Object result = handler.handle(call);
            if (result instanceof SseWriter) {
                streamSse((SseWriter) result, out);
                return;
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + raw.contentType + "\r\nContent-Length: " + raw.bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(raw.bytes);
                out.flush();
                return;
            }
            envelope.addProperty("status", 0);
            envelope.addProperty("message", "success");
            envelope.add("result", GSON.toJsonTree(result));
        } catch (ApiError e) {
            httpCode = e.httpCode;
            envelope.addProperty("status", e.status);
            envelope.addProperty("message", e.getMessage());
            envelope.addProperty("result", requestId);
        } catch (Exception e) {
            httpCode = 500;
            envelope.addProperty("status", 500);
            envelope.addProperty("message", String.valueOf(e));
            envelope.addProperty("result", requestId);
        }
        byte[] body = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + httpCode + " " + (httpCode == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void streamSse(SseWriter writer, OutputStream out) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\n"
                + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        writer.write(new SseOut(out));
        out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private synchronized Handler findRoute(Call call) {
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String key = e.getKey();
            int space = key.indexOf(' ');
            if (key.substring(0, space).equals(call.method) && matches(key.substring(space + 1), call)) return e.getValue();
        }
        return null;
    }

    private synchronized SocketHandler findSocket(String path, Call call) {
        for (Map.Entry<String, SocketHandler> e : sockets.entrySet()) {
            if (matches(e.getKey(), call)) return e.getValue();
        }
        return null;
    }

    private static boolean matches(String pattern, Call call) {
        String[] want = pattern.split("/");
        String[] have = call.path.split("/");
        if (want.length != have.length) return false;
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{") && want[i].endsWith("}")) {
                params.put(want[i].substring(1, want[i].length() - 1), decode(have[i]));
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        call.pathParams.clear();
        call.pathParams.putAll(params);
        return true;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            readLine(in);
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    /** One request as a handler sees it. */
    public static final class Call {
        public final StandInServer server;
        public final String method;
        /** Without the leading "/" and the query, e.g. "user-api/user/info". */
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;
        private final Map<String, String> query = new LinkedHashMap<>();
        private final Map<String, String> pathParams = new LinkedHashMap<>();

        Call(StandInServer server, String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.server = server;
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                this.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String query(String name) {
            return query.get(name);
        }

        /** A "{name}" segment of the route. */
        public String param(String name) {
            return pathParams.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON body (an empty object when there is none). */
        public JsonObject json() {
            String text = text().trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        /** A string field of the JSON body, form body or query, whichever holds it; null if none. */
        public String field(String name) {
            JsonObject json = jsonOrNull();
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement v = json.get(name);
                return v.isJsonPrimitive() ? v.getAsString() : v.toString();
            }
            String type = header("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                Call form = new Call(server, method, path, text(), headers, new byte[0]);
                if (form.query(name) != null) return form.query(name);
            }
            return query(name);
        }

        private JsonObject jsonOrNull() {
            try {
                return json();
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The signed-in user this request's "authorization: Bearer ..." names; HTTP 401 if none. */
        public Accounts.User user() {
            return server.accounts.userFor(this);
        }

        /** Answer with a chat stream instead of an envelope: return the result of this from the handler. */
        public SseWriter sse(SseWriter writer) {
            return writer;
        }
    }

    /** The event stream of one SSE answer. */
    public static final class SseOut {
        private final OutputStream out;

        SseOut(OutputStream out) {
            this.out = out;
        }

        /** Sends "data: text" and a blank line as one chunk, flushed at once. */
        public void data(String text) throws IOException {
            byte[] bytes = ("data: " + text + "\n\n").getBytes(StandardCharsets.UTF_8);
            out.write((Integer.toHexString(bytes.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        public void data(Object json) throws IOException {
            data(json instanceof String ? (String) json : GSON.toJson(json));
        }
    }

    /** The server end of one WebSocket (RFC 6455: text frames; ping, pong and close handled here). */
    public static final class WebSocket {
        public final Call call;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean closed;
        private boolean closeSent;

        WebSocket(Call call, InputStream in, OutputStream out) {
            this.call = call;
            this.in = in;
            this.out = out;
        }

        void run(SocketHandler handler) throws IOException {
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                        (call.header("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            handler.onOpen(this);
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            try {
                while (!closed) {
                    int b0 = in.read(), b1 = in.read();
                    if (b0 < 0 || b1 < 0) break;
                    long length = b1 & 0x7f;
                    if (length == 126) length = (in.read() << 8) | in.read();
                    else if (length == 127) length = java.nio.ByteBuffer.wrap(in.readNBytes(8)).getLong();
                    byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                    byte[] payload = in.readNBytes((int) length);
                    if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                    int opcode = b0 & 0x0f;
                    if (opcode == 0x8) {
                        close();
                        break;
                    } else if (opcode == 0x9) {
                        frame(0xA, payload);
                    } else if (opcode == 0x1 || opcode == 0x0) {
                        message.write(payload);
                        if ((b0 & 0x80) != 0) {
                            handler.onText(this, message.toString(StandardCharsets.UTF_8));
                            message.reset();
                        }
                    }
                }
            } finally {
                closed = true;
                handler.onClose(this);
            }
        }

        public synchronized void send(String text) throws IOException {
            frame(0x1, text.getBytes(StandardCharsets.UTF_8));
        }

        public synchronized void close() throws IOException {
            if (!closeSent) frame(0x8, new byte[] {0x03, (byte) 0xE8});
            closeSent = true;
        }

        private synchronized void frame(int opcode, byte[] payload) throws IOException {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                out.write(java.nio.ByteBuffer.allocate(8).putLong(payload.length).array());
            }
            out.write(payload);
            out.flush();
        }
    }
}
