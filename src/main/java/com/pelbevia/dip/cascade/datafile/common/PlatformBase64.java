/*
 * Wraps the JDK basic Base64 codec. Its decoder throws IllegalArgumentException on any character
 * outside the standard alphabet, line breaks included.
 */
package com.pelbevia.dip.cascade.datafile.common;

import java.util.Base64;

/**
 * Base64编解码；编码结果不含换行，一行即一条记录
 */
public class PlatformBase64
{
    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data)
    {
        return Base64.getDecoder().decode(data);
    }
}
