package com.brivolor.imaging.codecs;

import java.io.OutputStream;

/**
 * Encodes images as BMP (through ImageIO, see ImageEncoderImpl).
 */
public class BMPImageEncoder extends ImageEncoderImpl {

    public BMPImageEncoder(OutputStream output, BMPEncodeParam param) {
        super(output, param, "bmp");
    }
}
