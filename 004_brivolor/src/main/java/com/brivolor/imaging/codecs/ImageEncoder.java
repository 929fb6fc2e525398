package com.brivolor.imaging.codecs;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An image encoding interface.
 *
 * @see ImageDecoder
 * @see ImageDecodeParam
 * @see ImageEncodeParam
 */
public interface ImageEncoder {

    /**
     * Gets a reference to the current parameter object for the
     * encoder.  Note that due to the fact that the parameters are not
     * necessarily immutable changes to the object referenced by the
     * result of this method may alter the encoder state.
     *
     * @return The <code>ImageEncodeParam</code> for the encoder.
     */
    public ImageEncodeParam getParam();

    /**
     * Sets the current parameter object.
     *
     * @param param The new parameter object.
     *
     * @exception UnsupportedOperationException  if changing the
     * parameters is not supported.
     */
    public void setParam(ImageEncodeParam param);

    /**
     * Gets the internal <code>OutputStream</code> object which allows
     * access to the current location of the stream.
     *
     * @return The internal <code>OutputStream</code> which this encoder
     * wraps.
     */
    public OutputStream getOutputStream();

    /**
     * Writes the contents of the Raster as a complete encoded image to
     * the output stream.
     *
     * @param ras An Raster of image data.
     * @param cm  An ColorModel object.
     *
     * @exception IOException Any normal I/O exception.
     */
    public void encode(Raster ras, ColorModel cm) throws IOException;

    /**
     * Writes the contents of the RenderedImage as a complete encoded image to
     * the output stream.
     *
     * @param im  An RenderedImage object.
     *
     * @exception IOException Any normal I/O exception.
     */
    public void encode(RenderedImage im) throws IOException;
}
