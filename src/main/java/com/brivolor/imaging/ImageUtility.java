package com.brivolor.imaging;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

/**
 * Image helpers: colour format conversion, scaling, copying, text drawing and the pages of TIFF
 * files. A colour format is one of the names "default" (keep the image as it is), "binary",
 * "gray_byte", "gray_ushort", "indexed_byte", "rgb_ushort", "rgb_byte" and "argb_int"; the
 * settings screens show them by their friendly names.
 */
public class ImageUtility
{
    private static final String[] COLOR_FORMATS = { "default", "binary", "gray_byte", "gray_ushort", "indexed_byte", "rgb_ushort", "rgb_byte", "argb_int" };
    private static final String[] FRIENDLY_COLOR_FORMATS = { "Default", "Binary", "Gray Scale (8 Bit)", "Gray Scale (16 Bit)", "Color (8 Bit)", "Color (16 Bit)", "Color (24 Bit)", "Color (32 Bit)" };
    private static final int[] IMAGE_TYPES = { 0, BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_ARGB };

    /** the default screen's configuration, or null without a display */
    protected static GraphicsConfiguration gc = null;
    /** the screens, or null without a display */
    protected static GraphicsDevice[] gs = null;
    /** the observer used when images are measured and drawn (none: images are loaded first) */
    protected static ImageObserver observer = null;

    static
    {
        try
        {
            if (!GraphicsEnvironment.isHeadless())
            {
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                gs = ge.getScreenDevices();
                gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
            }
        }
        catch (Throwable t)
        {
            gs = null;
            gc = null;
        }
    }

    /**
     * @param friendlyColorFormat a name the settings screens show (e.g. "Gray Scale (8 Bit)")
     * @return its colour format (e.g. "gray_byte"), "default" for an unknown name
     */
    public static String getColorFormat(String friendlyColorFormat)
    {
        for (int i = 0; i < FRIENDLY_COLOR_FORMATS.length; i++)
        {
            if (FRIENDLY_COLOR_FORMATS[i].equalsIgnoreCase(friendlyColorFormat))
            {
                return COLOR_FORMATS[i];
            }
        }
        return COLOR_FORMATS[0];
    }

    /**
     * @param colorFormat a colour format (e.g. "gray_byte")
     * @return the name the settings screens show for it, "Default" for an unknown format
     */
    public static String getFriendlyColorFormat(String colorFormat)
    {
        for (int i = 0; i < COLOR_FORMATS.length; i++)
        {
            if (COLOR_FORMATS[i].equalsIgnoreCase(colorFormat))
            {
                return FRIENDLY_COLOR_FORMATS[i];
            }
        }
        return FRIENDLY_COLOR_FORMATS[0];
    }

    /**
     * Converts an image to a colour format.
     *
     * @param image the image
     * @param colorFormat the colour format; null, "default" or an unknown name keep the image
     * @return the image in the colour format (the same image when it already is in it)
     */
    public static BufferedImage convertColor(BufferedImage image, String colorFormat)
    {
        int type = 0;
        for (int i = 0; i < COLOR_FORMATS.length; i++)
        {
            if (COLOR_FORMATS[i].equalsIgnoreCase(colorFormat))
            {
                type = IMAGE_TYPES[i];
            }
        }
        if (image == null || type == 0 || image.getType() == type)
        {
            return image;
        }
        return copy(image, image.getWidth(), image.getHeight(), type, false);
    }

    /**
     * @param image the image
     * @return the image in black and white (1 bit per pixel)
     */
    public static BufferedImage convertTo1BitColor(BufferedImage image)
    {
        return copy(image, image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY, false);
    }

    /**
     * Scales an image so that its larger side is the given size, keeping its proportions.
     *
     * @param size the size of the larger side in pixels
     * @param image the image
     * @return the scaled image (the same image when it already has that size)
     */
    public static BufferedImage makeThumbnail(int size, BufferedImage image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        if (size <= 0 || Math.max(w, h) == size)
        {
            return image;
        }
        double scale = (double) size / Math.max(w, h);
        return copy(image, Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)), type(image), true);
    }

    /**
     * Scales an image for a thumbnail with one of Image's scaling hints.
     *
     * @param size the width (byWidth) or the size of the larger side in pixels
     * @param image the image
     * @param hints Image.SCALE_AREA_AVERAGING, Image.SCALE_REPLICATE...
     * @param byWidth true when size is the width, false when it is the larger side
     * @return the scaled image
     */
    public static Image makeThumbnail(int size, BufferedImage image, int hints, boolean byWidth)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        double scale = (double) size / (byWidth ? w : Math.max(w, h));
        Image scaled = image.getScaledInstance(Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)), hints);
        return (Image) makeCopyOfImage(scaled);
    }

    /**
     * Scales an image to a width, keeping its proportions.
     *
     * @param width the width in pixels
     * @param image the image
     * @return the scaled image
     */
    public static BufferedImage scaleWidth(int width, BufferedImage image)
    {
        int h = Math.max(1, (int) Math.round((double) image.getHeight() * width / image.getWidth()));
        return copy(image, width, h, type(image), true);
    }

    /**
     * Makes a BufferedImage copy of any image, waiting until the image is loaded.
     *
     * @param image the image
     * @return the copy (a BufferedImage)
     */
    public static Object makeCopyOfImage(Image image)
    {
        if (!(image instanceof BufferedImage))
        {
            image = new ImageIcon(image).getImage();
        }
        int w = image.getWidth(observer);
        int h = image.getHeight(observer);
        if (w <= 0 || h <= 0)
        {
            throw new IllegalArgumentException("The image could not be loaded.");
        }
        BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, observer);
        g.dispose();
        return copy;
    }

    /**
     * Draws a line of text onto an image.
     *
     * @param image the image
     * @param text the text
     * @param x the left of the text
     * @param y the base line of the text
     * @param color the colour of the text
     * @param fontSize the size of the font in points
     * @return the image
     */
    public static BufferedImage drawText(BufferedImage image, String text, int x, int y, Color color, int fontSize)
    {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color);
        g.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        g.drawString(text, x, y);
        g.dispose();
        return image;
    }

    /**
     * @param bytes the bytes of a TIFF file
     * @return the number of its pages
     * @throws IOException if the bytes are not a readable TIFF
     */
    public static int getTIFFNumPages(byte[] bytes) throws IOException
    {
        return readTIFF(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)), -1, null);
    }

    /**
     * @param fileName a TIFF file
     * @return the number of its pages
     * @throws IOException if the file is not a readable TIFF
     */
    public static int getTIFFNumPages(String fileName) throws IOException
    {
        return readTIFF(ImageIO.createImageInputStream(new File(fileName)), -1, null);
    }

    /**
     * @param bytes the bytes of a TIFF file
     * @param page the page, 0 for the first
     * @return the page as an image
     * @throws IOException if the bytes are not a readable TIFF or have no such page
     */
    public static BufferedImage getTIFFPageAsBufferedImage(byte[] bytes, int page) throws IOException
    {
        BufferedImage[] result = new BufferedImage[1];
        readTIFF(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)), page, result);
        return result[0];
    }

    /**
     * @param fileName a TIFF file
     * @param page the page, 0 for the first
     * @return the page as an image
     * @throws IOException if the file is not a readable TIFF or has no such page
     */
    public static BufferedImage getTIFFPageAsBufferedImage(String fileName, int page) throws IOException
    {
        BufferedImage[] result = new BufferedImage[1];
        readTIFF(ImageIO.createImageInputStream(new File(fileName)), page, result);
        return result[0];
    }

    /**
     * Reads a page of a TIFF (page >= 0, into result[0]) or counts its pages (page < 0).
     */
    private static int readTIFF(ImageInputStream iis, int page, BufferedImage[] result) throws IOException
    {
        if (iis == null)
        {
            throw new IOException("The TIFF could not be opened.");
        }
        try
        {
            Iterator readers = ImageIO.getImageReadersByFormatName("tiff");
            if (!readers.hasNext())
            {
                throw new IOException("No TIFF reader is available.");
            }
            ImageReader reader = (ImageReader) readers.next();
            try
            {
                reader.setInput(iis, false);
                if (page < 0)
                {
                    return reader.getNumImages(true);
                }
                result[0] = reader.read(page);
                return 1;
            }
            finally
            {
                reader.dispose();
            }
        }
        finally
        {
            iis.close();
        }
    }

    private static int type(BufferedImage image)
    {
        int type = image.getType();
        return type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type;
    }

    /**
     * Draws an image into a new image of the given size and type (white behind images without
     * alpha).
     */
    private static BufferedImage copy(BufferedImage image, int w, int h, int type, boolean smooth)
    {
        BufferedImage copy = new BufferedImage(w, h, type);
        Graphics2D g = copy.createGraphics();
        if (!copy.getColorModel().hasAlpha())
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        if (smooth)
        {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return copy;
    }
}
