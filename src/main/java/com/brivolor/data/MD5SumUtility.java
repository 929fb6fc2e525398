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
        return SHA256Utility.getHexidecimalValue(MessageDigest.getInstance("MD5").digest(bytes));
    }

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
        return SHA256Utility.getHexidecimalValue(md.digest());
    }
}
