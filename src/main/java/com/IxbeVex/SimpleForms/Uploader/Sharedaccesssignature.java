package com.IxbeVex.SimpleForms.Uploader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class to create shared access signature token
 */

public class Sharedaccesssignature {
    private HmacSHA256Sign  signer;
    private String          storageAccount;
    public final String     SAS_VERSION = "2012-02-12";
    /**
     * Shared by all instances and created once by the first constructor. Expiry is formatted in
     * UTC with a literal Z.
     */
    private static SimpleDateFormat utcFormat;

    /**
     * Constructor
     * @param storageAccount The name of the targeted storage account
     * @param accountKey The master account key required for signing
     * @throws InvalidKeyException
     */
    public Sharedaccesssignature(String storageAccount, String accountKey) throws InvalidKeyException {
        this.storageAccount = storageAccount;

        if(null == utcFormat) {
            utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // Generate signer
        signer = new HmacSHA256Sign(accountKey);
    }

    /**
     * Generate the shared access signature
     * @param resource The name of the resource
     * @param expiration Life time in milliseconds
     * @return Combined access signature string
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public String getUrl(String resource, long expiration) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // Returns only the query string, not a full URL.
        return _generateSignature(resource, expiration);
    }

    private String _generateSignature(String resource, long expiration) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // expiration is relative to now. For example, 3600000 gives an expiry one hour ahead.
        Date expiry = new Date(new Date().getTime() + (expiration));
        String permissions = "rw";
        // For example, account "acct" and resource "c/f.bin" give "/acct/c/f.bin".
        String canonicalResource = "/" + storageAccount + "/" + resource;
        /* Lines separator for StringToSign */
        String lineSeparator = System.getProperty("line.separator");
        /* StringToSign text */
        StringBuilder sStringToSign = new StringBuilder();
        // Field order is permissions, start (empty), expiry, canonical resource, identifier
        // (empty), version. The service rebuilds this string to check the signature, so order and
        // empty lines must match. line.separator is "\n" on Android.
        sStringToSign.append(permissions).append(lineSeparator);
        sStringToSign.append("").append(lineSeparator);
        sStringToSign.append(utcFormat.format(expiry)).append(lineSeparator);
        sStringToSign.append(canonicalResource).append(lineSeparator);
        sStringToSign.append("").append(lineSeparator);
        sStringToSign.append("" + SAS_VERSION);
        String sSign = signer.sign(sStringToSign.toString());

        /* Compose shared access signature query */
        StringBuilder sSAS = new StringBuilder();
        // The query repeats the signed expiry, permissions and version so the signature can be
        // checked. sr=b scopes it to a blob.
        sSAS.append("se=").append(utcFormat.format(expiry)).append("&");
        sSAS.append("sp=").append(permissions).append("&");
        sSAS.append("sr=").append("b").append("&");
        sSAS.append("sv=").append(SAS_VERSION).append("&");
        // The Base64 signature may contain '+', '/' and '=', so it is URL-encoded.
        sSAS.append("sig=").append(URLEncoder.encode(sSign, "UTF-8"));

        return sSAS.toString();
    }


}
