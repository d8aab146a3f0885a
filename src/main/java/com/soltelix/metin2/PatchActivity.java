/*
 * Builds the launcher screen in code and keeps it in step with PatchService by reading the
 * service's static state every 250 ms while the screen is resumed. onCreate starts the service and
 * says whether this launch should check for updates. Both onCreate and onNewIntent pass their
 * intent to installStatus, because the installer's report may come to a new instance or to the one
 * on top. render turns that state plus a local failure into text, progress and a button, and press
 * acts on the same state in the same priority: retry, then install, then play.
 */
package com.soltelix.metin2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The launcher screen: it starts PatchService, shows its state while visible, and its one button
 * retries a failed run, installs a client update or enters the game.
 */
public final class PatchActivity extends Activity {
    /**
     * The action that ApkUpdate.install sets on its status intent; installStatus uses it to tell
     * the installer's report from other launches.
     */
    static final String INSTALL_STATUS = "com.soltelix.metin2.INSTALL_STATUS";
    private static final String GAME = "com.soltelix.metin2.GameActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 250 ms. onResume runs it once directly and onPause removes it, so
     * polling only happens while the screen is in front.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            render();
            handler.postDelayed(this, 250);
        }
    };
    private TextView phase;
    private TextView detail;
    private ProgressBar bar;
    private Button button;
    /** The message of a failed attempt to enter the game; it turns the button into a retry. */
    private String failure;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background image is chosen once, from the orientation at creation time.
        background.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.drawable.soltelix_loading_landscape_v1 : R.drawable.soltelix_loading_fortress_v2);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.soltelix_logo_cutout_v1);
        phase = new TextView(this);
        phase.setTextColor(Color.WHITE);
        phase.setTextSize(20);
        detail = new TextView(this);
        detail.setTextColor(Color.LTGRAY);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in tenths of a percent, 0 to 1000, so a state progress of 625 fills the bar
        // to 62.5%.
        bar.setMax(1000);
        button = new Button(this);
        button.setOnClickListener(view -> press());
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(48, 48, 48, 48);
        panel.addView(logo);
        panel.addView(phase);
        panel.addView(detail);
        panel.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(button);
        FrameLayout root = new FrameLayout(this);
        root.addView(background);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // A new launch checks for updates again; a recreated screen or the notification only
        // shows the current run.
        boolean fresh = saved == null && Intent.ACTION_MAIN.equals(getIntent().getAction());
        startService(new Intent(this, PatchService.class).putExtra("fresh", fresh));
        // The installer's report can arrive as the launch intent when no PatchActivity was on top.
        installStatus(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        installStatus(intent);
    }

    /** The installer's session reports here; a confirmation it asks for is started. */
    private void installStatus(Intent intent) {
        // A missing status reads as STATUS_FAILURE. Only PENDING_USER_ACTION starts anything;
        // success or failure just leaves the screen polling.
        if (INSTALL_STATUS.equals(intent.getAction()) && intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // EXTRA_INTENT holds the system's confirmation screen, and the user must approve the
            // install there.
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        poll.run();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    private void render() {
        PatchService.State state = PatchService.state();
        // A failure from press overrides the service's phase and detail until the next press
        // clears it.
        boolean retry = state.error || failure != null;
        phase.setText(failure != null ? "No se pudo continuar" : state.phase);
        detail.setText(failure != null ? failure : state.detail);
        bar.setIndeterminate(state.indeterminate);
        bar.setProgress(state.progress);
        // While a run is still working, with no error, no APK and not ready, the button is hidden.
        button.setVisibility(retry || state.apk != null || state.ready ? View.VISIBLE : View.GONE);
        // This priority (retry, then install, then play) must match the branches in press, or the
        // label would not say what a tap does.
        button.setText(retry ? "Reintentar" : state.apk != null ? "Instalar" : "Jugar");
    }

    private void press() {
        // Reads the state again rather than trusting what render last showed, so a tap acts on the
        // current state.
        PatchService.State state = PatchService.state();
        try {
            if (state.error || failure != null) {
                // Cleared first so that the next render shows the service's state again instead of
                // this message.
                failure = null;
                startService(new Intent(this, PatchService.class).putExtra("retry", true));
            } else if (state.apk != null) {
                ApkUpdate.install(this, state.apk);
            } else if (state.ready) {
                // ReleaseConfig.active throws when active-release.json is gone. The test shows
                // this as "Falta active-release.json", which lands in failure below.
                String root = ReleaseConfig.active(this).root(this).getAbsolutePath();
                startActivity(new Intent().setClassName(this, GAME).putExtra("root", root));
            }
        } catch (Exception e) {
            // An exception without a message falls back to toString, which at least gives the
            // class name, so the detail line is not blank.
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        // Renders at once instead of waiting up to 250 ms for the next poll.
        render();
    }
}
