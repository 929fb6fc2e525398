package com.brivolor.imaging.codecs;

/**
 * A run of contiguous bytes of a SeekableStream: where it starts and how long it is (see
 * StreamSegmentMapper).
 */
public class StreamSegment {

    private long startPos = 0L;
    private int segmentLength = 0;

    public StreamSegment() {}

    public StreamSegment(long startPos, int segmentLength) {
        this.startPos = startPos;
        this.segmentLength = segmentLength;
    }

    public long getStartPos() {
        return startPos;
    }

    public void setStartPos(long value) {
        startPos = value;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int value) {
        segmentLength = value;
    }
}
