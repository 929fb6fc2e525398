package com.brivolor.imaging.codecs;

import java.io.InputStream;

/**
 * Decodes JPEG images (through ImageIO, see ImageDecoderImpl).
 */
public class JPEGImageDecoder extends ImageDecoderImpl {

    public JPEGImageDecoder(InputStream input, JPEGDecodeParam param) {
        super(input, param, "jpeg");
    }
}
