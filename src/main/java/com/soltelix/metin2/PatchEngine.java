/*
 * Downloads a game release and installs it. It fetches a small release descriptor, may stage an
 * app-package update, then reads a signed resource manifest and checks every listed file by size
 * and SHA-256. Missing content-addressed objects are downloaded in parallel with resume and
 * retries, then linked or copied into a directory named after the manifest, and that directory is
 * recorded as active through an atomic rename. patch() drives the whole flow; show and
 * showTransfer report progress to the Listener and throw once cancel() is called, so progress
 * calls double as cancellation points inside the download loops. The shared transfer tracker
 * receives plan, position and received calls from worker threads.
 */
package com.soltelix.metin2;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PatchEngine {
    /**
     * The percent argument is on a 0–1000 scale in show (done * 1000 / total); indeterminate is
     * true only while show has no total yet.
     */
    interface Listener {
        void update(String phase, String detail, int percent, boolean indeterminate);
    }

    private static final String BASE = "https://beta.patcher.example/apk_patcher/";
    private final Context context;
    private final Listener listener;
    private final String endpoint;
    private final PatchProgress transfer = new PatchProgress();
    /**
     * Label used by showTransfer; prepareApk replaces it while the application package is
     * downloading.
     */
    private String transferPhase = "Descargando recursos";
    /**
     * Volatile because cancel() is called from another thread while the pool workers read it.
     */
    private volatile boolean stopped;
    /**
     * nanoTime of the last listener update, shared by show and showTransfer so both obey one
     * common throttle.
     */
    private long lastUi;
    /**
     * The system property, when set, replaces the default server base used by connect.
     */
    PatchEngine(Context context, Listener listener) { this(context, listener, System.getProperty("soltelix.patcher.base", BASE)); }
    PatchEngine(Context context, Listener listener, String endpoint) {
        this.context = context;
        this.listener = listener;
        this.endpoint = endpoint;
    }
    private File getFilesDir() { return context.getFilesDir(); }
    void cancel() { stopped = true; }

    /**
     * Checking stopped and the interrupt flag before the throttle makes every call a cancellation
     * point, even when no update is sent. Example: done=3, total=8 gives "37.5% · 3 / 8 recursos"
     * and percent 375.
     */
    private synchronized void show(String phase, long done, long total, boolean force)
            throws IOException {
        if (stopped || Thread.currentThread().isInterrupted())
            throw new IOException("Descarga detenida");
        long now = System.nanoTime();
        // 250_000_000 ns is 250 ms; unforced updates within that window are dropped.
        if (!force && now - lastUi < 250_000_000L) return;
        lastUi = now;
        String detail = total > 0
                ? String.format(Locale.US, "%.1f%% · %d / %d recursos",
                        done * 100.0 / total, done, total)
                : "Comprobando archivos guardados…";
        listener.update(phase, detail,
                total > 0 ? (int) (done * 1000.0 / total) : 0, total == 0);
    }

    /**
     * Same throttle and cancellation check as show, but the text and percent come from a snapshot
     * of the shared transfer tracker.
     */
    private synchronized void showTransfer(boolean force) throws IOException {
        if (stopped || Thread.currentThread().isInterrupted())
            throw new IOException("Descarga detenida");
        long now = System.nanoTime();
        if (!force && now - lastUi < 250_000_000L) return;
        lastUi = now;
        PatchProgress.Snapshot shown = transfer.snapshot(now);
        listener.update(transferPhase, shown.detail(), shown.percent(), false);
    }

    /**
     * Only release.json gets a timestamp query and no-cache headers, so a stale descriptor is not
     * served. Redirects are refused. Identity encoding keeps received byte counts equal to file
     * sizes and Range offsets; offset 1000 sends "bytes=1000-".
     */
    private HttpURLConnection connect(String path, long offset) throws IOException {
        URL u = new URL(endpoint + path +
                (path.equals("release.json") ? "?t=" + System.currentTimeMillis() : ""));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        if (path.equals("release.json")) {
            c.setUseCaches(false);
            c.setRequestProperty("Cache-Control", "no-cache");
        }
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        return c;
    }

    /**
     * Reads the whole body into memory and requires exactly HTTP 200. It throws as soon as the
     * running size would pass limit, so an oversized reply is never fully buffered.
     */
    private byte[] small(String path, int limit) throws Exception {
        HttpURLConnection c = connect(path, 0);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("Servidor de recursos: HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) != -1; ) {
                    if (out.size() + n > limit) throw new IOException("Manifiesto demasiado grande");
                    out.write(b, 0, n);
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    /**
     * Streams the file in 256 KiB chunks and returns 64 lowercase hex characters, the same form
     * the manifest check requires.
     */
    private static String hash(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[256 << 10];
            for (int n; (n = in.read(b)) != -1; ) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte x : d.digest()) s.append(String.format(Locale.US, "%02x", x & 255));
        return s.toString();
    }

    private static boolean valid(File f, long size, String sha) throws Exception {
        // The isFile and length tests run first, so a file of the wrong size is rejected without
        // being hashed.
        return f.isFile() && f.length() == size && hash(f).equals(sha);
    }

    void patch() throws Exception {
        show("Buscando actualizaciones", 0, 0, true);
        ReleaseConfig release = new ReleaseConfig(small("release.json", 64 << 10));
        release.checkRollback(context);
        // prepareApk ends by throwing on every path, either an error or ApkUpdate.Required, so the
        // rest of patch runs only when this branch is skipped.
        if (release.apkVersion > 4) prepareApk(release);
        File activeResourceManifest = release.resourceFile(context);
        byte[] current = null;
        // A saved envelope is reused only if its hash equals resourcesHash; any read error falls
        // through to downloading it again.
        if (activeResourceManifest.isFile()) {
            try {
                byte[] saved = SignedMetadata.read(activeResourceManifest, 8 << 20);
                if (SignedMetadata.hash(saved).equals(release.resourcesHash)) current = saved;
            } catch (IOException ignored) {
            }
        }
        // The signed envelope is cached; only its payload is parsed.
        byte[] envelope = current != null ? current
                : small("manifests/" + release.resourcesHash + ".json", 8 << 20);
        byte[] payload = release.resourcePayload(envelope);
        // The envelope is stored even when it came from the cache, so the on-disk copy matches the
        // payload in use.
        SignedMetadata.write(activeResourceManifest, envelope);
        JSONObject m = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        String manifestHash = hashBytes(payload);
        // The directory is named by the payload's SHA-256, so an identical manifest reuses the
        // files already placed there.
        File root = new File(getFilesDir(), "patcher/releases/" + manifestHash);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("No se puede crear el directorio de recursos");
        JSONArray files = m.getJSONArray("files");
        long total = 0, missing = 0, materializedBytes = 0, runtimeBytes = 0;
        // Whether symlinks work here decides the free-space rule below.
        boolean links = PatchFiles.supportsLinks(root, Os::symlink);
        // seen rejects duplicate paths, queued counts each missing object once, and known marks
        // paths already valid in root.
        Set<String> seen = new HashSet<>(),
                queued = new HashSet<>(),
                known = new HashSet<>();
        Map<String, File> sources = new HashMap<>();
        File store = new File(getFilesDir(), "patcher/objects");
        store.mkdirs();
        for (int i = 0; i < files.length(); i++) {
            show("Comprobando recursos · " + (i + 1) + " / " + files.length(), 0, 0, false);
            JSONObject f = files.getJSONObject(i);
            String path = f.getString("path"), sha = f.getString("sha256");
            long size = f.getLong("size");
            // Rejects absolute paths, ".runtime" paths, trailing or doubled slashes, and "." or
            // ".." segments. split with -1 keeps empty segments, so "a/../b" fails. Sizes are
            // capped at 16 GiB.
            if (!path.matches("[A-Za-z0-9_./ -]+") ||
                    path.startsWith("/") || path.startsWith(".runtime") || path.endsWith("/") ||
                    Arrays.asList(path.split("/", -1)).contains(".") ||
                    Arrays.asList(path.split("/", -1)).contains("..") ||
                    path.contains("//") || !seen.add(path) ||
                    !sha.matches("[a-f0-9]{64}") || size < 0 || size > (16L << 30))
                throw new IOException("Manifiesto inválido");
            // addExact throws ArithmeticException on overflow instead of wrapping to a small
            // total.
            total = Math.addExact(total, size);
            // Bytes under these prefixes are added to the space need only when links are
            // unavailable.
            if (path.startsWith("pack/") || path.startsWith("python_root/files/") ||
                    path.startsWith("terrain/files/") || path.startsWith("map_sectors/files/") ||
                    path.equals("python27.zip"))
                runtimeBytes = Math.addExact(runtimeBytes, size);
            File destination = new File(root, path);
            boolean upToDate = valid(destination, size, sha);
            if (!upToDate) materializedBytes = Math.addExact(materializedBytes, size);
            if (upToDate) {
                sources.put(sha, destination);
                known.add(path);
            } else if (!sources.containsKey(sha)) {
                File object = new File(store, sha);
                if (valid(object, size, sha)) sources.put(sha, object);
                else if (queued.add(sha)) {
                    File partial = new File(store, sha + ".part");
                    long currentSize = partial.length();
                    // An oversized partial will be discarded by download, so it counts as zero.
                    // Example: size 100 with 40 bytes saved adds 60 to missing.
                    if (currentSize > size) currentSize = 0;
                    missing = Math.addExact(missing, Math.max(0, size - currentSize));
                }
            }
        }
        // Fails if one listed path is a prefix directory of another; "a" and "a/b" cannot be a
        // file and a directory at once. For "a/b/c" it tests "a", then "a/b".
        for (String parent : seen) {
            int slash = parent.indexOf('/');
            while (slash >= 0) {
                if (seen.contains(parent.substring(0, slash)))
                    throw new IOException("Conflicto de rutas en el manifiesto");
                slash = parent.indexOf('/', slash + 1);
            }
        }
        // Checked after the loops, which did nothing for an empty list.
        if (files.length() == 0) throw new IOException("Actualización vacía");
        // A 128 MiB margin is always kept. Example: 300 MiB missing with links supported needs 428
        // MiB; without links, the materialized and runtime bytes are added too.
        long requiredSpace = Math.addExact(missing, 128L << 20);
        if (!links) {
            requiredSpace = Math.addExact(requiredSpace, Math.addExact(materializedBytes, runtimeBytes));
        }
        if (root.getUsableSpace() < requiredSpace)
            throw new IOException("Espacio insuficiente. Se necesitan hasta " +
                    requiredSpace / (1 << 20) + " MB libres");
        // Keyed by hash, so each object is fetched once, in manifest order; this set equals the
        // hashes queued above.
        Map<String, Long> pending = new LinkedHashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String sha = f.getString("sha256");
            if (!sources.containsKey(sha)) pending.put(sha, f.getLong("size"));
        }
        for (Map.Entry<String, Long> resource : pending.entrySet()) {
            File partial = new File(store, resource.getKey() + ".part");
            long resumed = partial.length();
            // Each planned object starts from its saved partial length, capped at its size.
            transfer.plan(resource.getKey(), resource.getValue(),
                    Math.min(resumed, resource.getValue()));
        }
        // Four downloads run at a time, each on its own .part file, so writes never overlap.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        CompletionService<Void> completed = new ExecutorCompletionService<>(pool);
        List<Future<?>> jobs = new ArrayList<>();
        try {
            for (Map.Entry<String, Long> resource : pending.entrySet()) {
                jobs.add(completed.submit(() -> {
                    String digest = resource.getKey();
                    long size = resource.getValue();
                    File partial = new File(store, digest + ".part");
                    File object = new File(store, digest);
                    Exception error = null;
                    // Up to six attempts with waits of 1, 2, 4, 8, 15 and 15 seconds.
                    // FileNotFoundException and non-IO errors stop retrying at once.
                    for (int attempt = 0; attempt < 6; attempt++) {
                        try {
                            download(partial, digest, size);
                            error = null;
                            break;
                        } catch (Exception e) {
                            error = e;
                            if (stopped || Thread.currentThread().isInterrupted()) break;
                            if (e instanceof IOException && !(e instanceof FileNotFoundException)) {
                                try {
                                    Thread.sleep(Math.min(15_000, 1_000L << attempt));
                                } catch (InterruptedException interrupted) {
                                    Thread.currentThread().interrupt();
                                    throw new RuntimeException(interrupted);
                                }
                            } else break;
                        }
                    }
                    // Wrapped because the Callable cannot throw checked exceptions here; the catch
                    // below unwraps it.
                    if (error != null) throw new RuntimeException(error);
                    // The old object is deleted first so that renameTo is not blocked by an
                    // existing target.
                    if (object.exists() && !object.delete())
                        throw new RuntimeException("No se puede reemplazar un recurso");
                    if (!partial.renameTo(object))
                        throw new RuntimeException("No se puede instalar un recurso");
                }, null));
            }
            // One take per job. get rethrows the first failure as ExecutionException, and the
            // finally block then stops the remaining workers.
            for (int i = 0; i < jobs.size(); i++) completed.take().get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unwraps RuntimeException layers to reach the real cause, e.g.
            // RuntimeException(IOException("Recurso dañado")) rethrows the IOException.
            while (cause instanceof RuntimeException && cause.getCause() != null)
                cause = cause.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        } finally {
            // shutdownNow interrupts workers, and the wait loop blocks until all of them end, so
            // none writes to the store after this point. An interrupt caught while waiting is
            // restored afterwards.
            pool.shutdownNow();
            boolean interrupted = false;
            while (true) {
                try {
                    if (pool.awaitTermination(1, TimeUnit.SECONDS)) break;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        // Reached only when every job succeeded, so each pending hash now has its object in the
        // store.
        for (Map.Entry<String, Long> resource : pending.entrySet())
            sources.put(resource.getKey(), new File(store, resource.getKey()));

        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String path = f.getString("path"), sha = f.getString("sha256");
            show("Preparando el juego", i, files.length(), false);
            // The source may be an earlier valid file in this root, an existing object or a newly
            // downloaded one.
            if (!known.contains(path)) {
                File destination = new File(root, path);
                destination.getParentFile().mkdirs();
                PatchFiles.install(sources.get(sha), destination, Os::symlink);
            }
        }
        show("Juego preparado", files.length(), files.length(), true);
        // The root path is written and synced to a temporary file, then renamed over "active", so
        // a reader sees either the old path or the new one, never a partial write.
        File activeTmp = new File(getFilesDir(), "patcher/active.tmp");
        try (FileOutputStream out = new FileOutputStream(activeTmp)) {
            out.write(root.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Os.rename(activeTmp.getAbsolutePath(), new File(getFilesDir(), "patcher/active").getAbsolutePath());
        // Runs only after the new pointer is in place.
        release.activate(context);
        cleanupApks();
    }

    /**
     * Deletes only names made of 64 hex characters plus .apk or .part; a failed delete is logged,
     * not thrown.
     */
    private void cleanupApks() {
        File[] items = new File(getFilesDir(), "patcher/apks").listFiles();
        if (items == null) return;
        for (File item : items) {
            if (item.getName().matches("[a-f0-9]{64}\\.(apk|part)") && !item.delete())
                Log.w("SoltelixPatcher", "Could not remove obsolete APK cache");
        }
    }

    /**
     * Always exits by throwing: either an error, or ApkUpdate.Required carrying the verified
     * package for the caller.
     */
    private void prepareApk(ReleaseConfig release) throws Exception {
        transferPhase = "Actualizando Soltelix";
        File apkDir = new File(getFilesDir(), "patcher/apks");
        if (!apkDir.isDirectory() && !apkDir.mkdirs())
            throw new IOException("No se puede guardar la actualización");
        File apk = new File(apkDir, release.apkHash + ".apk");
        File partial = new File(apkDir, release.apkHash + ".part");
        // A direct listener call, so it skips both the throttle and the cancellation check.
        listener.update("Comprobando actualización", release.apkName, 0, true);
        if (!valid(apk, release.apkSize, release.apkHash)) {
            long resumed = Math.min(partial.length(), release.apkSize);
            long needed = Math.max(0, release.apkSize - resumed);
            // Requires the full size plus the bytes still to fetch plus 128 MiB. Example: a 100
            // MiB package with 40 MiB resumed needs 288 MiB free.
            if (apkDir.getUsableSpace() < release.apkSize + needed + (128L << 20))
                throw new IOException("Espacio insuficiente para actualizar Soltelix");
            transfer.plan(release.apkHash, release.apkSize, resumed);
            Exception error = null;
            // Only IOException is retried; an InterruptedException from sleep leaves the method
            // directly.
            for (int attempt = 0; attempt < 6; attempt++) {
                try {
                    download(partial, release.apkHash, release.apkSize,
                            "apks/" + release.apkHash + ".apk");
                    error = null;
                    break;
                } catch (IOException e) {
                    error = e;
                    if (stopped || Thread.currentThread().isInterrupted()) break;
                    Thread.sleep(Math.min(15_000, 1_000L << attempt));
                }
            }
            if (error != null) throw error;
            // The partial file is renamed only after download has verified its size and hash.
            Os.rename(partial.getAbsolutePath(), apk.getAbsolutePath());
        }
        ApkUpdate.validate(context, apk, release.apkVersion);
        // Space is checked again after validation, keeping room for the package plus a 128 MiB
        // margin.
        if (apkDir.getUsableSpace() < release.apkSize + (128L << 20))
            throw new IOException("Libera espacio para completar la instalación de Soltelix");
        // The release is remembered before Required is thrown, so the caller receives it only
        // after this step.
        release.remember(context);
        throw new ApkUpdate.Required(apk, release.apkVersion);
    }

    private static String hashBytes(byte[] b) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(b);
        StringBuilder s = new StringBuilder();
        for (byte x : digest) s.append(String.format(Locale.US, "%02x", x & 255));
        return s.toString();
    }

    private void download(File partial, String sha, long size) throws Exception {
        download(partial, sha, size, "objects/" + sha);
    }

    /**
     * Resumes from the current partial length and finishes only when the file has exactly size
     * bytes with the expected hash.
     */
    private void download(File partial, String sha, long size, String path) throws Exception {
        // Creates an empty file for zero-byte objects so the later length and hash checks have a
        // file to test.
        if (size == 0 && !partial.exists() && !partial.createNewFile())
            throw new IOException("No se puede preparar un recurso vacío");
        // An oversized partial cannot be resumed, so it is deleted and the download starts from
        // zero.
        if (partial.length() > size) partial.delete();
        long offset = partial.length();
        transfer.position(sha, offset);
        // A partial that is already full skips the network but is still verified below.
        if (offset < size) {
            transfer.start(System.nanoTime());
            HttpURLConnection c = connect(path, offset);
            try {
                int code = c.getResponseCode();
                // Accepts 200, or 206 only with an exact Content-Range. Example: offset 1000, size
                // 5000 needs "bytes 1000-4999/5000".
                if (code != 200 && !(code == 206 && Objects.equals(
                        c.getHeaderField("Content-Range"),
                        "bytes " + offset + "-" + (size - 1) + "/" + size)))
                    throw new IOException("Descarga rechazada: HTTP " + code);
                // A 200 reply carries the whole body, so writing restarts at zero and overwrites
                // the old partial.
                if (code == 200) {
                    offset = 0;
                    transfer.position(sha, 0);
                }
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial, offset > 0)) {
                    byte[] b = new byte[256 << 10];
                    for (int n; (n = in.read(b)) != -1; ) {
                        // Stops a server that sends more bytes than the declared size.
                        if (offset + n > size) throw new IOException("Tamaño de recurso inválido");
                        out.write(b, 0, n);
                        offset += n;
                        transfer.received(n, System.nanoTime());
                        transfer.position(sha, offset);
                        showTransfer(false);
                    }
                    // Synced so the verified bytes are on disk before the file is renamed.
                    out.getFD().sync();
                }
            } finally { c.disconnect(); }
        }
        // A short body is reported as an IOException, so the retry loops resume from the saved
        // length.
        if (partial.length() < size) throw new IOException("Descarga interrumpida; vuelve a intentarlo");
        // A hash mismatch deletes the partial, so the next attempt starts from zero instead of
        // resuming damaged data.
        if (!valid(partial, size, sha)) {
            partial.delete();
            transfer.position(sha, 0);
            throw new IOException("Recurso dañado; vuelve a intentarlo");
        }
        transfer.position(sha, size);
        showTransfer(true);
    }
}
