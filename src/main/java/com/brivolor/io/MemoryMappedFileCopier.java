package com.brivolor.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Copies a file by mapping it into memory, a piece at a time.
 */
public class MemoryMappedFileCopier
{
    private static final long PIECE = 64L * 1024 * 1024;

    /**
     * Copies a file; the copy replaces the destination.
     *
     * @param inFileName the file to copy
     * @param outFileName the copy
     * @return the number of bytes copied
     * @throws IOException if a file cannot be read or written
     */
    public static long copy(String inFileName, String outFileName) throws IOException
    {
        RandomAccessFile in = new RandomAccessFile(inFileName, "r");
        try
        {
            RandomAccessFile out = new RandomAccessFile(outFileName, "rw");
            try
            {
                FileChannel ic = in.getChannel();
                FileChannel oc = out.getChannel();
                long size = ic.size();
                oc.truncate(0);
                for (long pos = 0; pos < size; pos += PIECE)
                {
                    MappedByteBuffer buffer = ic.map(FileChannel.MapMode.READ_ONLY, pos, Math.min(PIECE, size - pos));
                    while (buffer.hasRemaining())
                    {
                        oc.write(buffer);
                    }
                }
                return size;
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}
