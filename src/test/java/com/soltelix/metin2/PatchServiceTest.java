/*
 * Runs PatchService to the end against a loopback patch server and checks several things: what the
 * run lays out on disk, which releases it refuses and with what message, how it resumes a cut
 * download, and what it does when the release names a newer client. Each test publishes a release,
 * starts the service through run with the "fresh" or "retry" extra, and reads the final
 * PatchService.State. A refused run must leave the previous active release in place, or none at
 * all.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PatchServiceTest extends PatcherTestBase {
    @Test
    public void runLaysOutTheReleaseAndASecondRunDownloadsNothing() throws Exception {
        server.publish(content(), 1, client(), 4);
        PatchService.State state = run("fresh");
        assertEquals("Juego preparado", state.phase);
        assertTrue(state.ready);
        File root = ReleaseConfig.active(context).root(context);
        for (Map.Entry<String, byte[]> file : content().entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(root, file.getKey()).toPath()));
        }
        // patcher/active holds the live release root's absolute path as plain text.
        assertEquals(root.getAbsolutePath(), new String(Files.readAllBytes(
                new File(context.getFilesDir(), "patcher/active").toPath()), StandardCharsets.UTF_8));

        server.requests.clear();
        assertTrue(run("fresh").ready);
        // The second fresh run fetches only release.json, because the manifest and every object
        // are already on disk.
        assertEquals(List.of("release.json"), server.requests);
    }

    private void assertFails(String message) throws Exception {
        PatchService.State state = run("fresh");
        assertTrue(state.error);
        assertEquals("No se pudo preparar el juego", state.phase);
        assertEquals(message, state.detail);
    }

    @Test
    public void tamperedOrOlderReleasesAreRefused() throws Exception {
        server.publish(content(), 2, client(), 4);
        JSONObject envelope = new JSONObject(new String(server.files.get("release.json"), StandardCharsets.UTF_8));
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(envelope.getString("payload")), StandardCharsets.UTF_8));
        // sequence is changed inside the payload while the old signature is kept, so verification
        // must fail.
        envelope.put("payload", Base64.getEncoder().encodeToString(
                payload.put("sequence", 9).toString().getBytes(StandardCharsets.UTF_8)));
        server.files.put("release.json", envelope.toString().getBytes(StandardCharsets.UTF_8));
        assertFails("Firma de la publicación inválida");
        // A refused first release leaves no active release at all.
        assertFalse(activeRelease.exists());

        server.publish(content(), 2, client(), 4);
        assertTrue(run("fresh").ready);
        // Sequence 1 after sequence 2 is signed correctly but older, so it is refused and the
        // active release stays at 2.
        server.publish(content(), 1, client(), 4);
        assertFails("El servidor ofrece una publicación anterior. Reintenta más tarde.");
        assertEquals(2, ReleaseConfig.active(context).sequence);
    }

    @Test
    public void invalidManifestsAreRefused() throws Exception {
        // A path with ".." would escape the release root.
        server.publish(Map.of("../escape.txt", new byte[]{1}), 1, client(), 4);
        assertFails("Manifiesto inválido");

        // "data" would have to be both a file and the folder holding "data/inner".
        server.publish(Map.of("data", new byte[]{1}, "data/inner", new byte[]{2}), 1, client(), 4);
        assertFails("Conflicto de rutas en el manifiesto");

        // "other" is published only to take its manifest bytes. Those bytes are then served under
        // the name of the real release's manifest, whose hash release.json carries.
        byte[] other = server.files.get("manifests/" + server.publish(Map.of("other", new byte[]{3}), 1, client(), 4) + ".json");
        server.files.put("manifests/" + server.publish(content(), 1, client(), 4) + ".json", other);
        assertFails("El manifiesto no corresponde a esta publicación");
        assertFalse(activeRelease.exists());
    }

    @Test
    public void retryAfterAStoppedRunResumesWithRangeAndRefusesAWrongContentRange() throws Exception {
        byte[] big = new byte[4096];
        // 31 is odd, so i * 31 mod 256 repeats every 256 bytes. An offset of 1000 is not a
        // multiple of 256, so a tail sent from 0 differs from the correct one.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        CountDownLatch cut = new CountDownLatch(1);
        // A one-element array so the anonymous server can count big's requests across the stopped
        // run and the retry.
        int[] calls = {0};
        use(new PatchServer() {
            @Override
            protected void send(HttpExchange exchange, byte[] body, int from) throws IOException {
                if (body == big && ++calls[0] == 1) {
                    // Half the body arrives, then the connection drops once the run is stopped.
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body, 0, 1000);
                    out.flush();
                    try {
                        cut.await();
                    } catch (InterruptedException ignored) {
                    }
                    throw new IOException("connection dropped");
                } else if (body == big && calls[0] == 2) {
                    // A tail that claims to start at the wrong offset.
                    exchange.getResponseHeaders().set("Content-Range", "bytes 0-" + (body.length - from - 1) + "/" + body.length);
                    exchange.sendResponseHeaders(206, body.length - from);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body, 0, body.length - from);
                    }
                } else {
                    super.send(exchange, body, from);
                }
            }
        });
        server.publish(Map.of("big.bin", big), 1, client(), 4);
        String object = "objects/" + SignedMetadata.hash(big);
        ServiceController<PatchService> service = Robolectric.buildService(
                PatchService.class, new Intent().putExtra("fresh", true)).create().startCommand(0, 1);
        File part = new File(context.getFilesDir(), "patcher/" + object + ".part");
        while (part.length() < 1000) Thread.sleep(10);
        // The service is destroyed while the server still blocks. Only then does cut let the
        // server drop the connection, and the run ends in a resumable error.
        service.destroy();
        cut.countDown();
        PatchService.State stopped = finish();
        assertTrue(stopped.error);
        assertEquals("Puedes reintentar sin perder lo descargado.", stopped.detail);
        // The partial file keeps its 1000 bytes for the retry.
        assertEquals(1000, part.length());

        assertTrue(run("retry").ready);
        // The first full request is followed by two Range requests from 1000. The first of those
        // gets the false Content-Range and is refused; the second is served correctly within the
        // same retry run.
        assertEquals(List.of(object, object + " bytes=1000-", object + " bytes=1000-"),
                server.requests.stream().filter(r -> r.startsWith("objects/")).collect(Collectors.toList()));
        assertArrayEquals(big, Files.readAllBytes(new File(ReleaseConfig.active(context).root(context), "big.bin").toPath()));
    }

    @Test
    public void aNewerClientEndsWithTheValidatedApkAndLeavesResourcesAlone() throws Exception {
        byte[] update = Files.readAllBytes(Paths.get("target/update-v5.apk"));
        // versionCode 5 against this build's 4 means a client update is due.
        server.publish(content(), 1, update, 5);
        PatchService.State state = run("fresh");
        assertEquals("Actualización lista", state.phase);
        assertArrayEquals(update, Files.readAllBytes(state.apk.toPath()));
        // When an update is due, no release folder is created and no resource object is fetched.
        assertFalse(new File(context.getFilesDir(), "patcher/releases").exists());
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("objects/")));
    }

    @Test
    public void anApkOfAnotherPackageOrVersionIsRefused() throws Exception {
        // First an APK of another package, then the right APK under versionCode 6 while the
        // archive is 5.
        server.publish(content(), 1, Files.readAllBytes(Paths.get("target/other-package.apk")), 5);
        assertFails("La actualización descargada no es de Soltelix");
        server.publish(content(), 1, Files.readAllBytes(Paths.get("target/update-v5.apk")), 6);
        assertFails("La actualización descargada no es la versión esperada");
    }
}
