package com.brivolor.email;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base64 encoding and decoding of bytes and files, as Base64Utility calls it. The work is handed
 * on to the JDK's java.util.Base64. Encoded text is one line (the ES encrypted file format holds a
 * Base64 check value of a fixed length); decoding skips line breaks.
 */
public class Base64
{
    /**
     * Encodes bytes as Base64 text on one line.
     *
     * @param data the bytes to encode
     * @return the Base64 text
     */
    public static String encodeBytes(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     *
     * @param data the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /**
     * Decodes a file of Base64 text into another file.
     *
     * @param infile the file of Base64 text
     * @param outfile the file to write the decoded bytes to
     * @throws IOException if a file cannot be read or written
     */
    public static void decodeFileToFile(String infile, String outfile) throws IOException
    {
        byte[] text = Files.readAllBytes(new File(infile).toPath());
        Files.write(new File(outfile).toPath(), decode(new String(text, "US-ASCII")));
    }
}
