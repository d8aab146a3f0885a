/*
 * Parses and checks a signed release description, then ties it to stored state so a release with a
 * lower sequence is refused. The constructor verifies the envelope signature, hashes the verified
 * payload, and reads the sequence, versions and APK details with strict number and format checks.
 * checkRollback and remember compare the sequence and payload hash with those kept in private
 * preferences. activate records them and saves the envelope as the active release, which active
 * later reloads and checks again. The resource manifest is found and accepted by its
 * resourcesSha256 hash, and root maps its verified payload to a prepared content directory.
 */
package com.soltelix.metin2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ReleaseConfig {
    final long sequence;
    final long authVersion;
    final int contentVersion;
    final String resourcesHash;
    final int apkVersion;
    final long apkSize;
    final String apkHash;
    final String apkName;
    final String payloadHash;
    /**
     * A private copy of the signed bytes as received, written out unchanged by activate.
     */
    final byte[] envelope;

    static long integer(JSONObject object, String key, long min, long max) throws Exception {
        // Values are checked through their text, so only plain digit strings pass: 12 and a quoted
        // "12" are accepted, while -1 or 1.5 are rejected. Digit strings too long for a long fail
        // in parseLong with NumberFormatException.
        String text = object.get(key).toString();
        if (!text.matches("[0-9]+")) throw new IOException("Número de actualización inválido: " + key);
        long parsed = Long.parseLong(text);
        if (parsed < min || parsed > max) throw new IOException("Valor de actualización fuera de rango: " + key);
        return parsed;
    }

    ReleaseConfig(byte[] signedEnvelope) throws Exception {
        envelope = signedEnvelope.clone();
        // The signature is checked before any field is read, and payloadHash comes from the
        // verified payload, not the envelope.
        byte[] payload = SignedMetadata.verify(signedEnvelope);
        payloadHash = SignedMetadata.hash(payload);
        JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (integer(root, "schema", 1, 1) != 1) throw new IOException("Actualizador incompatible");
        sequence = integer(root, "sequence", 1, Long.MAX_VALUE);
        // The upper bound is the largest unsigned 32-bit value, 4294967295.
        authVersion = integer(root, "authVersion", 1, 0xffff_ffffL);
        contentVersion = (int)integer(root, "contentVersion", 1, Integer.MAX_VALUE);
        if (contentVersion != 1) throw new IOException("Esta publicación usa otro formato de recursos");
        resourcesHash = root.getString("resourcesSha256");
        JSONObject apk = root.getJSONObject("apk");
        apkVersion = (int)integer(apk, "versionCode", 1, Integer.MAX_VALUE);
        // The size must be from 1 byte to 512 MiB (536870912).
        apkSize = integer(apk, "size", 1, 512L << 20);
        apkHash = apk.getString("sha256");
        apkName = apk.getString("versionName");
        // Both hashes must be exactly 64 lowercase hex characters. resourcesHash also becomes part
        // of a path in resourceFile, so this limits it to plain hex.
        if (!resourcesHash.matches("[a-f0-9]{64}") || !apkHash.matches("[a-f0-9]{64}") || apkName.length() > 100) {
            throw new IOException("Publicación inválida");
        }
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("patcher-release", Context.MODE_PRIVATE);
    }

    void checkRollback(Context context) throws IOException {
        SharedPreferences preferences = prefs(context);
        long remembered = preferences.getLong("sequence", 0);
        // Rejects a lower sequence, or the same sequence with a different payload. With nothing
        // stored, remembered is 0 and any sequence from 1 passes. With 7 and digest D stored, 7 is
        // accepted only with payload hash D, and any sequence of 8 or more is accepted.
        if (sequence < remembered || (sequence == remembered
                && !payloadHash.equals(preferences.getString("digest", "")))) {
            throw new IOException("El servidor ofrece una publicación anterior. Reintenta más tarde.");
        }
    }

    void remember(Context context) throws IOException {
        // Checked again here so a release is never recorded over one with a higher sequence.
        checkRollback(context);
        // commit rather than apply, so the write has finished and its result is known before the
        // method returns.
        if (!prefs(context).edit()
                .putLong("sequence", sequence)
                .putString("digest", payloadHash)
                .commit()) {
            throw new IOException("No se pudo guardar la versión verificada");
        }
    }

    File resourceFile(Context context) {
        // The manifest is cached under its expected hash, giving one path per resourcesHash.
        return new File(context.getFilesDir(), "patcher/manifests/" + resourcesHash + ".json");
    }

    byte[] resourcePayload(byte[] envelope) throws Exception {
        // The whole envelope must hash to resourcesHash, binding this manifest to this exact
        // release before its signature is checked.
        if (!SignedMetadata.hash(envelope).equals(resourcesHash)) {
            throw new IOException("El manifiesto no corresponde a esta publicación");
        }
        byte[] payload = SignedMetadata.verify(envelope);
        JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The manifest's clientVersion must equal contentVersion, which the constructor only
        // accepts as 1.
        if (root.getInt("schema") != 1 || root.getInt("clientVersion") != contentVersion) {
            throw new IOException("Formato de recursos incompatible");
        }
        return payload;
    }

    void activate(Context context) throws Exception {
        // The sequence is recorded first; if that fails, it throws before the active release file
        // is written.
        remember(context);
        SignedMetadata.write(new File(context.getFilesDir(), "patcher/active-release.json"), envelope);
    }

    static ReleaseConfig active(Context context) throws Exception {
        ReleaseConfig release = new ReleaseConfig(SignedMetadata.read(
                new File(context.getFilesDir(), "patcher/active-release.json"), 64 << 10));
        release.checkRollback(context);
        // A release that needs a newer APK than this build cannot be used yet.
        if (release.apkVersion > 4) {
            throw new IOException("Debes completar la actualización de Soltelix");
        }
        return release;
    }

    File root(Context context) throws Exception {
        byte[] payload = resourcePayload(
                SignedMetadata.read(resourceFile(context), 8 << 20));
        // The content directory is named by the hash of the verified manifest payload, while the
        // manifest file is named by the hash of its whole envelope.
        File root = new File(context.getFilesDir(), "patcher/releases/" + SignedMetadata.hash(payload));
        // Only an existing directory is returned; otherwise the release counts as not prepared.
        if (!root.isDirectory()) throw new IOException("Contenido no preparado");
        return root;
    }
}
