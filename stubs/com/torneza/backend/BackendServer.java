// Stand-in for the app's backend server, which can't be reached from here: a plain JDK HTTP server
// on 127.0.0.1 (a free port) with the token endpoint TokenSender.sendToken posts to, the
// download-link endpoint RetryDownloadWorker reads, and the files its links point to.
// Start: java -cp target/classes com.torneza.backend.BackendServer <content folder>
package com.torneza.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Folder N of the content folder holds content N: an .srt file is its subtitle, an image is only
 * served (notification icons), and every other file is a video quality named by its base name.
 */
public class BackendServer {

    private static final Pattern TOKEN = Pattern.compile("\"Token\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern IMAGE = Pattern.compile(".*\\.(png|jpe?g|gif|webp)$", Pattern.CASE_INSENSITIVE);

    private final File contentFolder;
    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public BackendServer(File contentFolder) throws IOException {
        this.contentFolder = contentFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/device/token", this::token);
        server.createContext("/api/content/getDownloadLink", this::downloadLink);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for the system property torneza.tokenUrl. */
    public String tokenUrl() {
        return baseUrl() + "/api/device/token";
    }

    /** The value for the system property torneza.downloadLinkUrl. */
    public String downloadLinkUrl() {
        return baseUrl() + "/api/content/getDownloadLink";
    }

    /** The token last sent with this DeviceId header, or null. */
    public String token(String deviceId) {
        return tokens.get(deviceId);
    }

    public void stop() {
        server.stop(0);
    }

    /** Records the token for the DeviceId header and answers false: nothing to resend. */
    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = TOKEN.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !token.find()) {
            answer(exchange, 400, "text/plain", "a token is required");
            return;
        }
        String deviceId = exchange.getRequestHeaders().getFirst("DeviceId");
        tokens.put(deviceId == null ? "" : deviceId, token.group(1));
        answer(exchange, 200, "text/plain", "false");
    }

    private void downloadLink(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Matcher contentId = Pattern.compile("(?:^|&)contentId=([^&]+)").matcher(query == null ? "" : query);
        File[] files = contentId.find() ? new File(contentFolder, contentId.group(1)).listFiles() : null;
        if (files == null) {
            answer(exchange, 404, "text/plain", "no such content");
            return;
        }
        Arrays.sort(files);
        String subtitleLink = null;
        List<String> items = new ArrayList<>();
        String defaultQuality = null;
        for (File file : files) {
            String link = baseUrl() + "/files/" + contentId.group(1) + "/" + file.getName() + "?pid=" + contentId.group(1);
            if (file.getName().endsWith(".srt")) {
                subtitleLink = link;
            } else if (!IMAGE.matcher(file.getName()).matches()) {
                String quality = file.getName().replaceFirst("\\.[^.]*$", "");
                if (defaultQuality == null) {
                    defaultQuality = quality;
                }
                items.add("{\"quality\":" + quote(quality) + ",\"link\":" + quote(link) + "}");
            }
        }
        answer(exchange, 200, "application/json", "{\"autoDownload\":" + !items.isEmpty()
                + (subtitleLink == null ? "" : ",\"subtitleLink\":" + quote(subtitleLink))
                + (defaultQuality == null ? "" : ",\"defaultQuality\":" + quote(defaultQuality))
                + ",\"downloadItems\":[" + String.join(",", items) + "]}");
    }

    /** Serves a content file, from the requested offset when a Range header asks for one. */
    private void file(HttpExchange exchange) throws IOException {
        File file = new File(contentFolder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            answer(exchange, 404, "text/plain", "no such file");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher from = RANGE.matcher(range == null ? "" : range);
        long start = from.find() ? Long.parseLong(from.group(1)) : 0;
        if (start > 0 && start >= file.length()) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            if (start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
            }
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
            input.seek(start);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args[0]));
        System.out.println("-Dtorneza.tokenUrl=" + server.tokenUrl() + " -Dtorneza.downloadLinkUrl=" + server.downloadLinkUrl());
    }
}
