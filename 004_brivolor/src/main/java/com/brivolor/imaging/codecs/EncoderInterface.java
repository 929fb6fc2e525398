package com.brivolor.imaging.codecs;

import java.awt.Image;
import java.io.IOException;
import java.util.Vector;

/**
 * This interface is used to aid the program with encoding varying image 
 * formats. If specific functionality needs to be added, simply clone the current 
 * implementation and make it correspond to this interface, then if a version is 
 * application specific, change the code wherever the interface is instantiated. 
 * If there's a singleton controller class, it can be made to facilitate persistent 
 * concrete classes.
 */

public interface EncoderInterface {
    
    /**
     * Encodes the image in the format given by the MIME type.
     * 
     * Could be implemented like: 
     * 
     * if (mimetype.equals("image/tiff")) 
     *    image = ImageIO.write(image, 'tiff', outputstream);
     * else if (...) {
     *    image = ImageIO.write(image, 'jpg', outputstream);
     * }
     * 
     * @param image The image that will be used for encoding in Java AWT format.
     * @param mimetype The type of format the file requires, determined by a 
     * specified mime type.
     * @throws IOException in the event the mime type is invalid.
     * @return the byte array for the image. 
     */
    public byte[] encode(Image image, String mimetype)
      throws IOException;
    
    /**
     * This method does not return strings of possible aliases, just a string 
     * of the supported formats, prefixed with "image/".
     * Example, for TIFF:
     * [0] "image/tiff"
     * 
     * Could be implemented like:
     * 
     * Iterator iter = ImageIO.getImageReadersByFormatName("tiff");
     * while (iter.hasNext()) {
     *   ImageReader reader = (ImageReader)iter.next();
     *   // do something
     * }
     * @return Vector
     */
    public Vector getSupportedFormats();

}
