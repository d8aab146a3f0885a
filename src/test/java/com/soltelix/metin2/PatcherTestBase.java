/*
 * Shared setup for the service and screen tests. Each test gets a fresh loopback server, and its
 * address goes into the system property that sets the patcher's base URL. content() and client()
 * make a small release with no client update due. run starts the service with a single boolean
 * extra and waits. finish polls until no run is active and fails after 60 s.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stand-in patch server that the service's engine is pointed at, and runs of the service. */
@RunWith(RobolectricTestRunner.class)
public abstract class PatcherTestBase {
    /** The release's client APK at this build's versionCode, so that no client update is due. */
    static byte[] client() throws IOException {
        return Files.readAllBytes(Paths.get("target/resources.apk"));
    }

    static Map<String, byte[]> content() {
        // LinkedHashMap keeps the insertion order. The empty file covers a zero-length object.
        Map<String, byte[]> content = new LinkedHashMap<>();
        content.put("metin2.cfg", "WIDTH 1280\n".getBytes(StandardCharsets.UTF_8));
        content.put("pack/root.eix", new byte[]{1, 2, 3, 4, 5});
        content.put("empty.txt", new byte[0]);
        return content;
    }

    /** Starts the service as the screen does and waits until the run ends. */
    static PatchService.State run(String extra) throws Exception {
        // The run goes on after startCommand returns, so finish waits for it to end.
        Robolectric.buildService(PatchService.class, new Intent().putExtra(extra, true)).create().startCommand(0, 1);
        return finish();
    }

    static PatchService.State finish() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (Phone.running()) {
            assertTrue("the run did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return PatchService.state();
    }

    PatchServer server;
    Context context;
    File activeRelease;

    @Before
    public void serve() throws IOException {
        context = RuntimeEnvironment.getApplication();
        activeRelease = new File(context.getFilesDir(), "patcher/active-release.json");
        use(new PatchServer());
    }

    void use(PatchServer next) {
        // The old server is stopped before the property is pointed at the new server's port.
        if (server != null) server.close();
        server = next;
        System.setProperty("soltelix.patcher.base", server.base());
    }

    @After
    public void close() {
        server.close();
        // Cleared so that the property does not keep pointing at a stopped server.
        System.clearProperty("soltelix.patcher.base");
    }
}
