/*
 * Drives PatchActivity under Robolectric against a loopback patch server. The tests check what the
 * screen shows during and after a run, what its single button does in each state, and how the
 * installer's report reaches the screen. finish waits until the service's run ends and returns its
 * final state. Each test starts with the default server from PatcherTestBase, which has nothing
 * published until a test calls publish.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PatchActivityTest extends PatcherTestBase {
    @Test
    public void theScreenFollowsTheRunAndPlayHandsTheReleaseToTheGame() throws Exception {
        // Holds back the release.json response until the first screen has been checked, so the run
        // is caught in its opening phase.
        CountDownLatch looked = new CountDownLatch(1);
        use(new PatchServer() {
            @Override
            protected void send(HttpExchange exchange, byte[] body, int from) throws IOException {
                // This is an identity comparison: only the exact array stored under release.json
                // matches, not an equal copy.
                if (body == files.get("release.json")) {
                    try {
                        looked.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                super.send(exchange, body, from);
            }
        });
        server.publish(content(), 1, client(), 4);
        PatchActivity screen = Phone.launch();
        while (server.requests.isEmpty()) Thread.sleep(10);
        Phone.idle();
        // Only two texts show because render hides the button while the run has no error, no APK
        // and is not ready.
        assertEquals(List.of("Buscando actualizaciones", "Comprobando archivos guardados…"), Phone.shown(screen));
        ProgressBar bar = Phone.find(screen.findViewById(android.R.id.content), ProgressBar.class);
        assertTrue(bar.isIndeterminate());
        looked.countDown();
        finish();
        Phone.idle();
        assertEquals(List.of("Juego preparado", "Toca para entrar al juego", "Jugar"), Phone.shown(screen));
        // 1000 is a full bar in tenths of a percent.
        assertEquals(1000, bar.getProgress());
        Notification notification = shadowOf(screen.getSystemService(NotificationManager.class))
                .getNotification(PatchService.NOTIFICATION);
        assertEquals("Soltelix · Juego preparado", notification.extras.getString(Notification.EXTRA_TITLE));

        Phone.tap(screen);
        // The game activity is only recorded as a started intent, so it is built by hand next to
        // see what it receives.
        Intent game = shadowOf(screen).getNextStartedActivity();
        String root = ReleaseConfig.active(context).root(context).getAbsolutePath();
        assertEquals(root, game.getStringExtra("root"));
        Activity client = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        // content() has three files, including the empty one, and all three are counted under
        // root.
        assertEquals(List.of("Juego iniciado con " + root + " (3 archivos)"), Phone.shown(client));
    }

    @Test
    public void aFailedRunOrAGameThatCannotOpenOffersARetry() throws Exception {
        // With nothing published, release.json answers 404, so the run ends in error.
        PatchActivity screen = Phone.launch();
        finish();
        Phone.idle();
        assertEquals(List.of("No se pudo preparar el juego", "Servidor de recursos: HTTP 404", "Reintentar"), Phone.shown(screen));
        Phone.tap(screen);
        assertTrue(shadowOf(screen.getApplication()).getNextStartedService().getBooleanExtra("retry", false));

        server.publish(content(), 1, client(), 4);
        // After a good run, deleting active-release.json makes the next tap's ReleaseConfig.active
        // throw.
        run("retry");
        assertTrue(activeRelease.delete());
        Phone.idle();
        Phone.tap(screen);
        // This error comes from press, not from the service, yet it still offers Reintentar.
        // Tapping it clears the message and starts the service with retry.
        assertEquals(List.of("No se pudo continuar", "Falta active-release.json", "Reintentar"), Phone.shown(screen));
        Phone.tap(screen);
        assertTrue(shadowOf(screen.getApplication()).getNextStartedService().getBooleanExtra("retry", false));
    }

    @Test
    public void installCommitsAnInstallerSessionAndStartsItsConfirmation() throws Exception {
        // versionCode 5 against this build's 4 makes the run end with an APK to install.
        server.publish(content(), 1, Files.readAllBytes(Paths.get("target/update-v5.apk")), 5);
        PatchActivity screen = Phone.launch();
        finish();
        Phone.idle();
        assertEquals("Instalar", Phone.shown(screen).get(2));
        Phone.tap(screen);
        // Robolectric's installer keeps the created session, which lets the test check the package
        // name that install set.
        List<PackageInstaller.SessionInfo> sessions = context.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("com.soltelix.metin2", sessions.get(0).getAppPackageName());
        // The committed session's PendingIntent shows up as a started activity carrying
        // INSTALL_STATUS.
        Intent status = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(PatchActivity.INSTALL_STATUS, status.getAction());

        Intent confirm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // A new screen gets the status as its launch intent with PENDING_USER_ACTION, so
        // installStatus in onCreate starts the confirmation intent.
        Robolectric.buildActivity(PatchActivity.class, new Intent(status)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).setup();
        assertEquals(confirm.getAction(), shadowOf(screen.getApplication()).getNextStartedActivity().getAction());
    }
}
