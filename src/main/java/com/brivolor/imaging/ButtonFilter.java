package com.brivolor.imaging;

import java.awt.image.RGBImageFilter;

/**
 * ButtonFilter draws a button's raised (or pressed) look onto an image: each pixel of the border
 * is made lighter or darker by a number of percent. A subclass gives the button's shape through
 * inside and buttonRanges; getRanges keeps the ranges of the last row asked for.
 */
public abstract class ButtonFilter extends RGBImageFilter
{
    /** true when the button is pressed (light and shade swap sides) */
    boolean pressed;
    /** how many percent the border is made lighter or darker */
    int percent;
    /** the width of the border in pixels */
    int border;
    /** the width of the image */
    int width;
    /** the height of the image */
    int height;

    private final int[] ranges = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, -1, -1 };

    /**
     * @param press true when the button is pressed
     * @param percent how many percent the border is made lighter or darker
     * @param border the width of the border in pixels
     * @param width the width of the image
     * @param height the height of the image
     */
    public ButtonFilter(boolean press, int percent, int border, int width, int height)
    {
        this.pressed = press;
        this.percent = percent;
        this.border = border;
        this.width = width;
        this.height = height;
        canFilterIndexColorModel = false;
    }

    /**
     * @return true when the point lies inside the button's shape
     */
    public abstract boolean inside(int x, int y);

    /**
     * Fills ranges[0..7] with the column boundaries of the segments of row y, and ranges[8] and
     * ranges[9] with the row.
     */
    public abstract void buttonRanges(int y, int[] ranges);

    /**
     * @param y the row
     * @return the column boundaries of the segments of the row (see buttonRanges)
     */
    public int[] getRanges(int y)
    {
        if (ranges[8] != y || ranges[9] != y)
        {
            buttonRanges(y, ranges);
        }
        return ranges;
    }

    /**
     * Makes a pixel lighter or darker, keeping its alpha.
     *
     * @param rgb the pixel
     * @param neg true to make it darker, false to make it lighter
     * @param px by how many percent
     * @return the new pixel
     */
    public int filterRGB(int rgb, boolean neg, int px)
    {
        int result = rgb & 0xff000000;
        for (int shift = 16; shift >= 0; shift -= 8)
        {
            int c = (rgb >> shift) & 0xff;
            c = neg ? c - c * px / 100 : c + (255 - c) * px / 100;
            result |= Math.max(0, Math.min(255, c)) << shift;
        }
        return result;
    }
}
