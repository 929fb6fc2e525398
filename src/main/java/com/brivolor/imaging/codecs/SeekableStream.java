package com.brivolor.imaging.codecs;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream a decoder of this package reads from. The decoders hand it to ImageIO, whose image
 * input streams cache what they read, so seeking back is always possible.
 */
public class SeekableStream extends FilterInputStream {

    protected SeekableStream(InputStream in) {
        super(in);
    }

    /**
     * Wraps an input stream for a decoder.
     *
     * @param is the stream.
     * @param canSeekBackwards whether the decoder may seek back (ImageIO's caching always allows it).
     * @return the stream to decode from.
     */
    public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
        return (is instanceof SeekableStream) ? (SeekableStream)is : new SeekableStream(is);
    }
}
