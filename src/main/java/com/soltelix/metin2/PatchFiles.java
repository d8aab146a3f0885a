/*
 * Installs a downloaded resource at its final path, preferring a link to the source file and
 * falling back to a full copy. Both ways build the result beside the target under an ".install"
 * suffix and rename it into place only once it is readable or complete. supportsLinks runs the
 * same link-then-read test on a throwaway file to learn whether a directory accepts links.
 */
package com.soltelix.metin2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class PatchFiles {
    /**
     * Creates a link at desired that points to existing; callers treat any exception as links
     * being unavailable rather than as an error.
     */
    interface Linker {
        void link(String existing, String desired) throws Exception;
    }

    static boolean supportsLinks(File directory, Linker linker) throws IOException {
        File probe = File.createTempFile("patch-link-probe-", ".tmp", directory);
        File link = new File(probe + ".symlink");
        try {
            linker.link(probe.getCanonicalPath(), link.getAbsolutePath());
            // Reading one byte through the link proves it resolves to a readable file, not just
            // that creating it returned normally.
            try (InputStream input = new FileInputStream(link)) {
                input.read();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            link.delete();
            probe.delete();
        }
    }

    static void install(File source, File target, Linker linker) throws Exception {
        File partial = new File(target.getPath() + ".install");
        // A leftover staging file from an earlier run is removed first; if it cannot be removed,
        // install stops before touching the target.
        if (partial.exists() && !partial.delete()) throw new IOException("No se puede preparar un recurso");
        boolean linked = false;
        try {
            linker.link(source.getCanonicalPath(), partial.getAbsolutePath());
            try (InputStream input = new FileInputStream(partial)) {
                input.read();
            }
            linked = true;
        } catch (Exception linkFailure) {
            partial.delete();
        }
        if (!linked) {
            // The copy needs the source size plus a 16 MiB margin of usable space; a 100 MiB
            // source needs 116 MiB free.
            if (target.getParentFile().getUsableSpace() < source.length() + (16L << 20)) {
                throw new IOException("Espacio insuficiente para instalar los recursos en este dispositivo");
            }
            try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // Forces the copied bytes to storage before the length check and the rename.
                output.getFD().sync();
            } catch (Exception copyFailure) {
                partial.delete();
                throw copyFailure;
            }
            if (partial.length() != source.length()) {
                partial.delete();
                throw new IOException("Copia de recurso incompleta");
            }
        }
        // The rename is the only step that changes target, so a failure at any earlier step leaves
        // the old target as it was.
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("No se puede instalar un recurso");
        }
    }
}
