package com.brivolor.imaging.codecs;

/**
 * Gives the text of the codecs' messages. The codecs of this package write their messages out in
 * full, so a message's key is its text.
 */
public class PropertyUtil {

    public static String getString(String key) {
        return key;
    }
}
