package com.brivolor.imaging.codecs;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * An image decoding interface.
 *
 * @see ImageEncoder
 * @see ImageDecodeParam
 * @see ImageEncodeParam
 */
public interface ImageDecoder {

    /**
     * Gets a reference to the current parameter object for the
     * decoder.  Note that due to the fact that the parameters are not
     * necessarily immutable changes to the object referenced by the
     * result of this method may alter the decoder state.
     *
     * @return The <code>ImageDecodeParam</code> for the decoder.
     */
    public ImageDecodeParam getParam();

    /**
     * Sets the current parameter object.
     *
     * @param param The new parameter object.
     *
     * @exception UnsupportedOperationException  if changing the
     * parameters is not supported.
     */
    public void setParam(ImageDecodeParam param);

    /**
     * Gets the internal <code>InputStream</code> object which allows
     * access to the current location of the stream.
     */
    public SeekableStream getInputStream();

    /**
     * The number of images (pages) in the image stream or -1 if there
     * is an open ended number which needs to be calculated.
     *
     * @return Number of pages.
     *
     * @exception IOException Any normal I/O exception.
     */
    public int getNumPages() throws IOException;

    /**
     * Decodes and returns the first page in the stream as a Raster.
     * This method is unable to access pages other than the first
     * page of the image.
     *
     * @return A Raster containing the first page of the input image.
     *
     * @exception IOException Any normal I/O exception.
     */
    public Raster decodeAsRaster() throws IOException;

    /**
     * Decodes and returns the requested page in the stream as a Raster.
     *
     * @param page Which image to decode (0 is the 1st)
     *
     * @return A Raster containing the indexed page of the input image.
     *
     * @exception UnsupportedOperationException  if the decoder
     * implementation is unable to access pages other than the first.
     * @exception IOException Any normal I/O exception.
     */
    public Raster decodeAsRaster(int page) throws IOException;

    /**
     * Decodes and returns the first page in the stream as a
     * RenderedImage.  This method is unable to access pages other
     * than the first page of the image.
     *
     * @return A RenderedImage containing the first page of the input image.
     *
     * @exception IOException Any normal I/O exception.
     */
    public RenderedImage decodeAsRenderedImage() throws IOException;

    /**
     * Decodes and returns the request page in the stream as a
     * RenderedImage.
     *
     * @param page Which image to decode (0 is the 1st)
     *
     * @return A RenderedImage containing the indexed page of the input image.
     *
     * @exception IOException Any normal I/O exception.
     */
    public RenderedImage decodeAsRenderedImage(int page) throws IOException;

}
