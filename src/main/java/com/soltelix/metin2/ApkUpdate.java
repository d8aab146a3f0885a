/*
 * Checks a downloaded APK against the package and versionCode that the release names, and hands a
 * checked file to the system installer. validate only reads the archive's manifest through
 * PackageManager, without installing anything. install streams the file into a new installer
 * session and commits it with a PendingIntent that reopens PatchActivity with the session's
 * status.
 */
package com.soltelix.metin2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A newer client APK: its check, the exception that ends a run with it, and its installation. */
final class ApkUpdate {
    static final class Required extends Exception {
        final File file;

        /**
         * versionCode only goes into the message; the file is what a caller needs to install
         * later.
         */
        Required(File file, int versionCode) {
            super("Actualización " + versionCode + " lista para instalar");
            this.file = file;
        }
    }

    private ApkUpdate() {}

    /** Throws unless the archive is this app's package at exactly that versionCode. */
    static void validate(Context context, File apk, int versionCode) throws IOException {
        // getPackageArchiveInfo gives null for a file it cannot parse as an APK, and that is
        // refused like a foreign package.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null || !context.getPackageName().equals(info.packageName)) {
            throw new IOException("La actualización descargada no es de Soltelix");
        }
        // The test is equality, not a minimum: an archive newer than the release names is refused
        // as well.
        if (info.versionCode != versionCode) {
            throw new IOException("La actualización descargada no es la versión esperada");
        }
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it. The session's status comes
     * back to PatchActivity, which starts the confirmation that the system asks for.
     */
    static void install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("soltelix.apk", 0, apk.length())) {
                // 256 << 10 is 262,144 bytes, a 256 KiB copy buffer.
                byte[] buffer = new byte[256 << 10];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // fsync pushes the bytes to storage, and the try block closes both streams before
                // commit, which a session needs before it will commit.
                session.fsync(out);
            }
            Intent status = new Intent(context, PatchActivity.class)
                    .setAction(PatchActivity.INSTALL_STATUS)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the installer add EXTRA_STATUS and EXTRA_INTENT to the intent.
            // SINGLE_TOP sends the status to a PatchActivity already on top through onNewIntent,
            // so no second copy is stacked.
            session.commit(PendingIntent.getActivity(context, 0, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }
}
