/*
 * A replacement of the app's server, written for this project so that the app can run under
 * Robolectric: the real server behind api.store.vendor.example and log.vendor.example can't be had.
 * It serves the endpoints that com.melneza.api.ApiService declares, with the fields the app sends and
 * reads, from state kept in memory and seeded from seed.json beside this file (see Shop), and answers
 * every request to the image host img.vendor.example with a placeholder PNG (or an uploaded image).
 *
 * The app reaches it through the JVM's proxy properties, http.proxyHost / http.proxyPort: requests
 * arrive in absolute form and the host tells the API from the log and image hosts.
 *
 *   StubServer server = StubServer.start(0);   // 0 picks a free port on 127.0.0.1
 *   int port = server.port();
 *   server.stop();
 *
 * Alone: java -cp <classes>:<gson jar> server.StubServer [port] [seed.json]
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

public final class StubServer {
    public static final String API_HOST = "api.store.vendor.example";
    public static final String LOG_HOST = "log.vendor.example";
    public static final String IMAGE_HOST = "img.vendor.example";

    private static final byte[] PLACEHOLDER_PNG = solidPng(64, 64, 0xB0, 0xBE, 0xC5);

    private final HttpServer http;
    private final ExecutorService pool;
    private final Shop shop;

    private StubServer(HttpServer http, ExecutorService pool, Shop shop) {
        this.http = http;
        this.pool = pool;
        this.shop = shop;
    }

    /** Starts on 127.0.0.1 with the seed found by {@link #loadSeed(Path)}; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    public static StubServer start(int port, Path seedFile) throws IOException {
        Shop shop = new Shop(loadSeed(seedFile));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, pool, shop);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The SMS code last issued to a phone (also printed to the log), or null. */
    public String smsCode(String phone) {
        return shop.smsCode(phone);
    }

    /** The event reports received on store/report.gif, as JSON text. */
    public String reports() {
        return shop.reports();
    }

    /** The reading sessions of the user with this phone, each as "token:open" or "token:closed". */
    public String readSessions(String phone) {
        return shop.readSessions(phone);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("[stub-server] listening on 127.0.0.1:" + server.port()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
    }

    /**
     * The seed: the given file, else the file named by the system property stubserver.seed, else
     * server/seed.json on the class path, else stubs/server/seed.json under the working directory
     * (the project root, as under Maven).
     */
    static JsonObject loadSeed(Path file) throws IOException {
        if (file == null && System.getProperty("stubserver.seed") != null) {
            file = Paths.get(System.getProperty("stubserver.seed"));
        }
        byte[] bytes = null;
        if (file == null) {
            try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
                if (in != null) {
                    bytes = readAll(in);
                }
            }
            if (bytes == null) {
                file = Paths.get("stubs", "server", "seed.json");
            }
        }
        if (bytes == null) {
            bytes = Files.readAllBytes(file);
        }
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host != null && host.contains(":")) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath().replaceAll("/{2,}", "/");
            byte[] body = readBody(ex);
            if (IMAGE_HOST.equalsIgnoreCase(host)) {
                byte[] image = shop.uploadedImage(path);
                reply(ex, 200, image != null ? "image/jpeg" : "image/png", image != null ? image : PLACEHOLDER_PNG);
                return;
            }
            if (!API_HOST.equalsIgnoreCase(host) && !LOG_HOST.equalsIgnoreCase(host)) {
                reply(ex, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req req = new Req(parseQuery(uri.getRawQuery()), body, ex.getRequestHeaders());
            JsonObject answer = LOG_HOST.equalsIgnoreCase(host)
                    ? ("/store/report.gif".equals(path) ? shop.report(req) : null)
                    : shop.answer(path, req);
            if (answer == null) {
                reply(ex, 404, "application/json;charset=utf-8",
                        "{\"code\":404,\"msg\":\"no such endpoint\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 200, "application/json;charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "application/json;charset=utf-8",
                    "{\"code\":500,\"msg\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The body as sent, inflated when it is gzip (the app's bodies are). */
    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] bytes = readAll(ex.getRequestBody());
        if (bytes.length > 2 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!map.containsKey(key)) {
                map.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** One request: query parameters, the JSON or form body, and multipart fields and files. */
    static final class Req {
        final Map<String, String> query;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final byte[] raw;
        JsonObject json = new JsonObject();
        JsonElement jsonBody;

        Req(Map<String, String> query, byte[] raw, Headers headers) {
            this.query = query;
            this.raw = raw;
            String type = headers.getFirst("Content-Type");
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (type != null && type.startsWith("multipart/") || text.startsWith("--")) {
                parseMultipart(type);
            } else if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    jsonBody = new JsonParser().parse(text);
                    if (jsonBody.isJsonObject()) {
                        json = jsonBody.getAsJsonObject();
                    }
                } catch (RuntimeException ignored) {
                    // not JSON after all: the fields stay empty
                }
            } else if (text.contains("=")) {
                fields.putAll(parseQuery(text));
            }
        }

        /** A field from the body (JSON or form or multipart), else from the query. */
        String get(String key) {
            String v = body(key);
            return v != null ? v : query.get(key);
        }

        String body(String key) {
            JsonElement e = json.get(key);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
            return fields.get(key);
        }

        int getInt(String key, int def) {
            try {
                String v = get(key);
                return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private void parseMultipart(String type) {
            String boundary = null;
            if (type != null && type.contains("boundary=")) {
                boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            } else {
                String text = new String(raw, StandardCharsets.ISO_8859_1);
                int end = text.indexOf("\r\n");
                if (text.startsWith("--") && end > 2) {
                    boundary = text.substring(2, end);
                }
            }
            if (boundary == null) {
                return;
            }
            // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int pos = text.indexOf(delimiter);
            while (pos >= 0) {
                int start = pos + delimiter.length();
                if (text.startsWith("--", start)) {
                    break;
                }
                int headersEnd = text.indexOf("\r\n\r\n", start);
                int next = text.indexOf("\r\n" + delimiter, start);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String partHeaders = text.substring(start, headersEnd);
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(raw, headersEnd + 4, content, 0, content.length);
                String name = attribute(partHeaders, "name");
                if (name != null) {
                    if (attribute(partHeaders, "filename") != null) {
                        files.put(name, content);
                    } else {
                        fields.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next + 2;
            }
        }

        private static String attribute(String headers, String name) {
            int i = headers.indexOf(" " + name + "=\"");
            if (i < 0) {
                i = headers.indexOf(";" + name + "=\"");
            }
            if (i < 0) {
                return null;
            }
            int start = i + name.length() + 3;
            int end = headers.indexOf('"', start);
            return end < 0 ? null : headers.substring(start, end);
        }
    }

    /** A PNG of one colour, written by hand so that no imaging library is needed. */
    static byte[] solidPng(int width, int height, int r, int g, int b) {
        try {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                rows.write(0);
                for (int x = 0; x < width; x++) {
                    rows.write(r);
                    rows.write(g);
                    rows.write(b);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(rows.toByteArray());
            deflater.finish();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                zipped.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
