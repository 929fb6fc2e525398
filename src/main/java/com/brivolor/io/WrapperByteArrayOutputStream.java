package com.brivolor.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that hands every byte written on to another stream.
 */
public class WrapperByteArrayOutputStream extends OutputStream
{
    private final OutputStream out;

    /**
     * Constructs a stream that writes through to another stream.
     *
     * @param out the stream written to
     */
    public WrapperByteArrayOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    public void flush() throws IOException
    {
        out.flush();
    }
}
