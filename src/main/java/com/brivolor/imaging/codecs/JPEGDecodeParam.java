package com.brivolor.imaging.codecs;

/**
 * The parameters of a decoding by JPEGImageDecoder (none are needed: ImageIO reads the format's own settings from the file).
 */
public class JPEGDecodeParam implements ImageDecodeParam {

    public JPEGDecodeParam() {}
}
