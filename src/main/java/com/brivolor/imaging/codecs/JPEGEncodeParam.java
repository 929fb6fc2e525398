package com.brivolor.imaging.codecs;

/**
 * The parameters of an encoding by JPEGImageEncoder (ImageIO's defaults for the format are used).
 */
public class JPEGEncodeParam implements ImageEncodeParam {

    public JPEGEncodeParam() {}
}
