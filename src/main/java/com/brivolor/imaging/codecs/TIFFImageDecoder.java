package com.brivolor.imaging.codecs;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the pages of TIFF images (through ImageIO, see ImageDecoderImpl) as TIFFImages.
 */
public class TIFFImageDecoder extends ImageDecoderImpl {

    public TIFFImageDecoder(InputStream input, TIFFDecodeParam param) {
        super(input, param, "tiff");
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        return new TIFFImage((BufferedImage)super.decodeAsRenderedImage(page));
    }
}
