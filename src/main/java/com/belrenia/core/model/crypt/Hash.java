package com.belrenia.core.model.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

    public static String md5(String text) throws NoSuchAlgorithmException {
        return digest("MD5", text);
    }

    public static String sha1(String text) throws NoSuchAlgorithmException {
        return digest("SHA-1", text);
    }

    // Resumen en hexadecimal en minúsculas
    private static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b & 0xff));
        }

        return result.toString();
    }
}
