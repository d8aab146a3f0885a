package com.soltelix.metin2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the phone, with Robolectric as the app's host: the launcher that opens the screen,
 * the system that runs the service it starts, and the user who reads the screen and taps it.
 * start() is the README's start: it publishes the folder given as -Dcontent through the stand-in
 * patch server (with -Dapk and -DversionCode, a client update too), opens the app, prints what
 * the screen shows until the run ends, then taps the button once and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Opens the screen as the launcher does and runs the service that it starts. */
    static PatchActivity launch() {
        PatchActivity screen = Robolectric.buildActivity(PatchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        runStartedService(screen);
        return screen;
    }

    static void runStartedService(Activity screen) {
        Robolectric.buildService(PatchService.class,
                shadowOf(screen.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    static boolean running() {
        PatchService.State state = PatchService.state();
        return !state.ready && !state.error && state.apk == null;
    }

    /** Lets the screen's clock run on, long enough for one look at the state. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The texts that the screen shows, in order, the button's last. */
    static List<String> shown(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(Activity screen) {
        find(screen.findViewById(android.R.id.content), Button.class).performClick();
    }

    private static String look(Activity screen) {
        ProgressBar bar = find(screen.findViewById(android.R.id.content), ProgressBar.class);
        return String.join(" | ", shown(screen)) + " | barra " + (bar.isIndeterminate() ? "indeterminada" : bar.getProgress() + "/1000");
    }

    /** Prints what the screen shows each time it changes, until the run ends. */
    private static void watch(Activity screen) throws InterruptedException {
        String last = "";
        boolean more = true;
        while (more) {
            more = running();
            idle();
            String now = look(screen);
            if (!now.equals(last)) System.out.println("Pantalla: " + now);
            last = now;
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        File apk = new File(System.getProperty("apk", "target/resources.apk"));
        try (PatchServer server = new PatchServer()) {
            server.publish(PatchServer.folder(new File(System.getProperty("content"))), 1,
                    Files.readAllBytes(apk.toPath()), Integer.parseInt(System.getProperty("versionCode", "4")));
            System.setProperty("soltelix.patcher.base", server.base());
            PatchActivity screen = launch();
            watch(screen);
            System.out.println("Toque en el botón");
            tap(screen);
            Intent game = shadowOf(screen.getApplication()).getNextStartedActivity();
            if (game != null && game.getComponent().getClassName().endsWith("GameActivity")) {
                System.out.println("Juego: " + String.join(" ", shown(Robolectric.buildActivity(GameActivity.class, game).setup().get())));
            }
            for (PackageInstaller.SessionInfo session : screen.getPackageManager().getPackageInstaller().getAllSessions()) {
                System.out.println("Instalador: sesión " + session.getSessionId() + " de " + session.getAppPackageName() + " enviada al sistema");
            }
            if (shadowOf(screen.getApplication()).peekNextStartedService() != null) {
                runStartedService(screen);
                watch(screen);
            }
        }
    }
}
