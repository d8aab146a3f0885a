/*
 * Tests read files and requests to see what the app fetched, and subclasses override send to
 * stall, cut or falsify a response.
 */
package com.soltelix.metin2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's patch server, which is not part of this project. It publishes files as
 * a release signed with the release key's private half (objects/<sha256>, manifests/<envelope
 * sha256>.json, apks/<sha256>.apk, release.json) and serves them over HTTP on loopback: GET, 404,
 * and a "bytes=a-" Range as 206 with its Content-Range. Query strings are ignored.
 */
public class PatchServer implements AutoCloseable {
    private static final String PRIVATE_KEY = "MIGHAgEAMAOJXajLEY76SzSEGBlMTR64AkIFJF9slvHJASXi9dgnnTNUZGBO/hp0IXDuY4YTTXwQUAVkdFQU60OkzVJsLNFTWFDLQ7H6FX7UmbVYTi7jiBm25hCFbqN1oK6+WacjkAGpBCbM8OTnpkrfEy29TW/6/FYv/dQOMS1pBLmhzX4GlWUf";

    /** The served bodies by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as its path, followed by its Range header when it has one. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public PatchServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** Every file under the folder, by its path relative to the folder. */
    public static Map<String, byte[]> folder(File dir) throws IOException {
        Map<String, byte[]> content = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                content.put(dir.toPath().relativize(path).toString().replace(File.separatorChar, '/'), Files.readAllBytes(path));
            }
        }
        return content;
    }

    /**
     * Publishes the content (path to bytes) with the client APK that the release names, and
     * returns the manifest envelope's hash.
     */
    public String publish(Map<String, byte[]> content, long sequence, byte[] apk, int apkVersion) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, byte[]> file : content.entrySet()) {
            String sha = SignedMetadata.hash(file.getValue());
            files.put("objects/" + sha, file.getValue());
            list.put(new JSONObject().put("path", file.getKey()).put("sha256", sha).put("size", file.getValue().length));
        }
        byte[] manifest = sign(new JSONObject().put("schema", 1).put("clientVersion", 1).put("files", list));
        String manifestHash = SignedMetadata.hash(manifest);
        files.put("manifests/" + manifestHash + ".json", manifest);
        String apkHash = SignedMetadata.hash(apk);
        files.put("apks/" + apkHash + ".apk", apk);
        files.put("release.json", sign(new JSONObject()
                .put("schema", 1).put("sequence", sequence).put("authVersion", 1).put("contentVersion", 1)
                .put("resourcesSha256", manifestHash)
                .put("apk", new JSONObject().put("versionCode", apkVersion).put("size", apk.length)
                        .put("sha256", apkHash).put("versionName", "1." + apkVersion))));
        return manifestHash;
    }

    /** The envelope that the app reads: the payload in base64 and its ECDSA P-256 signature. */
    public static byte[] sign(JSONObject payload) throws Exception {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        signer.update(data);
        return new JSONObject()
                .put("payload", Base64.getEncoder().encodeToString(data))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        byte[] body = files.get(path);
        if (body == null || !exchange.getRequestMethod().equals("GET")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Only an open-ended "bytes=N-" range is honoured; any other Range form gets the whole
        // body with 200.
        int from = range != null && range.matches("bytes=[0-9]+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= body.length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        send(exchange, body, from);
    }

    /** Sends the body from the offset: all of it as 200, a tail as 206 with its Content-Range. */
    protected void send(HttpExchange exchange, byte[] body, int from) throws IOException {
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length == 0 ? -1 : body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }
}
