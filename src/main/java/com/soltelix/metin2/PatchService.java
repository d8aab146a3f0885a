/*
 * Runs the patch engine as a foreground service on a background thread, holding a partial wake
 * lock and, when it can be taken, a high-performance WiFi lock for the whole run. Engine progress
 * reports and the final outcome become State values. These are stored in a static volatile field,
 * read through state(), and mirrored in a notification that updates at most once per second,
 * except for the final update. A run ends ready, with an APK awaiting installation, or with an
 * error. A later start command launches a new run from one of these states only when it carries a
 * retry or fresh extra.
 */
package com.soltelix.metin2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.net.UnknownHostException;

public final class PatchService extends Service {
    static final String CHANNEL = "soltelix-download";
    static final int NOTIFICATION = 713;

    /**
     * Immutable view of what the service shows. progress runs from 0 to 1000, matching the
     * notification bar maximum, and a non-null apk marks an app update waiting for the user to
     * confirm it.
     */
    static final class State {
        final String phase;
        final String detail;
        final int progress;
        final boolean indeterminate;
        final boolean ready;
        final boolean error;
        final File apk;

        State(String p, String d, int pr, boolean i, boolean r, boolean e) {
            this(p, d, pr, i, r, e, null);
        }

        State(String p, String d, int pr, boolean i, boolean r, boolean e, File a) {
            phase = p;
            detail = d;
            progress = pr;
            indeterminate = i;
            ready = r;
            error = e;
            apk = a;
        }
    }

    /**
     * Static so the latest State outlives service instances and can be read without binding;
     * volatile so readers on other threads see each new State.
     */
    private static volatile State state = new State("Preparando descarga", "", 0, true, false, false);
    /**
     * Static, so at most one worker in the process runs engine.patch at a time, across all service
     * instances.
     */
    private static final Object RUN_LOCK = new Object();
    private PatchEngine engine;
    private Thread worker;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    /**
     * elapsedRealtime in milliseconds of the last notification posted, used for throttling.
     */
    private long lastNotification;

    static State state() {
        return state;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26; low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Descarga de recursos", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private Notification notification(State value) {
        // Tapping the notification brings PatchActivity forward, reusing an instance on top of the
        // task instead of stacking a new one.
        Intent open = new Intent(this, PatchActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Soltelix · " + value.phase)
                .setContentText(value.detail)
                .setStyle(new Notification.BigTextStyle().bigText(value.detail))
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .setOngoing(!value.ready && !value.error && value.apk == null);
        // Only an active run is ongoing and shows a bar; terminal states show text alone and can
        // be dismissed.
        if (!value.ready && !value.error && value.apk == null) builder.setProgress(1000, value.progress, value.indeterminate);
        return builder.build();
    }

    private void publish(State value, boolean force) {
        // The state is replaced on every call, even when the notification is skipped, so state()
        // is never behind the notification.
        state = value;
        long now = SystemClock.elapsedRealtime();
        // Non-forced updates within 1000 ms of the last one skip only the notification.
        if (!force && now - lastNotification < 1_000) return;
        lastNotification = now;
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(value));
    }

    @Override
    public synchronized int onStartCommand(Intent command, int flags, int startId) {
        // A start while a run is alive is ignored and leaves the running worker untouched.
        if (worker != null && worker.isAlive()) return START_NOT_STICKY;
        // Enters the foreground before deciding anything, so even a start that ends at once shows
        // the current state's notification. From API 29 it also declares the data-sync type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification(state),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION, notification(state));
        }
        // A finished run is kept, and the service stops again unless the intent asks for a retry
        // or fresh run. A null intent counts as neither.
        if ((state.ready || state.apk != null || state.error)
                && (command == null || (!command.getBooleanExtra("retry", false) && !command.getBooleanExtra("fresh", false)))) {
            // Passing false keeps the terminal notification visible after leaving the foreground.
            stopForeground(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        state = new State("Buscando actualizaciones", "", 0, true, false, false);
        // Every engine report becomes a non-terminal State, published with throttling.
        engine = new PatchEngine(getApplicationContext(), (phase, detail, progress, indeterminate) ->
                publish(new State(phase, detail, progress, indeterminate, false, false), false));
        worker = new Thread(() -> {
            State terminal;
            try {
                cpu = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "Soltelix:patcher");
                cpu.acquire();
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    try {
                        wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Soltelix:patcher");
                        wifi.acquire();
                    } catch (RuntimeException unavailable) {
                        Log.w("SoltelixPatcher", "WiFi lock unavailable", unavailable);
                    }
                }
                synchronized (RUN_LOCK) {
                    engine.patch();
                }
                terminal = new State("Juego preparado", "Toca para entrar al juego", 1000, false, true, false);
            } catch (ApkUpdate.Required required) {
                terminal = new State("Actualización lista", "Confirma la instalación para continuar. Se conservarán tus datos.", 1000, false, false, false, required.file);
            } catch (Exception failure) {
                Log.e("SoltelixPatcher", "Descarga interrumpida", failure);
                // An unknown host gets a connectivity hint. Other failures show their own message,
                // or a retry hint when they have none.
                String detail = failure instanceof UnknownHostException
                        ? "No se encuentra el servidor. Revisa tu conexión y reintenta."
                        : failure.getMessage();
                terminal = new State("No se pudo preparar el juego",
                        detail == null ? "Puedes reintentar sin perder lo descargado." : detail,
                        0, false, false, true);
            } finally {
                // Locks are released whatever the outcome, before the final state is published.
                if (wifi != null && wifi.isHeld()) wifi.release();
                if (cpu != null && cpu.isHeld()) cpu.release();
            }
            // Forced, so the terminal notification is never throttled away.
            publish(terminal, true);
            stopForeground(false);
            stopSelf();
        }, "Soltelix patch service");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels the engine and interrupts the worker thread.
        if (engine != null) engine.cancel();
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }
}
