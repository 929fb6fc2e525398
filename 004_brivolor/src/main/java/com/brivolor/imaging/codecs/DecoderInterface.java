package com.brivolor.imaging.codecs;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This interface is used to aid the program with decoding varying image 
 * formats. If specific functionality needs to be added, simply clone the current 
 * implementation and make it correspond to this interface, then if a version is 
 * application specific, change the code wherever the interface is instantiated. 
 * If there's a singleton controller class, it can be made to facilitate persistent 
 * concrete classes.
 */

public interface DecoderInterface {
    /**
     * Gets the image format based upon the MIME type. We would 
     * need to know the mimetype because an InputStream doesn't 
     * offer persistent file information for determination.
     * 
     * Could be implemented like: 
     * 
     * if (mimetype.equals("image/tiff")) 
     *    format = 0;
     *    image = ImageIO.read(inputStream);
     * else if (...) {
     *    image = ImageIO.read(inputStream);
     * }
     * 
     * @param mimetype The type of decode the file requires, determined by a 
     * specified mime type.
     * @param inputStream The input stream with the actual bytes of the file.
     * @throws IOException in the event the mime type is invalid.
     * @return Image in Java AWT format.
     */
    public Image decode(InputStream inputStream, String mimetype) 
      throws IOException;
    
    /**
     * Creates an image from the bytes using the mime type.
     * @param imagedata The bytes in which to construct the image.
     * @param mimetype The mimetype, in case of a specific encoding. If null 
     * or empty, the implementation may autodetect common formats.
     * @throws IOException
     * @return Image in Java AWT format.
     */
    public Image decode(byte[] imagedata, String mimetype) throws IOException;
    
    /**
     * This method does not return strings of possible aliases, just a string 
     * of the supported formats, prefixed with "image/".
     * Example, for TIFF:
     * [0] "image/tiff"
     * @return Vector
     */
    public Vector getSupportedFormats();
      
}
