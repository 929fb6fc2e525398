/*
 * Encodes an AWT Image as TIFF, JPEG, PNG or BMP bytes using this package's codec encoders. The
 * two-argument encode passes a fixed resolution to the four-argument one. That method checks the
 * type against both supported lists and picks an encoder that writes into a buffered byte-array
 * stream. Any image that is not a BufferedImage is loaded and redrawn as a 1-bit BufferedImage. It
 * is then encoded, and the collected bytes are returned.
 */
package com.brivolor.imaging.codecs;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;

/**
 * This implementation is used for the default encoding implementation. 
 * It uses the codec classes of this package, so no JAI functions are used.
 */

public class EncoderInterfaceImpl implements EncoderInterface {

    public byte[] encode(Image image, String mimetype) throws IOException {
        // 96 is the default resolution in both directions; only the TIFF branch uses it.
        return encode(image, mimetype, 96, 96);
    }
    
    public byte[] encode(Image image, String mimetype, int xres, int yres) throws IOException {
        // A null type is rejected up front with an IOException rather than reaching the
        // case-insensitive comparisons below.
        if (mimetype == null) {
            throw new IOException("Invalid mimetype.");
        }
        
        ImageEncoder ie = null;
        byte[] byteArray = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
              
        // The check is case-insensitive over the bare extensions plus the "image/" names. So "TIF"
        // and "image/PNG" pass, while "image/gif" fails because neither list holds it.
        Vector types = getSupportedExtensions();
        types.addAll(getSupportedFormats());
        boolean supported = false;
        for (int i=0; i<types.size(); i++) {
            String type = (String)types.get(i);
            if (type != null && type.equalsIgnoreCase(mimetype)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            throw new IOException("Unsupported mimetype: '" + mimetype + "'");
        }
         
        if (mimetype.equalsIgnoreCase("image/tiff")      || mimetype.equalsIgnoreCase("image/tif") || 
            mimetype.equalsIgnoreCase("tiff")            || mimetype.equalsIgnoreCase("tif"))
        {
            // Create encode parameters.
            TIFFEncodeParam tep = new TIFFEncodeParam();
            // Compression type depends on bit depth of image.
            int bitDepth = 1;
            // Non-BufferedImage input keeps bitDepth 1, matching the 1-bit conversion it later
            // gets. A TYPE_INT_RGB image reports a pixel size of 24 and gets deflate; a
            // TYPE_BYTE_BINARY image reports 1 and gets CCITT Group 4, which suits only bilevel
            // data.
            if (image instanceof BufferedImage) {
                BufferedImage bi = (BufferedImage)image;
                ColorModel cm = bi.getColorModel();
                bitDepth = cm.getPixelSize();
            }
            if (bitDepth > 1) {
                tep.setCompression(BaselineTIFFTagSet.COMPRESSION_DEFLATE);
            } else {
                tep.setCompression(BaselineTIFFTagSet.COMPRESSION_CCITT_T_6);
            }
            tep.setWriteTiled(false);
            ie = (ImageEncoder)new TIFFImageEncoder(bos, tep);
            TIFFImageEncoder ti = (TIFFImageEncoder)ie;
            // Resolution is set only on the TIFF encoder; the other formats ignore xres and yres.
            ti.setXResolution(xres);
            ti.setYResolution(yres);
            
        } else if (mimetype.equalsIgnoreCase("image/jpeg")      || mimetype.equalsIgnoreCase("image/jpg") ||
                   mimetype.equalsIgnoreCase("jpeg")            || mimetype.equalsIgnoreCase("jpg")) 
        {
            ie = (ImageEncoder)new JPEGImageEncoder(bos, new JPEGEncodeParam());
            
        } else if (mimetype.equalsIgnoreCase("image/png")       || mimetype.equalsIgnoreCase("png"))
        {
            ie = (ImageEncoder)new PNGImageEncoder(bos, null);
            
        } else if (mimetype.equalsIgnoreCase("image/bmp")       || mimetype.equalsIgnoreCase("bmp"))
        {
            ie = (ImageEncoder)new BMPImageEncoder(bos, new BMPEncodeParam());
            
        }
       
        // Every type that passed the support check matches exactly one branch above, so ie is set
        // by this point.
        BufferedImage bi = null;
        if (image instanceof BufferedImage) {
            bi = (BufferedImage)image;
        } else {
            Panel com1 = new Panel();
            // Width and height are -1 while the image is still loading, so the image is loaded
            // fully first; any colour or grey detail is reduced to 1 bit.
            MediaTracker mt = new MediaTracker(com1);
            mt.addImage(image, 0);
            try {
                // waitForID blocks until loading ends, whether it succeeds or fails, which is why
                // the error flag is checked next.
                mt.waitForID(0);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while loading the image.");
            }
            if (mt.isErrorID(0)) {
                throw new IOException("The image could not be loaded.");
            }
            bi = new BufferedImage(image.getWidth(com1), image.getHeight(com1), BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g2 = (Graphics2D) bi.getGraphics();
            // An identity transform draws the image at the origin without scaling, filling the
            // buffer sized from the loaded image.
            g2.drawImage(image, new AffineTransform(), com1);
            g2.dispose();
        }
        
        // If not enough heap memory is available to the JVM, an IOException 
        // is thrown instead of the OutOfMemoryError.
        try {
            ie.encode(bi);
        } catch (OutOfMemoryError ex) {
            throw new IOException("Not enough heap memory is available to export this image in " + 
                    mimetype + " format.");
        } finally {
            // The flush pushes the buffered stream's pending bytes into baos before they are
            // copied. This runs in finally, but when encoding fails the exception propagates and
            // the copied bytes are never returned.
            bos.flush();
            byteArray = baos.toByteArray();
            bos.close();
            baos.close();
        }

        return byteArray;
    }
    
    /**
     * These four "image/" names, together with the bare names from getSupportedExtensions, are the
     * only types encode accepts.
     */
    public Vector getSupportedFormats() {
        Vector v = new Vector();
        v.add("image/tiff");
        v.add("image/jpeg");
        v.add("image/png");
        v.add("image/bmp");
        return v;
    }
    
    public Vector getSupportedExtensions() {
        Vector v = new Vector();
        v.add("tif");
        v.add("jpg");
        v.add("tiff");
        v.add("jpeg");
        v.add("png");
        v.add("bmp");
        return v;
    }

}
