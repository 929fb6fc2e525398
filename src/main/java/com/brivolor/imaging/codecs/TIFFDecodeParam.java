package com.brivolor.imaging.codecs;

/**
 * The parameters of a decoding by TIFFImageDecoder (none are needed: ImageIO reads the format's own settings from the file).
 */
public class TIFFDecodeParam implements ImageDecodeParam {

    public TIFFDecodeParam() {}
}
