package com.brivolor.imaging.codecs;

import java.io.OutputStream;

/**
 * Encodes images as PNG (through ImageIO, see ImageEncoderImpl).
 */
public class PNGImageEncoder extends ImageEncoderImpl {

    public PNGImageEncoder(OutputStream output, ImageEncodeParam param) {
        super(output, param, "png");
    }
}
