/*
 * Static helpers that make accelerated VolatileImage copies, revalidate them, report free
 * accelerated memory, and switch screen devices into or out of full-screen mode or a new display
 * mode. The image methods act only when gc is non-null and otherwise return null or 0. The device
 * methods loop over gs, swallow failures and return counts of the devices they acted on instead of
 * throwing.
 */
package com.brivolor.imaging;

import java.awt.AWTException;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Transparency;
import java.awt.image.VolatileImage;

public abstract class VolatileImageUtility extends ImageUtility
{

    /**
     * Returns null when gc is null; ImageCapabilities(true) asks for an accelerated image.
     */
    public static Image createVolatileImage(int width, int height) throws Throwable
    {
        Image img = null;
        if (gc != null)
        {
            img = gc.createCompatibleVolatileImage(width, height,
                    new ImageCapabilities(true));
        }

        return img;
    }

    public static Image createVolatileImage(int width, int height, 
        int transparency) throws Throwable
    {
        //Creating a volatile image with a given transparency is not supported.
        if (gc != null)
        {
        }

        return null;
    }

    /*
     * Validate a volatile image against the current graphics
     * configuration and return the validation result, or 0 if
     * it is not a volatile image.
     */
    public static int validateImage(Image img)
    {
        int result = 0;

        // A non-volatile image or a null gc yields 0, which is the value of
        // VolatileImage.IMAGE_OK.
        if (img instanceof VolatileImage && gc != null)
        {
            result = ((VolatileImage) img).validate(gc);
        }

        return result;
    }

    public static int getFreeVideoMemory()
    {
        int freeMem = 0;
        if (gs != null)
        {
            // Only the first entry of gs is consulted; a null gs gives 0.
            freeMem = gs[0].getAvailableAcceleratedMemory();
        }

        return freeMem;
    }

    public static void setAccelerationPriority(Image img, float value)
    {
        //Intentionally does nothing.
    }

    /**
     * Create an efficient image from any given image
     * @param img - Image to convert to efficient image
     * @return Image correlating to the image the user passed to this method
     * @throws java.awt.AWTException
     */
    public static Image createVolatileImage(Image img) throws AWTException
    {
        Image img2 = null;
        if (gc != null)
        {
            int tran = Transparency.OPAQUE;
            if (img instanceof Transparency)
            {
                Transparency tranImage = (Transparency) img;
                tran = tranImage.getTransparency();
            }

            // The copy takes the source's width and height as reported for observer, and receives
            // the source drawn at its origin; its Graphics is disposed right after drawing.
            img2 = gc.createCompatibleVolatileImage(img.getWidth(observer),
                    img.getHeight(observer),
                    new ImageCapabilities(true));

            Graphics2D vg2 = (Graphics2D) img2.getGraphics();
            vg2.drawImage(img, 0, 0, observer);
            vg2.dispose();
        }

        return img2;
    }

    public static int removeFullScreen()
    {
        int fullScreenCount = 0;

        try
        {
            GraphicsDevice gd = null;
            for (int i = 0; i < gs.length; i++)
            {
                gd = gs[i];

                // Every device is reset and counted whether or not it was full-screen. The first
                // failure ends the loop and the count so far is returned, which is 0 when gs is
                // null.
                gd.setFullScreenWindow(null);
                fullScreenCount++;
            }
        }
        catch (Throwable t){}

        return fullScreenCount;
    }

    public static int setFullScreen(Frame mainFrame)
    {
        int fullScreenCount = 0;

        try
        {
            GraphicsDevice gd = null;

            for (int i = 0; i < gs.length; i++)
            {
                gd = gs[i];

                try
                {
                    // Only devices reporting full-screen support receive mainFrame and are
                    // counted; a failure on one device resets that device and the loop continues.
                    if (gd.isFullScreenSupported())
                    {
                        gd.setFullScreenWindow(mainFrame);
                        fullScreenCount++;

                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    gd.setFullScreenWindow(null);
                }
            }
        }
        catch (Throwable t){}

        return fullScreenCount;
    }

    public static void setDisplayMode(int width, int height, int bitDepth,
            int hertz) throws UnsupportedOperationException
    {
        try
        {
            GraphicsDevice gd = null;

            for (int i = 0; i < gs.length; i++)
            {
                gd = gs[i];

                try
                {
                    if (gd.isFullScreenSupported())
                    {
                        DisplayMode newDisplayMode =
                                new DisplayMode(width, height, bitDepth, hertz);

                        // The new mode is applied only on full-screen-capable devices that allow
                        // display changes. The UnsupportedOperationException thrown otherwise is
                        // caught by the inner catch and printed, so the loop moves on and callers
                        // receive no exception.
                        if (gd.isDisplayChangeSupported())
                        {
                            gd.setDisplayMode(newDisplayMode);
                        }
                        else
                        {
                            throw new UnsupportedOperationException("Cannot change display mode.");
                        }
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }

        }
        catch (Throwable t)
        {
        }
    }
}
