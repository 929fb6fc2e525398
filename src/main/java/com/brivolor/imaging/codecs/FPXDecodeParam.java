package com.brivolor.imaging.codecs;

/**
 * The parameters of a decoding by FPXImageDecoder (none are needed: ImageIO reads the format's own settings from the file).
 */
public class FPXDecodeParam implements ImageDecodeParam {

    public FPXDecodeParam() {}
}
