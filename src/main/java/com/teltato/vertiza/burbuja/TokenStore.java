/*
 * Keeps one session token encrypted at rest. guardar encrypts with an AES-256 GCM key held in the
 * Android Keystore and stores the Base64 ciphertext and IV in a private preferences file, and leer
 * reverses it. The key is created on first use under a fixed alias. Every entry point is
 * synchronized on the class, and any failure to decode or decrypt wipes the stored values so
 * callers simply see no token.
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
 * Credencial de la burbuja, guardada cifrada. Cifra con una clave AES-GCM del
 * Android Keystore (no extraíble); la caja guarda únicamente el cifrado y su IV.
 */
final class TokenStore {

    private static final String PREFS = "burbuja_seguro";
    private static final String K_DATOS = "t";
    private static final String K_IV = "v";
    private static final String ALIAS = "vertiza_burbuja_token";

    private TokenStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * AndroidKeyStore needs load(null) before use. An existing alias is reused so data encrypted
     * earlier stays readable; otherwise a new key restricted to GCM without padding is generated.
     */
    private static SecretKey clave() throws GeneralSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                return (SecretKey) ks.getKey(ALIAS, null);
            }
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return gen.generateKey();
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    static synchronized void guardar(Context ctx, String token) throws GeneralSecurityException {
        Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one on each call; it must be stored
        // with the ciphertext for leer to decrypt.
        cifrador.init(Cipher.ENCRYPT_MODE, clave());
        byte[] cifrado = cifrador.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // apply writes asynchronously, and both values go in one edit so they are replaced
        // together.
        prefs(ctx).edit()
                .putString(K_DATOS, Base64.encodeToString(cifrado, Base64.NO_WRAP))
                .putString(K_IV, Base64.encodeToString(cifrador.getIV(), Base64.NO_WRAP))
                .apply();
    }

    static synchronized String leer(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        String datos = sp.getString(K_DATOS, null);
        String iv = sp.getString(K_IV, null);
        if (datos == null || iv == null) {
            return null;
        }
        try {
            Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; a wrong IV, altered data or a replaced key fails
            // the tag check with a GeneralSecurityException.
            cifrador.init(Cipher.DECRYPT_MODE, clave(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] claro = cifrador.doFinal(Base64.decode(datos, Base64.NO_WRAP));
            return new String(claro, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            borrar(ctx);
            return null;
        }
    }

    static synchronized boolean hay(Context ctx) {
        // Decrypts the stored value just to test presence, so a corrupt entry makes this false and
        // clears it.
        return leer(ctx) != null;
    }

    static synchronized void borrar(Context ctx) {
        // clear removes every key in this preferences file; the Keystore key itself stays.
        prefs(ctx).edit().clear().apply();
    }

}
