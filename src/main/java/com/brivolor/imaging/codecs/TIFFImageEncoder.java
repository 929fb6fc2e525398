/*
 * Writes one or more images into a single multi-page TIFF through the first TIFF writer ImageIO
 * offers. encode turns the TIFFEncodeParam into one ImageWriteParam: getCompressionType maps the
 * compression, and tiling is switched on when asked. It then writes the given image and each extra
 * image as a sequence, each page with metadata from getMetadata. The resolution set through the
 * setters applies to every page, so it must be set before encode, and it is used only when both
 * values are positive.
 */
package com.brivolor.imaging.codecs;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes images as TIFF through ImageIO's TIFF writer, with the compression, tiling and further
 * pages of its TIFFEncodeParam and the resolution set here (dots per inch).
 */
public class TIFFImageEncoder extends ImageEncoderImpl {

    /**
     * Dots per inch; zero (the default) or a negative value in either field leaves the writer's
     * default resolution on every page.
     */
    private int xResolution = 0;
    private int yResolution = 0;

    public TIFFImageEncoder(OutputStream output, TIFFEncodeParam param) {
        super(output, param, "tiff");
    }

    public void setXResolution(int dpi) {
        xResolution = dpi;
    }

    public void setYResolution(int dpi) {
        yResolution = dpi;
    }

    /**
     * Writes the image as the first page and the param's extra images as the pages after it.
     */
    public void encode(RenderedImage im) throws IOException {
        // A null or other kind of param falls back to the defaults: no compression, striped
        // writing, no extra pages.
        TIFFEncodeParam tep = (param instanceof TIFFEncodeParam) ? (TIFFEncodeParam)param : new TIFFEncodeParam();
        Iterator writers = ImageIO.getImageWritersByFormatName(formatName);
        if (!writers.hasNext()) {
            throw new IOException("No writer is available for TIFF images.");
        }
        ImageWriter writer = (ImageWriter)writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(output);
        try {
            writer.setOutput(ios);
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            // Null for 1 (none) or any unmapped value, so the writer keeps its default compression
            // mode.
            String type = getCompressionType(tep.getCompression());
            if (type != null) {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwp.setCompressionType(type);
            }
            if (tep.getWriteTiled()) {
                // MODE_DEFAULT lets the writer pick the tile size; without this call pages are
                // written in strips.
                iwp.setTilingMode(ImageWriteParam.MODE_DEFAULT);
            }
            // Writing a sequence is what puts several pages in one file; prepareWriteSequence must
            // come before any writeToSequence, and endWriteSequence finishes the file.
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(im, null, getMetadata(writer, im, iwp)), iwp);
            Iterator extra = tep.getExtraImages();
            while (extra != null && extra.hasNext()) {
                RenderedImage page = (RenderedImage)extra.next();
                writer.writeToSequence(new IIOImage(page, null, getMetadata(writer, page, iwp)), iwp);
            }
            writer.endWriteSequence();
            // Flushing before close makes the buffered bytes reach output; the finally block
            // disposes the writer even when a page fails.
            ios.flush();
        } finally {
            writer.dispose();
            ios.close();
        }
        output.flush();
    }

    /**
     * @return the ImageIO compression type of a TIFF compression tag value, or null for none.
     */
    private static String getCompressionType(int compression) {
        switch (compression) {
            case BaselineTIFFTagSet.COMPRESSION_CCITT_RLE: return "CCITT RLE";
            case BaselineTIFFTagSet.COMPRESSION_CCITT_T_4: return "CCITT T.4";
            case BaselineTIFFTagSet.COMPRESSION_CCITT_T_6: return "CCITT T.6";
            case BaselineTIFFTagSet.COMPRESSION_LZW: return "LZW";
            case BaselineTIFFTagSet.COMPRESSION_JPEG: return "JPEG";
            case BaselineTIFFTagSet.COMPRESSION_ZLIB: return "ZLib";
            case BaselineTIFFTagSet.COMPRESSION_PACKBITS: return "PackBits";
            case BaselineTIFFTagSet.COMPRESSION_DEFLATE: return "Deflate";
            default: return null;
        }
    }

    /**
     * @return the page's metadata with the resolution set, when one is.
     */
    private IIOMetadata getMetadata(ImageWriter writer, RenderedImage im, ImageWriteParam iwp) throws IOException {
        // Metadata is built from each page's own sample and colour layout, so extra pages that
        // differ from the first still get matching defaults.
        IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(im), iwp);
        if (md == null || xResolution <= 0 || yResolution <= 0 || !md.isStandardMetadataFormatSupported()) {
            return md;
        }
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
        IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize");
        // Standard metadata gives pixel size in millimetres, with 25.4 mm per inch, so 300 dpi
        // gives 25.4 / 300, about 0.0847 mm.
        h.setAttribute("value", String.valueOf(25.4f / xResolution));
        IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize");
        v.setAttribute("value", String.valueOf(25.4f / yResolution));
        dimension.appendChild(h);
        dimension.appendChild(v);
        root.appendChild(dimension);
        // Only the Dimension node is merged, so the rest of the writer's default metadata stays as
        // it was.
        md.mergeTree("javax_imageio_1.0", root);
        return md;
    }
}
