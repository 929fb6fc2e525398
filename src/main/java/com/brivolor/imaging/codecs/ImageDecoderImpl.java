/*
 * Decodes an image stream of one format by handing it to the first ImageIO reader registered under
 * the decoder's format name. The given stream is wrapped once in the constructor. getNumPages,
 * decodeAsRaster and decodeAsRenderedImage all go through read, which decodes every page on its
 * first successful call and keeps them. Later calls reuse those pages instead of touching the
 * stream again.
 */
package com.brivolor.imaging.codecs;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The common part of the decoders of this package: the pixel work is handed to the ImageIO reader
 * of the decoder's format (the JDK's, or jai-imageio's for TIFF and JPEG 2000). The stream is read
 * once, at the first decode, and its pages are kept.
 */
public abstract class ImageDecoderImpl implements ImageDecoder {

    protected SeekableStream input;
    protected ImageDecodeParam param;
    private final String formatName;
    /**
     * Stays null until read succeeds, so a read that throws leaves it null and the next call reads
     * again.
     */
    private BufferedImage[] pages = null;

    protected ImageDecoderImpl(InputStream input, ImageDecodeParam param, String formatName) {
        this.input = SeekableStream.wrapInputStream(input, true);
        this.param = param;
        this.formatName = formatName;
    }

    public ImageDecodeParam getParam() {
        return param;
    }

    public void setParam(ImageDecodeParam param) {
        this.param = param;
    }

    public SeekableStream getInputStream() {
        return input;
    }

    public int getNumPages() throws IOException {
        return read().length;
    }

    public Raster decodeAsRaster() throws IOException {
        return decodeAsRaster(0);
    }

    public Raster decodeAsRaster(int page) throws IOException {
        // getData returns the page's pixels as a Raster separate from the cached BufferedImage.
        return decodeAsRenderedImage(page).getData();
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        return decodeAsRenderedImage(0);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        BufferedImage[] all = read();
        // For a three-page TIFF only pages 0 to 2 pass; page 3 or -1 gives an IOException rather
        // than an array index error.
        if (page < 0 || page >= all.length) {
            throw new IOException("The " + formatName + " image has no page " + page + ".");
        }
        return all[page];
    }

    /**
     * Reads every page of the stream with the format's ImageIO reader.
     */
    private synchronized BufferedImage[] read() throws IOException {
        // The method is synchronized and checks the cache first, so callers on several threads
        // decode the stream only once.
        if (pages != null) return pages;
        ImageInputStream iis = ImageIO.createImageInputStream(input);
        if (iis == null) {
            throw new IOException("The " + formatName + " image could not be read.");
        }
        try {
            Iterator readers = ImageIO.getImageReadersByFormatName(formatName);
            if (!readers.hasNext()) {
                throw new IOException("No reader is available for " + formatName + " images.");
            }
            ImageReader reader = (ImageReader)readers.next();
            try {
                reader.setInput(iis, false);
                // Passing true lets the reader scan the whole stream to count pages, which works
                // because the stream was set without seekForwardOnly.
                int n = reader.getNumImages(true);
                BufferedImage[] result = new BufferedImage[n];
                for (int i = 0; i < n; i++) {
                    result[i] = reader.read(i);
                }
                // With zero pages the loop does nothing; throwing here keeps an empty array out of
                // the cache, so getNumPages never returns 0.
                if (n <= 0) {
                    throw new IOException("The " + formatName + " image holds no page.");
                }
                pages = result;
                return pages;
            } finally {
                // The reader is disposed and the image input stream closed whether the pages were
                // read or an exception was thrown.
                reader.dispose();
            }
        } finally {
            iis.close();
        }
    }
}
