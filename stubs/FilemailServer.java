/*
 * A stand-in for Filemail's API server, not Filemail's code: it answers the calls of
 * ../shared/API.md from a data folder, so that LanneRio can log in, list and download here.
 * Start (no build needed): java stubs/FilemailServer.java <port> <data folder>
 * It listens on 127.0.0.1 only; port 0 picks a free port. Its first line names the address;
 * each registered download and each report is printed as one line.
 *
 * Data folder:
 *   users.properties                      email=password, or email=password,admin for an admin
 *   transfers/<id>/transfer.properties    from, to (comma-separated), subject, message,
 *                                         sentdate (seconds since epoch; else the folder's time),
 *                                         customfield.<label>=<value>
 *   transfers/<id>/files/...              the transfer's files, sub folders kept
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers HTTP requests on three paths from the data folder, reading users.properties and each
 * transfer folder anew on every request, so edits to that folder take effect without a restart.
 * Calls under /api/ merge query and body parameters into one map. A login whose password matches,
 * with any trailing ",admin" dropped, gets a random token kept only in memory, and every other
 * call must name such a token. Each API answer is HTTP 200 with an XML response whose status is
 * OK, or ERROR with a code and message. Transfer lists, the /d/ page and the download URLs they
 * hand out all build links from the request's Host header. /download finds a transfer only by
 * exact folder name and serves a file only from inside that transfer's files folder, starting at
 * the offset given by a Range header.
 */
public class FilemailServer {
    private final Path data;
    /** login token -> email of the user who logged in */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    FilemailServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        FilemailServer fs = new FilemailServer(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/api/", fs::api);
        server.createContext("/download", fs::download);
        server.createContext("/d/", fs::page);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("FilemailServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        String body;
        try {
            body = "<responsestatus>OK</responsestatus>" + call(ex.getRequestURI().getPath().substring(5), p, ex);
        } catch (ApiError e) {
            body = "<responsestatus>ERROR</responsestatus><errorcode>" + e.code + "</errorcode><errormessage>" + esc(e.getMessage()) + "</errormessage>";
        }
        send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>" + body + "</response>", "text/xml; charset=utf-8");
    }

    private String call(String call, Map<String, String> p, HttpExchange ex) throws IOException {
        Properties users = load(data.resolve("users.properties"));
        if (call.equals("authentication/login")) {
            String password = users.getProperty(p.getOrDefault("username", ""), "");
            if (password.isEmpty() || !password.replaceFirst(",admin$", "").equals(p.get("password"))) {
                throw new ApiError(2001, "Wrong username or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, p.get("username"));
            return "<logintoken>" + token + "</logintoken>";
        }
        String user = tokens.get(p.getOrDefault("logintoken", ""));
        if (user == null) {
            throw new ApiError(2002, "Not logged in: unknown or missing logintoken");
        }
        boolean admin = users.getProperty(user, "").endsWith(",admin");
        switch (call) {
            case "user/get":
                return "<user><email>" + esc(user) + "</email><admin>" + admin + "</admin></user>";
            case "transfer/received/get":
                return received(user, admin && "true".equals(p.get("getforallusers")), Long.parseLong(p.getOrDefault("from", "0")), ex);
            case "transfer/get":
                return transfer(user, admin, p.getOrDefault("transferid", ""), ex);
            case "transfer/file/registerdownload":
                System.out.println("registerdownload user=" + user + " fileid=" + p.get("fileid") + " browser=" + p.get("browser"));
                return "";
            case "report":
                System.out.println("report user=" + user + " message=" + p.getOrDefault("message", "").replace("\r", "").replace("\n", "\\n"));
                return "";
            default:
                throw new ApiError(1001, "Unknown call " + call);
        }
    }

    private String received(String user, boolean all, long from, HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<transfers>");
        for (Path dir : transferDirs()) {
            Properties t = load(dir.resolve("transfer.properties"));
            long sent = t.containsKey("sentdate") ? Long.parseLong(t.getProperty("sentdate")) : Files.getLastModifiedTime(dir).toMillis() / 1000;
            if (sent * 1000 >= from && (all || isRecipient(t, user))) {
                sb.append("<transfer>").append(el("transferid", dir.getFileName().toString())).append(el("from", t.getProperty("from")))
                        .append(el("to", t.getProperty("to"))).append(el("subject", t.getProperty("subject", "")))
                        .append(el("message", t.getProperty("message", ""))).append(el("sentdate", "" + sent))
                        .append(el("url", base(ex) + "/d/" + dir.getFileName())).append("</transfer>");
            }
        }
        return sb + "</transfers>";
    }

    private String transfer(String user, boolean admin, String id, HttpExchange ex) throws IOException {
        Path dir = transferDir(id);
        Properties t = dir == null ? null : load(dir.resolve("transfer.properties"));
        if (t == null || !(admin || isRecipient(t, user))) {
            throw new ApiError(3001, "Transfer not found: " + id);
        }
        StringBuilder files = new StringBuilder();
        long size = 0;
        for (Path f : files(dir)) {
            String name = name(dir, f);
            size += Files.size(f);
            files.append("<file>").append(el("fileid", id + "/" + name)).append(el("filename", name))
                    .append(el("filesize", "" + Files.size(f))).append(el("downloadurl", downloadUrl(ex, id, name))).append("</file>");
        }
        StringBuilder fields = new StringBuilder();
        for (String key : t.stringPropertyNames()) {
            if (key.startsWith("customfield.")) {
                fields.append("<customfield>").append(el("label", key.substring(12))).append(el("value", t.getProperty(key))).append("</customfield>");
            }
        }
        return "<transfer>" + el("transferid", id) + el("size", "" + size) + el("zipfileid", id + "/" + id + ".zip")
                + "<files>" + files + "</files><customfields>" + fields + "</customfields></transfer>";
    }

    /** Serves a file's bytes; "Range: bytes=N-" gets 206 with the bytes from N on. */
    private void download(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        Path dir = transferDir(p.getOrDefault("transferid", ""));
        Path file = dir == null ? null : dir.resolve("files").resolve(p.getOrDefault("file", "")).normalize();
        if (file == null || !file.startsWith(dir.resolve("files")) || !Files.isRegularFile(file)) {
            send(ex, 404, "Not found", "text/plain");
            return;
        }
        long length = Files.size(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        long start = range == null ? 0 : Math.min(length, Long.parseLong(range.substring(6, range.indexOf('-'))));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        // -1: no body, sent with Content-Length 0
        ex.sendResponseHeaders(range == null ? 200 : 206, length == start ? -1 : length - start);
        try (InputStream in = Channels.newInputStream(Files.newByteChannel(file).position(start)); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    /** The transfer's download page, as a browser opens it. */
    private void page(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring(3);
        Path dir = transferDir(id);
        if (dir == null) {
            send(ex, 404, "Not found", "text/plain");
            return;
        }
        StringBuilder sb = new StringBuilder("<html><body><h1>" + esc(load(dir.resolve("transfer.properties")).getProperty("subject", "")) + "</h1>");
        for (Path f : files(dir)) {
            String name = name(dir, f);
            sb.append("<a href=\"").append(esc(downloadUrl(ex, id, name))).append("\">").append(esc(name)).append("</a><br>");
        }
        send(ex, 200, sb + "</body></html>", "text/html; charset=utf-8");
    }

    private List<Path> transferDirs() throws IOException {
        try (Stream<Path> s = Files.list(data.resolve("transfers"))) {
            return s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
    }

    private Path transferDir(String id) throws IOException {
        return transferDirs().stream().filter(d -> d.getFileName().toString().equals(id)).findFirst().orElse(null);
    }

    private static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir.resolve("files"))) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(dir.resolve("files"))) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** The file's path inside the transfer, with '/' between folders. */
    private static String name(Path dir, Path f) {
        return dir.resolve("files").relativize(f).toString().replace('\\', '/');
    }

    private static boolean isRecipient(Properties t, String user) {
        return Stream.of(t.getProperty("to", "").split(",")).anyMatch(r -> r.trim().equalsIgnoreCase(user));
    }

    private static String downloadUrl(HttpExchange ex, String id, String name) {
        return base(ex) + "/download?transferid=" + URLEncoder.encode(id, UTF_8) + "&file=" + URLEncoder.encode(name, UTF_8);
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** Reads name=value pieces split on '&', skipping empty ones (the client's body starts with CRLF). */
    private static void parse(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String piece : s.split("&")) {
            piece = piece.trim();
            int eq = piece.indexOf('=');
            if (!piece.isEmpty()) {
                p.put(URLDecoder.decode(eq < 0 ? piece : piece.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(piece.substring(eq + 1), UTF_8));
            }
        }
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
