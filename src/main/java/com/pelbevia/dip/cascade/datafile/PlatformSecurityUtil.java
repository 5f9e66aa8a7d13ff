/*
 * Computes and compares MD5 hex digests of whole files, reading a file into one byte array and
 * passing it to DigestUtils.md5Hex.
 */
package com.pelbevia.dip.cascade.datafile;

import com.pelbevia.dip.cascade.datafile.apache.DigestUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * 取文件的MD5摘要信息
 *
 */
public class PlatformSecurityUtil
{
    public static String sign(String filePath) throws IOException{
        return getSignature(filePath);
    }
    
    public static boolean check(String signature, String filePath) throws IOException{
        String signResult = getSignature(filePath);
        // signature is the receiver of equals, so a null expected value throws
        // NullPointerException, and the comparison is case-sensitive against the md5Hex output.
        return signature.equals(signResult);
    }
    
    private static String getSignature(String filePath) throws IOException {
        FileInputStream is = new FileInputStream(filePath);
        try {
            //利用available()方法一次性读入二进制数据(字节 byte[])中
            int fileSize = is.available();
            byte[] fileBytes = new byte[fileSize];
            is.read(fileBytes);
            return DigestUtils.md5Hex(fileBytes);
        } finally {
            is.close();
        }
    }

}
