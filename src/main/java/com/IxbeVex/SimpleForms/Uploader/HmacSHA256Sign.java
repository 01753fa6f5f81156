/*
 * Computes Base64 HMAC-SHA256 signatures of strings using a key given in Base64; the constructor
 * decodes the key once and sign reuses it.
 */
package com.IxbeVex.SimpleForms.Uploader;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class for HMAC computation
 */
public class HmacSHA256Sign {

    private SecretKey   key256;
    private Mac         hmacSha256;

    /**
     * Constructor
     * @param key Base64-encoded account key
     * @throws InvalidKeyException
     */
    public HmacSHA256Sign(String key) throws InvalidKeyException {
        byte[] decodedKey = Base64.decode(key, Base64.NO_WRAP);
        key256 = new SecretKeySpec(decodedKey, "HmacSHA256");
    }
    public String sign(String value) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // A new Mac is obtained and initialised on every call, so nothing from one signature
        // carries into the next.
        hmacSha256 = Mac.getInstance("HmacSHA256");
        hmacSha256.init(key256);
        byte[] utf8Bytes = value.getBytes("UTF-8");
        // The 32-byte digest is Base64-encoded without line breaks, giving 44 characters.
        return Base64.encodeToString(hmacSha256.doFinal(utf8Bytes), Base64.NO_WRAP);
    }
}
