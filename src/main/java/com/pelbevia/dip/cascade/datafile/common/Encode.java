/*
 * Names the character set, UTF-8, used for data files.
 */
package com.pelbevia.dip.cascade.datafile.common;

/**
 * 数据文件的字符集
 */
public class Encode
{
    public static final String encode = "UTF-8";
}
