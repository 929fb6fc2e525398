package com.brivolor.imaging.codecs;

/**
 * The parameters of an encoding by BMPImageEncoder (ImageIO's defaults for the format are used).
 */
public class BMPEncodeParam implements ImageEncodeParam {

    public BMPEncodeParam() {}
}
