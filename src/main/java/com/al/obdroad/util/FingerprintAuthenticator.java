/*
 * Runs a fingerprint check tied to a hardware-backed AES key: each authenticate call generates the
 * key, prepares an encrypting cipher on it and hands that cipher to the fingerprint manager, which
 * reports outcomes to a FingerprintCallback. The context is set by subclasses before authenticate
 * is used. The cancellation signal of the latest attempt is kept in a public static field so other
 * code can cancel it.
 */
package com.al.obdroad.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject;
import android.support.v4.os.CancellationSignal;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator {

    /**
     * Set by subclass constructors; authenticate passes it to FingerprintManagerCompat.from.
     */
    protected Context context;

    /**
     * Random alias chosen once when the class loads, so all instances in one process share it and
     * a new one is used after the process restarts.
     */
    private static final String keyAlias = UUID.randomUUID().toString();
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    private Cipher cipher;
    private CryptoObject cryptoObject;

    /**
     * Replaced on each authenticate call; cancelling it stops the current scan.
     */
    public static CancellationSignal cancellationSignal;

    /**
     * Generates an AES key in the Android keystore under keyAlias, limited to CBC with PKCS7
     * padding and usable only after user authentication. Keystore errors are printed and
     * swallowed, so initCipher still runs afterwards.
     */
    private void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Loads the key back from the keystore and initializes the cipher for encryption with it.
     * Returns false only for a permanently invalidated key; every other failure is rethrown as a
     * RuntimeException.
     */
    private boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias,
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Start to listening for fingerprint authentication.
     *
     * @param callback provide results of the scanner
     */
    public void authenticate(@NonNull final FingerprintCallback callback) {

        // A key is generated on every call, before the cipher reads it.
        createKey();
        // When initCipher returns false, no callback method runs.
        if (initCipher()) {
            cryptoObject = new CryptoObject(cipher);
            FingerprintManagerCompat fingerprintManager =
                    FingerprintManagerCompat.from(context);

            cancellationSignal = new CancellationSignal();
            // Flags are 0 and no handler is given; each result callback calls the superclass and
            // then forwards to the matching FingerprintCallback method.
            fingerprintManager.authenticate(cryptoObject,0,cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    super.onAuthenticationError(errMsgId, errString);
                    callback.onError(errMsgId, errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    callback.onFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    super.onAuthenticationHelp(helpMsgId, helpString);
                    callback.onHelp(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    callback.onSucceeded();
                }
            }, null);
        }
    }

}
