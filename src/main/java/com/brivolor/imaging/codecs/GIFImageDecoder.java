package com.brivolor.imaging.codecs;

import java.io.InputStream;

/**
 * Decodes GIF images (through ImageIO, see ImageDecoderImpl).
 */
public class GIFImageDecoder extends ImageDecoderImpl {

    public GIFImageDecoder(InputStream input, ImageDecodeParam param) {
        super(input, param, "gif");
    }
}
