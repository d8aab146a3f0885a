/*
 * Tracks byte progress over a set of files and a transfer speed, for display as a percent, sizes,
 * speed and time left. Each file is registered once with plan, which adds its size to the total
 * and its clamped starting offset to the done count. position then moves that file's offset and
 * adjusts done by the difference. Received bytes feed a deque of (time, cumulative bytes) samples
 * kept to about the last 8 seconds, and snapshot combines both into an immutable Snapshot. Times
 * are in nanoseconds, and every non-private method locks the instance.
 */
package com.soltelix.metin2;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class PatchProgress {
    static final class Snapshot {
        final long done;
        final long total;
        final double rate;

        Snapshot(long done, long total, double rate) {
            this.done = done;
            this.total = total;
            this.rate = rate;
        }

        int percent() {
            // Permille, not percent: 250 MB done of 1000 MB gives 250, shown as 25.0%. An empty
            // total counts as complete.
            return total == 0 ? 1000 : (int)(done * 1000d / total);
        }

        String detail() {
            // Seconds left, rounded up, or -1 while no rate is known. 3725 s gives "~1 h 02 min",
            // and 125 s gives "~3 min" because minutes round up.
            long remaining = rate > 0d ? (long) Math.ceil((total - done) / rate) : -1;
            String eta = remaining < 0
                    ? "Calculando tiempo…"
                    : remaining >= 3600
                    ? String.format(Locale.US, "~%d h %02d min", remaining / 3600, (remaining % 3600) / 60)
                    : remaining >= 60
                    ? "~" + ((remaining + 59) / 60) + " min"
                    : "~" + remaining + " s";
            String speed = rate > 0d
                    ? String.format(Locale.US, "%.2f MB/s", rate / 1_000_000d)
                    : "Midiendo velocidad…";
            return String.format(
                    Locale.US,
                    "%.1f%% · %.1f / %.1f MB · %s · %s",
                    percent() / 10d,
                    done / 1_000_000d,
                    total / 1_000_000d,
                    speed,
                    eta);
        }
    }

    private final Map<String, Long> sizes = new HashMap<>();
    private final Map<String, Long> positions = new HashMap<>();
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long total;
    private long done;
    private long wire;

    synchronized void plan(String identity, long size, long serverOffset) {
        // A repeated identity is ignored, so its size and starting offset are counted only once.
        if (sizes.containsKey(identity)) return;
        sizes.put(identity, size);
        positions.put(identity, Math.max(0L, Math.min(size, serverOffset)));
        total += size;
        done += positions.get(identity);
    }

    synchronized void position(String identity, long offset) {
        // The identity must already be planned, or unboxing the missing size throws. Offsets are
        // clamped to 0..size, so 150 on a 100-byte file counts as 100.
        long verified = Math.max(0L, Math.min(sizes.get(identity), offset));
        done += verified - positions.get(identity);
        positions.put(identity, verified);
    }

    synchronized void start(long now) {
        // Seeds the window with the current count so the first received chunk has a starting
        // point.
        if (samples.isEmpty()) samples.add(new long[]{now, wire});
    }

    synchronized void received(long bytes, long now) {
        start(now);
        wire += bytes;
        samples.add(new long[]{now, wire});
        trim(now);
    }

    private void trim(long now) {
        while (samples.size() > 1) {
            Iterator<long[]> iterator = samples.iterator();
            iterator.next();
            // Drops the oldest sample only while the next one is also at least 8 s old, so one
            // sample always stays at or before the window edge. With samples at 0, 5 and 10 s and
            // now at 14 s, samples 5 and 10 remain.
            if (iterator.next()[0] > now - 8_000_000_000L) break;
            samples.removeFirst();
        }
    }

    synchronized Snapshot snapshot(long now) {
        trim(now);
        double rate = 0d;
        if (!samples.isEmpty()) {
            long[] first = samples.getFirst();
            double seconds = (now - first[0]) / 1_000_000_000d;
            // Rate stays 0 until the window spans a full second. With the first sample 9 s back
            // and 45 MB received since, the rate is 5 MB/s.
            if (seconds >= 1d) rate = (wire - first[1]) / seconds;
        }
        return new Snapshot(done, total, rate);
    }
}
