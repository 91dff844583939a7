/*
 * Static helpers for SHA-1 hex digests, HMAC-SHA256 and URL-safe Base64. Checked exceptions from
 * the JCA lookups are rethrown as RuntimeException, so callers need no try blocks. Text from
 * base64Encode uses the alphabet that base64Decode is set to read.
 */
package com.ralnevan.android.shellappsdk.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    
    public static String sha1Hex(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(string.getBytes());
            
            byte[] array = md.digest();
            // Signum 1 reads the 20 digest bytes as a positive number, and %040x pads the result
            // back to 40 hex digits, so a digest starting 0x00 0x1f keeps its leading 00.
            BigInteger bigInteger = new BigInteger(1, array);
            String hashtext = String.format("%040x", bigInteger);
            AppLogger.verbose("Crypt", "sha-1 format  :" + hashtext);
            AppLogger.verbose("Crypt", "sha-1 conv hex:" + toHex(array));
            return hashtext;
            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String base64Encode(byte[] bytes) {
        // Uses - and _ and writes no '=' padding or line breaks; for example, the single byte 0xff
        // encodes as _w rather than /w==.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            // SecretKeySpec throws IllegalArgumentException for a null or empty key, and that
            // exception is not wrapped below; a successful call returns 32 bytes.
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (byte b : bytes) {
            buff.append(Integer.toHexString((b >> 4) & 0x0F));
            buff.append(Integer.toHexString(b & 0x0F));            
        }
        return buff.toString();
    }

    public static byte[] base64Decode(String base64) {
        return Base64.decode(base64, Base64.URL_SAFE);
    }

}
