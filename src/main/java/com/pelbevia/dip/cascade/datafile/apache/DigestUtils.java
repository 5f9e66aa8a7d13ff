/*
 * Computes the MD5 digest of a byte array and renders it as lowercase hexadecimal text.
 */
package com.pelbevia.dip.cascade.datafile.apache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具：MD5，小写十六进制
 */
public class DigestUtils
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String md5Hex(byte[] data)
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 is a required algorithm on Java platforms, so a missing provider is treated as a
            // setup failure.
            throw new IllegalStateException(e);
        }
        byte[] digest = md.digest(data);
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++)
        {
            // Each byte gives two characters, high nibble first: 0xA3 gives 'a' then '3', so a
            // 16-byte digest yields 32 characters. The mask drops sign extension from negative
            // bytes.
            out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[digest[i] & 0x0f];
        }
        return new String(out);
    }
}
