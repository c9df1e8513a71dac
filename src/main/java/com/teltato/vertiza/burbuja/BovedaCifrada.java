/*
 * Encrypts one string with an AES-256 GCM key kept in the Android Keystore under `alias` and
 * stores the Base64 ciphertext and IV in the private preferences file named by `prefs`. `guardar`
 * gets or creates the key, encrypts the text and writes both values. `leer` reads them back and
 * decrypts. `borrar` empties the file. Each instance holds one slot, so every save replaces the
 * last one. The three entry methods synchronize on the instance, so a read never interleaves with
 * a write on that object.
 */
package com.teltato.vertiza.burbuja;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Guardado cifrado con la clave de Android Keystore (AES-GCM). Lo cifrado se
 * guarda en preferencias privadas.
 */
final class BovedaCifrada {

    private final String alias;
    private final String prefs;

    BovedaCifrada(String alias, String prefs) {
        this.alias = alias;
        this.prefs = prefs;
    }

    private SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(prefs, Context.MODE_PRIVATE);
    }

    /**
     * Creates the key only when the alias is absent, so later calls reuse the same key. The key is
     * limited to GCM with no padding, which matches the "AES/GCM/NoPadding" cipher used for both
     * encrypting and decrypting. An `IOException` is wrapped so that callers handle a single
     * exception type.
     */
    private SecretKey clave() throws GeneralSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
            // password.
            ks.load(null);
            if (ks.containsAlias(alias)) {
                return (SecretKey) ks.getKey(alias, null);
            }
            KeyGenerator kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return kg.generateKey();
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** Cifra y guarda. Sobrescribe lo anterior. */
    synchronized void guardar(Context ctx, String texto) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider picks a fresh one for each encryption. It is read
        // back with `getIV()` and stored, because decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, clave());
        byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        // Both values go in one edit, so they are committed together; `apply()` writes
        // asynchronously.
        sp(ctx).edit()
                .putString("d", Base64.encodeToString(cifrado, Base64.NO_WRAP))
                .putString("v", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }

    /** Lee y descifra. null si no hay nada guardado o si se corrompió. */
    synchronized String leer(Context ctx) {
        SharedPreferences p = sp(ctx);
        String cif = p.getString("d", null);
        String iv = p.getString("v", null);
        // If only one of the two values exists, the method returns null without clearing anything.
        if (cif == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag used when encrypting. Altered data or a
            // wrong key makes `doFinal` throw a `GeneralSecurityException`.
            cipher.init(Cipher.DECRYPT_MODE, clave(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(
                    Base64.decode(cif, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Clave invalidada o dato corrupto: se descarta lo guardado.
            borrar(ctx);
            return null;
        }
    }

    synchronized void borrar(Context ctx) {
        // `clear()` removes every entry in this preferences file, not only "d" and "v". The
        // Keystore key is kept.
        sp(ctx).edit().clear().apply();
    }
}
