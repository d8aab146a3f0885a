/*
 * Verifies and stores the metadata that the patcher downloads. verify checks the envelope and
 * returns only the payload bytes, so callers parse exactly what was signed. hash names content by
 * its SHA-256. read loads a file under a size cap, and write replaces a file so that a crash
 * leaves either the old file or the new one rather than a partial one.
 */
package com.soltelix.metin2;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signed metadata as the patch server serves it: a JSON envelope {"payload": base64,
 * "signature": base64}, where the signature is ECDSA P-256 with SHA-256 over the payload bytes.
 */
final class SignedMetadata {
    /** The release key's public half (X.509). Only the patch server holds the private half. */
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAQuyu0V/RsnSSVnuM7mItubgSMKxNcFOvispms2DLx032OAGbnZKqCIO9jxP9Pxg3P5UxwRu4CAHq8k9TJilLA==";

    private SignedMetadata() {}

    /** Returns the payload once its signature checks against the release key, else throws. */
    static byte[] verify(byte[] envelope) throws IOException {
        try {
            // A missing payload or signature field throws JSONException, which ends up as the same
            // invalid-signature error as a bad signature.
            JSONObject root = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
            // Invalid base64 makes Base64.decode throw IllegalArgumentException, which is why that
            // exception is caught below.
            byte[] payload = Base64.decode(root.getString("payload"), Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            // The key is parsed again on each call. SHA256withECDSA expects the signature in the
            // DER form that Signature.sign produces.
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            verifier.update(payload);
            // A signature that does not verify falls through to the throw below, so it cannot be
            // told apart from a malformed envelope.
            if (verifier.verify(Base64.decode(root.getString("signature"), Base64.DEFAULT))) return payload;
        } catch (JSONException | IllegalArgumentException | GeneralSecurityException invalid) {
            // A malformed envelope is refused like a wrong signature.
        }
        throw new IOException("Firma de la publicación inválida");
    }

    /** Lowercase hex SHA-256, the same value that names manifests and release directories. */
    static String hash(byte[] data) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // b & 255 maps the signed byte to 0..255, so -1 becomes 255 and prints as "ff". The 32
            // digest bytes give 64 hex digits.
            hex.append(String.format(Locale.US, "%02x", b & 255));
        }
        return hex.toString();
    }

    /**
     * A missing file or one over limit bytes is refused before anything is allocated, so the
     * buffer never exceeds limit. readFully throws EOFException if the file turns out shorter than
     * its reported length.
     */
    static byte[] read(File file, int limit) throws IOException {
        if (!file.isFile()) throw new IOException("Falta " + file.getName());
        if (file.length() > limit) throw new IOException("Archivo demasiado grande: " + file.getName());
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    /** Replaces the file atomically: the data is synced to a temp file that is renamed over it. */
    static void write(File file, byte[] data) throws IOException {
        // getParentFile is null for a bare file name, so file must carry a parent path.
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("No se puede crear " + parent);
        // The temp file sits beside the target so the rename stays on one file system. A .tmp file
        // left over from a crash is truncated and reused.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            // The data is forced to disk before the rename makes it visible under the real name.
            out.getFD().sync();
        }
        // On Android's Linux file system renameTo replaces an existing target. If it fails, the
        // temp file is removed and the old file is left unchanged.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("No se puede guardar " + file.getName());
        }
    }
}
