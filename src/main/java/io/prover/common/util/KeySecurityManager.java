/*
 * Loads the device's RSA key pair from private preferences, or makes and stores a new pair when
 * either half is missing, then uses it for RSA with PKCS#1 padding. The keys are stored as X.509
 * and PKCS#8 encodings in Base64 without line breaks, which Base64.decode reads back. encrypt and
 * decrypt each build a new Cipher on every call.
 */
package io.prover.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The device's own RSA key pair, made on first use and kept in the app's private preferences. The
 * public key identifies the device; the pair encrypts small secrets such as tokens. Reading or
 * making the keys is slow, so it is kept off the main thread.
 */
public class KeySecurityManager {
    private static final String PREFS = "deviceKeys";
    private static final String KEY_PUBLIC = "public";
    private static final String KEY_PRIVATE = "private";
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public KeySecurityManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            String publicString = prefs.getString(KEY_PUBLIC, null);
            String privateString = prefs.getString(KEY_PRIVATE, null);
            // If only one half is stored, a new pair replaces both, because a half from the old
            // pair would not match the new one.
            if (publicString == null || privateString == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                publicString = Base64.encodeBase64(pair.getPublic().getEncoded());
                privateString = Base64.encodeBase64(pair.getPrivate().getEncoded());
                // apply writes in the background; this run does not wait for the write, because it
                // goes on with the strings already in memory.
                prefs.edit().putString(KEY_PUBLIC, publicString).putString(KEY_PRIVATE, privateString).apply();
            }
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicString)));
            privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateString)));
        } catch (GeneralSecurityException e) {
            // Stored keys that cannot be parsed, or a missing RSA provider, end construction with
            // this exception.
            throw new IllegalStateException("Device keys unavailable", e);
        }
    }

    public String getPublicKeyBase64() {
        return Base64.encodeBase64(publicKey.getEncoded());
    }

    public String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // With a 2048-bit key and PKCS#1 padding, at most 245 bytes of UTF-8 fit; longer text
            // makes doFinal throw, which surfaces as IllegalStateException.
            return Base64.encodeBase64(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text was not made by encrypt with this device's keys.
     */
    public String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Bad Base64 throws IllegalArgumentException from decode, and text from another key or
            // altered text usually fails PKCS#1 unpadding; both cases end in null.
            return new String(cipher.doFinal(Base64.decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
