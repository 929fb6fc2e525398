package com.brivolor.imaging.codecs;

/**
 * An interface for objects which can generate a StreamSegment to
 * represent the contiguous bytes in and just beyond a SeekableStream.
 * A SeekableStream can implement this interface.
 */
public interface StreamSegmentMapper {

    /**
     * A minimum of length bytes are read from the portion of the
     * StreamSegment which immediately follows the specified position.
     * For this to succeed, the SeekableStream must implement the
     * StreamSegmentMapper interface and must return a non-null
     * StreamSegment which contains at least length bytes beyond the
     * specified position.  If any of these conditions fail,
     * null will be returned.
     */
    public StreamSegment getStreamSegment(long position, int length);

    /**
     * A minimum of length bytes are read from the portion of the
     * StreamSegment which immediately follows the specified position.
     * The StreamSegment fields are set by this method and its state
     * prior to the call has no effect.
     */
    public void getStreamSegment(long position, int length, 
                                 StreamSegment segment);
}
