// Stands in for the app's web servers (playlist, thumbnails, videos, feedback, update check).
package com.fennono.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves everything from the files in dataDir (videos/, thumbs/, update/) and appends feedback
 * to a log file. The URLs it hands out point back at the Host the client asked for.
 */
public class StubServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern PACKAGE = Pattern.compile("fennono-(\\d+)\\.apk");

    /**
     * Usage: java stubs/server/com/fennono/stub/StubServer.java [port] [dataDir] [feedbackLog]
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File feedbackLog = new File(args.length > 2 ? args[2] : "target/feedback.log");
        start(port, dataDir, feedbackLog);
        System.out.println("StubServer listening on 127.0.0.1:" + port + ", data " + dataDir
                + ", feedback log " + feedbackLog);
        Thread.currentThread().join();  // the server's threads are daemons
    }

    /**
     * Binds 127.0.0.1:port and starts serving on daemon threads, so a JVM can exit without
     * HttpServer.stop(0).
     */
    public static HttpServer start(int port, File dataDir, File feedbackLog) throws IOException {
        File videos = new File(dataDir, "videos");
        File thumbs = new File(dataDir, "thumbs");
        File updates = new File(dataDir, "update");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/iso/iso_action.php", ex -> playlist(ex, videos));
        server.createContext("/iso/update.php", ex -> update(ex, updates));
        server.createContext("/action/iso_back_Action.php", ex -> feedback(ex, feedbackLog));
        server.createContext("/videos/", ex -> file(ex, videos));
        server.createContext("/thumbs/", ex -> file(ex, thumbs));
        server.createContext("/update/", ex -> file(ex, updates));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return server;
    }

    /** JSON array with one entry per video file, sorted by name. */
    private static void playlist(HttpExchange ex, File videos) throws IOException {
        String base = "http://" + host(ex);
        StringBuilder json = new StringBuilder("[");
        for (String name : list(videos)) {
            String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String title = stem.replace('_', ' ').replace("\\", "\\\\").replace("\"", "\\\"");
            if (json.length() > 1) json.append(',');
            json.append("{\"title\":\"").append(title)
                    .append("\",\"videoURL\":\"").append(encode(base + "/videos/" + name))
                    .append("\",\"Thumbnail\":\"").append(encode(base + "/thumbs/" + stem + ".png"))
                    .append("\"}");
        }
        send(ex, 200, json.append(']').toString());
    }

    /** The newest fennono-N.apk in the update folder, or versionCode 0 when there is none. */
    private static void update(HttpExchange ex, File updates) throws IOException {
        int best = 0;
        String bestName = null;
        for (String name : list(updates)) {
            Matcher m = PACKAGE.matcher(name);
            if (m.matches() && Integer.parseInt(m.group(1)) > best) {
                best = Integer.parseInt(m.group(1));
                bestName = name;
            }
        }
        send(ex, 200, bestName == null ? "{\"versionCode\":0}"
                : "{\"versionCode\":" + best + ",\"url\":\"http://" + host(ex) + "/update/" + bestName + "\"}");
    }

    /** Decodes the form and appends content, contact and type as one tab-separated line. */
    private static void feedback(HttpExchange ex, File log) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "POST only");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String content = form.get("content");
        if (content == null || content.isEmpty()) {
            send(ex, 400, "content missing");
            return;
        }
        String line = oneLine(content) + "\t" + oneLine(form.get("contact")) + "\t" + oneLine(form.get("type"));
        synchronized (StubServer.class) {
            File dir = log.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            try (Writer w = new FileWriter(log, StandardCharsets.UTF_8, true)) {
                w.write(line + "\n");
            }
        }
        System.out.println("feedback: " + line);
        send(ex, 200, "OK");
    }

    /** Serves a file of dir; answers Range requests with 206 and HEAD with headers only. */
    private static void file(HttpExchange ex, File dir) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        if (!f.isFile()) {
            send(ex, 404, "Not found");
            return;
        }
        long length = f.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "Range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, count);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while (count > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, count))) > 0) {
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static String[] list(File dir) {
        String[] names = dir.list((d, n) -> new File(d, n).isFile());
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    private static String encode(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    private static String oneLine(String s) {
        return s == null ? "" : s.replaceAll("[\\r\\n\\t]", " ");
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("{") || body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
