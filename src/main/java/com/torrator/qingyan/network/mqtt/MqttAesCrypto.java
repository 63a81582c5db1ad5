package com.torrator.qingyan.network.mqtt;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the broker user name that operation-api/config/mqtt_access hands out encrypted.
 * Format: Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text; the key is the
 * UTF-8 bytes of the AES key from NativeKeyStore (16, 24 or 32 characters).
 */
final class MqttAesCrypto {

    private MqttAesCrypto() {
    }

    /** Returns "" when the text or key is missing or the text does not decrypt with the key. */
    static String decrypt(String encrypted, String key) {
        if (TextUtils.isEmpty(encrypted) || TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
