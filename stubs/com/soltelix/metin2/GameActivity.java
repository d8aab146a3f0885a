/*
 * Counts only regular files under root; a root that cannot be walked shows -1.
 */
package com.soltelix.metin2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Stand-in for the game client, which is not part of this project: it shows the resource root
 * that PatchActivity handed it and how many files that folder holds.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String root = getIntent().getStringExtra("root");
        long count;
        try (Stream<Path> files = Files.walk(new File(root).toPath())) {
            count = files.filter(Files::isRegularFile).count();
        } catch (Exception e) {
            count = -1;
        }
        TextView text = new TextView(this);
        text.setText("Juego iniciado con " + root + " (" + count + " archivos)");
        setContentView(text);
    }
}
