package com.brivolor.imaging.codecs;

import java.io.InputStream;

/**
 * Decodes PNG images (through ImageIO, see ImageDecoderImpl).
 */
public class PNGImageDecoder extends ImageDecoderImpl {

    public PNGImageDecoder(InputStream input, ImageDecodeParam param) {
        super(input, param, "png");
    }
}
