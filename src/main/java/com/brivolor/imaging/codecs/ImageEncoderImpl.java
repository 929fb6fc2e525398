/*
 * Writes an image in the encoder's format to the given output stream through ImageIO.write, then
 * flushes the stream and leaves it open. The Raster form wraps the raster and colour model in a
 * BufferedImage and hands it to the RenderedImage form.
 */
package com.brivolor.imaging.codecs;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * The common part of the encoders of this package: the pixel work is handed to the ImageIO writer
 * of the encoder's format.
 */
public abstract class ImageEncoderImpl implements ImageEncoder {

    protected OutputStream output;
    protected ImageEncodeParam param;
    protected final String formatName;

    protected ImageEncoderImpl(OutputStream output, ImageEncodeParam param, String formatName) {
        this.output = output;
        this.param = param;
        this.formatName = formatName;
    }

    public ImageEncodeParam getParam() {
        return param;
    }

    public void setParam(ImageEncodeParam param) {
        this.param = param;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void encode(Raster ras, ColorModel cm) throws IOException {
        // BufferedImage needs a WritableRaster, so a read-only raster is copied into a compatible
        // writable one first.
        WritableRaster wr = (ras instanceof WritableRaster) ? (WritableRaster)ras : ras.createCompatibleWritableRaster();
        if (wr != ras) wr.setRect(ras);
        encode(new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), new Hashtable()));
    }

    public void encode(RenderedImage im) throws IOException {
        // ImageIO.write returns false when no writer for formatName takes the image, which becomes
        // an IOException here.
        if (!ImageIO.write(im, formatName, output)) {
            throw new IOException("The image cannot be written as " + formatName.toUpperCase() + ".");
        }
        output.flush();
    }
}
