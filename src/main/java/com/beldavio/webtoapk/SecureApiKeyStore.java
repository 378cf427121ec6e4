/*
 * Keeps one API key encrypted across restarts, with a key-store key that never leaves the device
 * key store. secretKey fetches the AES key by its fixed alias, or creates it on first use. save
 * encrypts the key and writes the IV and ciphertext in one commit, and load needs both to decrypt.
 * masked and migrateLegacy are built on load. Every failure is logged and reported as null, false
 * or an empty string, never thrown.
 */
package com.beldavio.webtoapk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// DeepSeek API Key 加密保存：AES/GCM，密钥在系统的 AndroidKeyStore 里，
// SharedPreferences 里只存 iv 和密文。
public class SecureApiKeyStore {

    private static final String TAG = "PaperStore";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "deepseek_api_key";
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    /**
     * Private preferences file "api_key" with the entries "iv" and "data", both Base64 without
     * line breaks; the tests read this file directly.
     */
    private final SharedPreferences prefs;

    public SecureApiKeyStore(Context context) {
        this.prefs = context.getSharedPreferences("api_key", Context.MODE_PRIVATE);
    }

    /** 解密出来的 key；没存过或解不开返回 null。 */
    public String load() {
        String iv = prefs.getString("iv", null);
        String data = prefs.getString("data", null);
        // Both entries are needed; save writes them together, so having only one of them means
        // there is no usable key.
        if (iv == null || data == null) return null;
        try {
            Cipher c = Cipher.getInstance(TRANSFORM);
            // The IV stored by save is decoded and used with a 128-bit GCM tag.
            c.init(Cipher.DECRYPT_MODE, secretKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "cannot decrypt API key", e);
            return null;
        }
    }

    /** 没存 key 时是空串；否则只露出头尾几个字符。 */
    public String masked() {
        String k = load();
        if (k == null) return "";
        // Shows at most four characters at each end and never more than a quarter of the key. For
        // "sk-0123456789abcdef" (19 characters), n = min(4, 4) = 4, giving "sk-0****cdef". A
        // 7-character key gives n = 1, and keys under 4 characters give n = 0, so just "****".
        int n = Math.min(4, k.length() / 4);
        return k.substring(0, n) + "****" + k.substring(k.length() - n);
    }

    /** 空白的 key 或加密失败返回 false。 */
    public boolean save(String key) {
        // A blank key is refused before the key store is touched; a key that is not blank is
        // encrypted untrimmed.
        if (key == null || key.trim().isEmpty()) return false;
        try {
            Cipher c = Cipher.getInstance(TRANSFORM);
            // No IV is passed, so the cipher makes a fresh random one for each save; c.getIV()
            // reads it back so it can be stored next to the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] data = c.doFinal(key.getBytes(StandardCharsets.UTF_8));
            // commit rather than apply, so the result tells whether the write reached storage.
            return prefs.edit()
                    .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                    .putString("data", Base64.encodeToString(data, Base64.NO_WRAP))
                    .commit();
        } catch (Exception e) {
            Log.w(TAG, "cannot encrypt API key", e);
            return false;
        }
    }

    public boolean clear() {
        // Removes only the stored IV and ciphertext; the key-store key stays under its alias, and
        // the next save reuses it.
        return prefs.edit().remove("iv").remove("data").commit();
    }

    /** 旧版网页存着的 key：只在还没存 key 时存进来；没事可做也算成功。 */
    public boolean migrateLegacy(String key) {
        // A blank legacy key, or a key that is already saved, returns true without writing, so a
        // saved key is never overwritten. Because load also gives null when decryption fails, a
        // legacy key can replace a stored key that can no longer be read.
        if (key == null || key.trim().isEmpty() || load() != null) return true;
        return save(key);
    }

    private SecretKey secretKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // A KeyStore instance has to be loaded before it can be queried; with the AndroidKeyStore
        // provider this is done with null.
        ks.load(null);
        Key k = ks.getKey(ALIAS, null);
        // With no secret key under the alias, a new one is generated. Data saved under an earlier
        // key can no longer be decrypted, and load then returns null.
        if (k instanceof SecretKey) return (SecretKey) k;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The purposes, GCM mode and no padding are bound to the key and match TRANSFORM; a cipher
        // asking for another mode or padding cannot use the key.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }
}
