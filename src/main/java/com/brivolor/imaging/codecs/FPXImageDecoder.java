package com.brivolor.imaging.codecs;

import java.io.IOException;
import java.io.InputStream;
import java.awt.image.RenderedImage;

/**
 * FlashPix (image/fpx) decoder. No reader for FlashPix is available, so every decode is refused
 * with an IOException, the error the other decoders give for an image they cannot read.
 */
public class FPXImageDecoder extends ImageDecoderImpl {

    public FPXImageDecoder(InputStream input, FPXDecodeParam param) {
        super(input, param, "fpx");
    }

    public int getNumPages() throws IOException {
        throw new IOException("FlashPix (image/fpx) images are not supported.");
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        throw new IOException("FlashPix (image/fpx) images are not supported.");
    }
}
