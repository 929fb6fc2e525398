package com.brivolor.imaging.codecs;

import java.awt.image.BufferedImage;

/**
 * A page of a TIFF image, as TIFFImageDecoder decodes it.
 */
public class TIFFImage extends BufferedImage {

    public TIFFImage(BufferedImage page) {
        super(page.getColorModel(), page.getRaster(), page.isAlphaPremultiplied(), null);
    }
}
