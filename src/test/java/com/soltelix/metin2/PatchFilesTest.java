/*
 * Checks that PatchFiles.install falls back to copying when the Linker cannot be used. One linker
 * throws, and the other makes a symlink to a path that does not exist. In both cases the target
 * must end up as a regular file with the source's bytes, and no ".install" file may be left
 * behind.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchFilesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void installCopiesWhenALinkFailsOrDoesNotResolve() throws Exception {
        File source = temp.newFile("object");
        byte[] data = {7, 8, 9};
        Files.write(source.toPath(), data);
        PatchFiles.Linker[] linkers = {
                (existing, desired) -> { throw new IOException("no links here"); },
                (existing, desired) -> Files.createSymbolicLink(Paths.get(desired), Paths.get(existing + ".missing")),
        };
        for (PatchFiles.Linker linker : linkers) {
            // Each linker gets its own folder, so the second case never finds the first case's
            // target.
            File target = new File(temp.newFolder(), "resource");
            PatchFiles.install(source, target, linker);
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
            assertFalse(Files.isSymbolicLink(target.toPath()));
            assertFalse(new File(target + ".install").exists());
        }
    }
}
