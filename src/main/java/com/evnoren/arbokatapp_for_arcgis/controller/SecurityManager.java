/*
 * Builds a lowercase hex MD5 digest of a plain text with a salt appended to it. The result is
 * always 32 characters, or an empty string if hashing fails.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SecurityManager {

    public static String getMD5HashCode(String plain, String salt) {

        String md5Hash = "";

        try {
            // The salt comes after the plain text, so "a" with salt "b" hashes "ab".
            String clearText = plain + salt;
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // ISO-8859-1 encoding maps each char to one byte; chars outside that set turn into
            // '?'.
            byte[] digestBytes = digest.digest(clearText.getBytes(StandardCharsets.ISO_8859_1));
            //Converts message digest value in base 16 (hex)
            md5Hash = bytesToHex(digestBytes);
        } catch(Exception e) {
            // The failure is only logged, and the empty string starts the return value.
            ExceptionController.logException(e);
        }
        return md5Hash;
    }

    private static String bytesToHex(byte[] hash) {

        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[hash.length * 2];
        for (int j = 0; j < hash.length; j++) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and is written as
            // "ff".
            int v = hash[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
