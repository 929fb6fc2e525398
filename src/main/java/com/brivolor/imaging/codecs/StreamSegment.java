package com.brivolor.imaging.codecs;

/**
 * A run of contiguous bytes of a SeekableStream, as a StreamSegmentMapper gives it. No class of
 * the project maps segments, so the type holds nothing.
 */
public class StreamSegment {
}
