package com.brivolor.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that hands every byte written on to another stream, and counts them.
 */
public class WrapperByteArrayOutputStream extends OutputStream
{
    private final OutputStream out;
    private long count = 0;

    /**
     * Constructs a stream that writes through to another stream.
     *
     * @param out the stream written to
     */
    public WrapperByteArrayOutputStream(OutputStream out)
    {
        this.out = out;
    }//end method

    public void write(int b) throws IOException
    {
        out.write(b);
        count++;
    }//end method

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        count += len;
    }//end method

    public void flush() throws IOException
    {
        out.flush();
    }//end method

    /**
     * @return the number of bytes written through this stream
     */
    public long size()
    {
        return count;
    }//end method
}//end class
