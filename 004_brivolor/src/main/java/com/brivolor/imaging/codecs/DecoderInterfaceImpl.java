package com.brivolor.imaging.codecs;

import com.brivolor.io.ArrayUtility;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This implementation is used for the default decoding implementation. 
 * It uses the codec classes of this package, so no JAI functions are used.
 */

public class DecoderInterfaceImpl implements DecoderInterface {
 
    public DecoderInterfaceImpl() {}
    
    /**
     * Image format is calculated under the hood via the mimetype, Use with 
     * mimetypes: image/tif, image/tiff, image/jpg, image/jpeg, 
     * image/png, image/bmp, image/gif, image/fpx.
     * If the mimetype is null or empty, the format is detected from the 
     * leading bytes of the buffer.
     * 
     * @param buf The bytes of the encoded image.
     * @param mimetype The type of decode the file requires, determined by a 
     * specified mime type. 
     * @throws IOException in the event the mime type is invalid.
     * @return Image
     */
    public Image decode(byte[] buf, String mimetype) throws IOException {
        SeekableStream ss = null; 
        ImageDecoder id   = null;
        RenderedImage result = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        BufferedInputStream  bis = new BufferedInputStream(bais);
        
        // Detection reads bytes up to index 9, so with no mimetype a buffer shorter than that
        // raises ArrayIndexOutOfBoundsException instead of IOException.
        if (mimetype == null || mimetype.equals("")) {
            // Tests run in this order and the first match wins; the JPEG test reads offsets 6 to 9
            // rather than the first bytes.
            if (buf[0] == -119 && buf[1] == 80 && buf[2] == 78 && buf[3] == 71) {
                mimetype = "image/png";
            } else if ((buf[0] == 73 && buf[1] == 73) || (buf[0] == 77 && buf[1] == 77)) {
                mimetype = "image/tiff";
            } else if ( buf[6] == 74 && buf[7] == 70 && buf[8] == 73 && buf[9] == 70) {
                mimetype = "image/jpeg";
            } else if ( buf[0] == 66 && buf[1] == 77) {
                mimetype = "image/bmp";
            } else if ( buf[0] == 71 && buf[1] == 73 && buf[2] == 70) {
                mimetype = "image/gif";
            } else if ( buf[0] == -48 && buf[1] == -49 && buf[2] == 17 && buf[3] == -32) {
                mimetype = "image/fpx";
            } else {
                throw new IOException("Unrecognizable image format.");
            }            
        }
        
        if (mimetype == null || mimetype.equals("")) {
            throw new IOException("Invalid mimetype.");
        }
        
        if (mimetype.equalsIgnoreCase("image/tiff") || mimetype.equalsIgnoreCase("image/tif") 
            || mimetype.equalsIgnoreCase("tiff") || mimetype.equalsIgnoreCase("tif"))
        {
            ss = SeekableStream.wrapInputStream(bis, true);
            id = new TIFFImageDecoder(ss, new TIFFDecodeParam());
            
        } else if (mimetype.equalsIgnoreCase("image/jpeg") || 
                   mimetype.equalsIgnoreCase("image/jpg") ||
                   mimetype.equalsIgnoreCase("jpeg") ||
                   mimetype.equalsIgnoreCase("jpg")) 
        {
            ss = SeekableStream.wrapInputStream(bis, true);
            id = new JPEGImageDecoder(ss, new JPEGDecodeParam());
            
        } else if (mimetype.equalsIgnoreCase("image/gif") ||
                   mimetype.equalsIgnoreCase("gif")) 
        {
            ss = SeekableStream.wrapInputStream(bis, true);
            id = new GIFImageDecoder(ss, null);
            
        } else if (mimetype.equalsIgnoreCase("image/png") ||
                   mimetype.equalsIgnoreCase("png"))
        {
            ss = SeekableStream.wrapInputStream(bis, true);
            id = new PNGImageDecoder(ss, null);
            
        } else if (mimetype.equalsIgnoreCase("image/bmp") ||
                   mimetype.equalsIgnoreCase("bmp"))
        {
            // BMP is the one decoder given the buffered stream directly rather than a
            // SeekableStream.
            id = new BMPImageDecoder(bis, null);
           
        } else if (mimetype.equalsIgnoreCase("image/fpx") ||
                   mimetype.equalsIgnoreCase("fpx")) 
        {
            ss = SeekableStream.wrapInputStream(bis, true);
            id = new FPXImageDecoder(ss, new FPXDecodeParam());
            
        } else {
            throw new IOException("Unsupported mimetype: '" + mimetype + "'");
        }
        
        // Only page 0 is decoded, so a multi-page TIFF yields just its first page.
        result = (RenderedImage) id.decodeAsRenderedImage(0);
        RenderedImage ri = result;
        BufferedImage bufim = null;
        try {
            if (ri instanceof TIFFImage) {
                TIFFImage ti = (TIFFImage)ri;
                // The cast assumes getData returns a WritableRaster; where the image refuses the
                // operation, the catch below takes over.
                bufim = new BufferedImage(ri.getColorModel(), (WritableRaster)ri.getData(), true, new Hashtable());
            } else {
                bufim = new BufferedImage(ri.getColorModel(), (WritableRaster)ri.getData(), true, new Hashtable());
            }
        } catch (UnsupportedOperationException ex) {
            // Fall back to the AWT toolkit and wait until the image is loaded.
            MediaTracker tracker = new MediaTracker(new Panel());
            // The fallback decodes the original bytes with the AWT toolkit and ignores the codec
            // result.
            Image tmpImage = Toolkit.getDefaultToolkit().createImage(buf);
            tracker.addImage(tmpImage, 0);
            // statusID with true starts loading; the loop polls every millisecond until loading
            // completes or any error is flagged.
            while (tracker.statusID(0, true) != MediaTracker.COMPLETE && 
                   !tracker.isErrorAny()) 
            {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex2) {
                    // An interrupt keeps the thread's interrupt status and ends the decode.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Image decoding was interrupted.");
                }
            }
            if (tracker.isErrorAny()) {
                throw new IOException("An error occurred attempting to decode the image.");
            }
            // The finally block still closes both streams before this image is returned.
            return tmpImage;
        } finally {
            bis.close(); 
            bais.close();
        }
        return bufim;
    }
    
    public Image decode(InputStream inputStream, String mimetype) 
      throws IOException 
    {
        // The whole stream is read into memory first, because detection and the toolkit fallback
        // both need the raw bytes.
        return decode( ArrayUtility.inputStreamToByteArray(inputStream), 
                       mimetype);
    }
    
    public Vector getSupportedFormats() {
        Vector v = new Vector();
        v.add("image/tiff");
        v.add("image/jpeg");
        v.add("image/png");
        v.add("image/bmp");
        v.add("image/gif");
        v.add("image/fpx");
        return v;
    }

}
