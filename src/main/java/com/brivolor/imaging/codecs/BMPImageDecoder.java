package com.brivolor.imaging.codecs;

import java.io.InputStream;

/**
 * Decodes BMP images (through ImageIO, see ImageDecoderImpl).
 */
public class BMPImageDecoder extends ImageDecoderImpl {

    public BMPImageDecoder(InputStream input, ImageDecodeParam param) {
        super(input, param, "bmp");
    }
}
