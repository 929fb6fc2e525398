package com.brivolor.io.memory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads and changes the system clipboard: what it holds (image, text, HTML, files), its contents,
 * clearing it, and putting an image back in the "compatible" form, which marks an image this
 * program has already handled.
 */
public class ClipboardUtility
{
    /** The flavor that marks an image put back by this program. */
    private static final DataFlavor COMPATIBLE_IMAGE = new DataFlavor("image/x-brivolor-compatible; class=java.awt.Image", "Compatible Image");

    private static Clipboard clipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private static boolean has(DataFlavor flavor)
    {
        try
        {
            return clipboard().isDataFlavorAvailable(flavor);
        }
        catch (IllegalStateException ise)
        {
            return false;   //the clipboard is busy; nothing to read now
        }
    }

    /** @return true if the clipboard holds an image */
    public static boolean containsImage()
    {
        return has(DataFlavor.imageFlavor);
    }

    /** @return true if the clipboard holds text */
    public static boolean containsText()
    {
        return has(DataFlavor.stringFlavor);
    }

    /** @return true if the clipboard holds HTML */
    public static boolean containsHTML()
    {
        return has(DataFlavor.allHtmlFlavor);
    }

    /** @return true if the clipboard holds a list of files */
    public static boolean containsFileList()
    {
        return has(DataFlavor.javaFileListFlavor);
    }

    /** @return the text on the clipboard */
    public static String getText() throws IOException, UnsupportedFlavorException
    {
        return (String) clipboard().getData(DataFlavor.stringFlavor);
    }

    /** @return the HTML on the clipboard */
    public static String getHtml() throws IOException, UnsupportedFlavorException
    {
        return (String) clipboard().getData(DataFlavor.allHtmlFlavor);
    }

    /** @return the files on the clipboard */
    public static File[] getFileList() throws IOException, UnsupportedFlavorException
    {
        List files = (List) clipboard().getData(DataFlavor.javaFileListFlavor);
        return (File[]) files.toArray(new File[files.size()]);
    }

    /**
     * @return the image on the clipboard as a BufferedImage, or null if it holds none
     */
    public static Object getRawClipboardData() throws IOException, UnsupportedFlavorException
    {
        if (!containsImage())
        {
            return null;
        }
        Image img = (Image) clipboard().getData(DataFlavor.imageFlavor);
        if (img instanceof BufferedImage)
        {
            return img;
        }
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    /** @return true if the image on the clipboard was put back by replaceCompatibleImageClipboardData */
    public static boolean isCompatibleImageClipboardData()
    {
        return has(COMPATIBLE_IMAGE);
    }

    /**
     * Puts an image on the clipboard in the compatible form (as an image, and marked as handled).
     *
     * @param image the image
     * @param owner told when another program takes the clipboard
     */
    public static void replaceCompatibleImageClipboardData(final Image image, ClipboardOwner owner)
    {
        clipboard().setContents(new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { DataFlavor.imageFlavor, COMPATIBLE_IMAGE };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return DataFlavor.imageFlavor.equals(flavor) || COMPATIBLE_IMAGE.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
                if (!isDataFlavorSupported(flavor))
                {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        }, owner);
    }

    /** Empties the clipboard: it then offers nothing. */
    public static void clearClipboard()
    {
        clipboard().setContents(new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[0];
            }

            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return false;
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
                throw new UnsupportedFlavorException(flavor);
            }
        }, null);
    }
}
