package com.brivolor.imaging.codecs;

import java.util.Iterator;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;

/**
 * The parameters of an encoding by TIFFImageEncoder: the compression (a TIFF compression tag
 * value: 1 none, 2 CCITT RLE, 3 CCITT T.4 (group 3), 4 CCITT T.6 (group 4), 5 LZW, 7 JPEG,
 * 8 ZLib, 32773 PackBits, 32946 Deflate), tiled or striped writing, and the images written as
 * further pages after the first.
 */
public class TIFFEncodeParam implements ImageEncodeParam {

    private int compression = BaselineTIFFTagSet.COMPRESSION_NONE;
    private boolean writeTiled = false;
    private Iterator extraImages = null;

    public TIFFEncodeParam() {}

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public boolean getWriteTiled() {
        return writeTiled;
    }

    public void setWriteTiled(boolean writeTiled) {
        this.writeTiled = writeTiled;
    }

    public Iterator getExtraImages() {
        return extraImages;
    }

    /**
     * @param extraImages the RenderedImages written as pages 2, 3... after the encoded one.
     */
    public void setExtraImages(Iterator extraImages) {
        this.extraImages = extraImages;
    }
}
