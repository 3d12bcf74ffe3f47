package security.crypto.aes.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a text key and IV (UTF-8 bytes, 16 characters for AES-128). The
 * cipher text is Base64 (android DEFAULT, so it may hold line breaks). An empty or badly sized
 * key or IV throws.
 */
public class CryptoHelper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String encrypt(String plainText, String key, String iv) throws Exception {
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(UTF_8));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public String decrypt(String cipherText, String key, String iv) throws Exception {
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(decrypted, UTF_8);
    }

    private Cipher getCipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new IvParameterSpec(iv.getBytes(UTF_8)));
        return cipher;
    }
}
