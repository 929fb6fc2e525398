package com.brivolor.imaging.codecs;

import java.io.Serializable;

/**
 * An object implementing the <code>ImageEncodeParam</code> interface and
 * containing parameters for an image encoding operation implements
 * this interface.  This interface exists only to group such classes.
 * Classes implementing it should declare specific methods and fields
 * relevant to their function.
 *
 * @see ImageEncoder
 * @see ImageDecoder
 * @see ImageDecodeParam
 */
public interface ImageEncodeParam extends ImageDecodeParam, Cloneable, Serializable {

}
