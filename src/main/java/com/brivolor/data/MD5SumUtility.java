package com.brivolor.data;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 sums of bytes, as hexadecimal text.
 */
public class MD5SumUtility
{
    /**
     * Returns the MD5 sum of some bytes.
     *
     * @param bytes the bytes
     * @return the sum as 32 lowercase hexadecimal digits
     * @throws IOException not thrown for bytes in memory; kept for callers that read files
     * @throws NoSuchAlgorithmException if the JDK has no MD5
     */
    public static String getSum(byte[] bytes) throws IOException, NoSuchAlgorithmException
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++)
        {
            sb.append(String.format("%02x", digest[i] & 0xff));
        }
        return sb.toString();
    }//end method

    /**
     * Returns the MD5 sum of what a stream holds, read to its end.
     *
     * @param is the stream (left open)
     * @return the sum as 32 lowercase hexadecimal digits
     * @throws IOException if the stream cannot be read
     * @throws NoSuchAlgorithmException if the JDK has no MD5
     */
    public static String getSum(InputStream is) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[65536];
        int read;
        while ((read = is.read(buffer)) != -1)
        {
            md.update(buffer, 0, read);
        }
        StringBuilder sb = new StringBuilder();
        byte[] digest = md.digest();
        for (int i = 0; i < digest.length; i++)
        {
            sb.append(String.format("%02x", digest[i] & 0xff));
        }
        return sb.toString();
    }//end method
}//end class
