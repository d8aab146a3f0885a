package com.soltelix.metin2;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's libcore under Robolectric, which leaves Os.rename and Os.symlink as
 * silent no-ops: here they rename and link with java.nio, as the device does. Registered in
 * robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class LinuxFilesShadow extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Any failure, here and in symlink, reports EIO, whereas the device passes on the
            // system call's own errno, such as ENOENT.
            throw new ErrnoException("rename", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EIO, e);
        }
    }
}
