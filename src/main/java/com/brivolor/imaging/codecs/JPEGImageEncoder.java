package com.brivolor.imaging.codecs;

import java.io.OutputStream;

/**
 * Encodes images as JPEG (through ImageIO, see ImageEncoderImpl).
 */
public class JPEGImageEncoder extends ImageEncoderImpl {

    public JPEGImageEncoder(OutputStream output, JPEGEncodeParam param) {
        super(output, param, "jpeg");
    }
}
