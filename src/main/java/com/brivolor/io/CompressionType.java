package com.brivolor.io;

import java.util.zip.Deflater;

/**
 * The levels of compression CompressionUtility can use.
 */
public class CompressionType
{
    /** The smallest output, at the slowest speed. */
    public static final CompressionType MAXIMUM = new CompressionType(Deflater.BEST_COMPRESSION);

    private final int level;

    private CompressionType(int level)
    {
        this.level = level;
    }

    /**
     * @return the Deflater level of this type
     */
    public int getLevel()
    {
        return level;
    }
}
