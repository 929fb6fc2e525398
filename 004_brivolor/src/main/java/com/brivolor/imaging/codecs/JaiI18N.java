package com.brivolor.imaging.codecs;

class JaiI18N {

    // Looks up a localized string for the given key.
    public static String getString(String s) {
        // Every lookup goes straight to PropertyUtil with the key unchanged.
        return PropertyUtil.getString(s);
    }
}
