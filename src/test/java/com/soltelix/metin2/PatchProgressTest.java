/*
 * Checks PatchProgress's arithmetic on planned files, resumed offsets, transfer rate and remaining
 * time.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatchProgressTest {
    private static final long SECOND = 1_000_000_000L;

    @Test
    public void percentCountsEachFileOnceWithItsResumedOffsetClamped() {
        PatchProgress progress = new PatchProgress();
        progress.plan("a", 4_000_000, 1_000_000);
        progress.plan("b", 4_000_000, 9_000_000);
        // The repeated plan for "a" is not counted again and its first offset stays. That gives 1
        // MB, plus b's 9 MB offset clamped to its 4 MB size, for 5 of 8 MB, which is 625 in tenths
        // of a percent.
        progress.plan("a", 4_000_000, 0);
        PatchProgress.Snapshot snapshot = progress.snapshot(0);
        assertEquals(625, snapshot.percent());
        assertEquals("62.5% · 5.0 / 8.0 MB · Midiendo velocidad… · Calculando tiempo…", snapshot.detail());
        // With nothing planned, the progress counts as complete, 1000.
        assertEquals(1000, new PatchProgress().snapshot(0).percent());
    }

    @Test
    public void rateComesFromTheLastEightSecondsAndTheEtaRoundsUp() {
        PatchProgress progress = new PatchProgress();
        progress.plan("a", 100_000_000, 0);
        progress.start(0);
        progress.received(10_000_000, 2 * SECOND);
        progress.received(8_000_000, 12 * SECOND);
        progress.position("a", 18_000_000);
        // 82 MB remain at 0.80 MB/s, which is 102.5 s, shown rounded up as ~2 min.
        assertEquals("18.0% · 18.0 / 100.0 MB · 0.80 MB/s · ~2 min", progress.snapshot(12 * SECOND).detail());
        // 3725 s is 62.08 min, shown as 1 h 02 min.
        assertEquals("0.0% · 0.0 / 3725.0 MB · 1.00 MB/s · ~1 h 02 min",
                new PatchProgress.Snapshot(0, 3_725_000_000L, 1_000_000d).detail());
        assertEquals("50.0% · 5.0 / 10.0 MB · 1.00 MB/s · ~5 s",
                new PatchProgress.Snapshot(5_000_000, 10_000_000, 1_000_000d).detail());
    }
}
