package com.brivolor.imaging.codecs;

import java.io.Serializable;

/**
 * An object implementing the <code>ImageDecodeParam</code> interface and
 * containing parameters for an image decoding operation implements
 * this interface.  This interface exists only to group such classes.
 * Classes implementing it should declare specific methods and fields
 * relevant to their function.
 *
 * @see ImageEncoder
 * @see ImageDecoder
 * @see ImageEncodeParam
 */
public interface ImageDecodeParam extends Cloneable, Serializable {

}
