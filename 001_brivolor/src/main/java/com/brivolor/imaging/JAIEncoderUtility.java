/*
 * Encodes AWT BufferedImages and image files into JPEG, JPEG 2000, PNG, PNM, BMP, GIF, animated
 * GIF, single and multi-page TIFF, 1-bit CCITT T.4 TIFF and PDF, returning bytes or writing files.
 * Many public methods are thin overloads that fill in defaults: maxSize 0, no color conversion, no
 * password, a frame delay of 1000 and repeat on. These funnel into a few workers: the private
 * encode for in-memory output, encodeToFile, the multi-page TIFF writers, encodePDFToStream and
 * the animated GIF writers. Four static settings are shared by every caller and read at encode
 * time: binary and color TIFF compression names and JPEG and JPEG 2000 quality values. Decoding,
 * PDF rendering and color conversion are delegated to JAIDecoderUtility and ImageUtility, and PDF
 * output is built with the iText Document and PdfWriter.
 */
package com.brivolor.imaging;

import com.brivolor.exception.ImageException;
import com.brivolor.imaging.codecs.AnimatedGifEncoder;
import com.brivolor.imaging.codecs.GifEncoder;
import com.brivolor.imaging.codecs.ImageEncoder;
import com.brivolor.imaging.codecs.TIFFEncodeParam;
import com.brivolor.imaging.codecs.TIFFImageEncoder;
import com.brivolor.io.ArrayIterator;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.performance.TimerUtility;
import com.brivolor.storage.ImportEngine;
import com.brivolor.storage.ImportListener;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.stream.FileCacheImageOutputStream;
import javax.imageio.stream.FileImageOutputStream;

/**
 * If you are looking to save files in various CCITT binary image formats 
 * (G3 or G4) or JPEG2000 formats you have come to the right place.  
 * 
 * For JPEG2000 and CCITT compression, JAI Image I/O is required.
 */

public abstract class JAIEncoderUtility {


    /**
     * Use this to activate Tiff G4 compression for 1-bit TIFF files.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_G4_COMPRESSION = "CCITT T.6";
    
    /**
     * Use this to activate Tiff G3 compression for 1-bit TIFF files.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_G3_COMPRESSION = "CCITT T.4";
    
    /**
     * Use this to activate Tiff RLE compression for 1-bit TIFF files.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_RLE_COMPRESSION = "CCITT RLE";
    
    /**
     * Use this to activate Tiff Packbits compression.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_PACKBITS_COMPRESSION = "PackBits";
    
    /**
     * Use this to activate Tiff LZW compression.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_LZW_COMPRESSION = "LZW";
    
    /**
     * Use this to activate Tiff JPEG compression.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_JPEG_COMPRESSION = "JPEG";
    
    /**
     * Use this to activate Tiff Deflate compression.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_DEFLATE_COMPRESSION = "Deflate";
    
    /**
     * Use this to activate Tiff Zlib compression.
     */
    @SuppressWarnings("javadoc")
    public static String TIFF_ZLIB_COMPRESSION = "ZLib";

    
    
    
    /**
     * Compression name handed to the jaiimageio TIFF writer for images whose color model has a
     * pixel size not above 1; an empty string makes the encoders call setCompressionType(null).
     * Only setBinaryTiffCompression changes it, and when it holds TIFF_G3_COMPRESSION the
     * multi-page file writer with tiffF set diverts the whole job to encodeToTiffFFile.
     */
    private static String binaryTiffCompression = TIFF_G4_COMPRESSION;
    /**
     * Compression name used for TIFF pages whose pixel size is above 1, such as 8-bit gray or
     * 24-bit RGB; an empty string clears the compression type on the write parameter instead.
     */
    private static String colorTiffCompression= TIFF_LZW_COMPRESSION;
    /**
     * Encoding rate given to J2KImageWriteParam.setEncodingRate in both JPEG 2000 paths, in encode
     * and in encodeToFile; its setter keeps it inside (0, 1].
     */
    private static float jpeg2000Compression = 0.5f;
    /**
     * Quality given to JPEGImageWriteParam.setCompressionQuality in encode. The PDF writers reach
     * it as well, because their color pages are embedded as JPEG bytes produced by encode.
     */
    private static float jpegCompression = 0.75f;
    
    
    
    /**
     * Set the compression type used when encoding 1-bit per pixel TIFF files.  Acceptable
     * values are TIFF_RLE_COMPRESSION, TIFF_G4_COMPRESSION, TIFF_G3_COMPRESSION, 
     * TIFF_PACKBITS_COMPRESSION and an empty string (no compression.)  Null or any
     * other value selects TIFF_G4_COMPRESSION.
     * 
     * The default value is TIFF_G4_COMPRESSION.
     *
     */
    public static void setBinaryTiffCompression (String value) {
        
        // Accepted names are compared without regard to case and stored as the matching constant. An
        // empty string is kept and means "no compression" in encode(BufferedImage, ...).
        if (value == null) {
            // Null is replaced rather than stored, because the encode paths call length() on the
            // field and a stored null would throw there.
            value = TIFF_G4_COMPRESSION;
        } else if (value.length() == 0 ||
                   value.equalsIgnoreCase(TIFF_G4_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_G3_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_RLE_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_PACKBITS_COMPRESSION)) {
            // Maps an accepted name onto its constant's spelling; for example "packbits" is stored
            // as "PackBits" and "ccitt t.4" as "CCITT T.4".
            for (String s : new String[] {TIFF_G4_COMPRESSION, TIFF_G3_COMPRESSION, TIFF_RLE_COMPRESSION, TIFF_PACKBITS_COMPRESSION})
                if (value.equalsIgnoreCase(s)) value = s;
        } else {
            // Any other name, such as "LZW" or "JPEG", is not accepted for 1-bit pages and
            // silently becomes G4 instead of raising an error.
            value = TIFF_G4_COMPRESSION;
        }
        
        binaryTiffCompression = value;
    
    }
    
    
    
    /**
     * Retrieve the current compression type used when encoding 1-bit TIFF files.
     *
     */
    public static String getBinaryTiffCompression () {
    
        return binaryTiffCompression;
    
    }
    
    
    
    /**
     * Set the compression type used when encoding 24-bit per pixel TIFF files.  Acceptable
     * values are TIFF_LZW_COMPRESSION, TIFF_JPEG_COMPRESSION, TIFF_DEFLATE_COMPRESSION, 
     * TIFF_PACKBITS_COMPRESSION, TIFF_ZLIB_COMPRESSION and an empty string to turn off
     * compression.  Null or any other value selects TIFF_LZW_COMPRESSION.
     * 
     * The default setting is TIFF_LZW_COMPRESSION.
     *
     */
    public static void setColorTiffCompression (String value) {
        
        // Same normalization as setBinaryTiffCompression, but over the five color names, with null
        // falling back to LZW.
        if (value == null) {
            value = TIFF_LZW_COMPRESSION;
        } else if (value.length() == 0 ||
                   value.equalsIgnoreCase(TIFF_LZW_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_JPEG_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_DEFLATE_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_PACKBITS_COMPRESSION) ||
                   value.equalsIgnoreCase(TIFF_ZLIB_COMPRESSION)) {
            // For example "deflate" is stored as "Deflate" and "zlib" as "ZLib"; an empty string
            // matches no name, is kept, and later means no compression type.
            for (String s : new String[] {TIFF_LZW_COMPRESSION, TIFF_JPEG_COMPRESSION, TIFF_DEFLATE_COMPRESSION, TIFF_PACKBITS_COMPRESSION, TIFF_ZLIB_COMPRESSION})
                if (value.equalsIgnoreCase(s)) value = s;
        } else {
            // Names valid only for 1-bit pages, such as "CCITT T.6", are not accepted here and
            // fall back to LZW.
            value = TIFF_LZW_COMPRESSION;
        }
        
        colorTiffCompression = value;
    
    }
    
    
    
    /**
     * Retrieve the current compression type used when encoding 24-bit per pixel TIFF files.
     *
     */
    public static String getColorTiffCompression () {
    
        return colorTiffCompression;
    
    }
    
    
    
    /**
     * Used when encoding files to JPEG2000 format.  A higher value produces
     * a larger and higher quality image.  The value must range between 0 
     * (exclusive) to 1 (inclusive).  Default value is 0.5f.
     * 
     * @param value A value between 0 (exclusive) and 1 (inclusive).
     */
    public static void setJPEG2000Compression (float value) {
    
        // Out-of-range values are replaced by the default rather than clamped: 0 or -1 become 0.5,
        // 1.5 also becomes 0.5, while 1.0 and 0.2 are kept.
        if (value <= 0 || value > 1) value = 0.5f;
        
        jpeg2000Compression = value;
    
    }
    
    
    
    /**
     * Retrieve the current compression setting.
     */
    public static float getJPEG2000Compression () {
    
        return jpeg2000Compression;
    
    }
    
    
    
    /**
     * Used when encoding files to JPEG format.  A higher value produces a
     * larger and higher quality image.  The value must range between 0 
     * (exclusive) to 1 (inclusive).  Default value is 0.75f.
     * 
     * @param value A value between 0 (exclusive) and 1 (inclusive).
     */
    public static void setJPEGCompression (float value) {
    
        // Same rule as the JPEG 2000 setter with a 0.75 default: 0 becomes 0.75, 1.2 becomes 0.75,
        // and 0.3 is kept as given.
        if (value <= 0 || value > 1) value = 0.75f;
        
        jpegCompression = value;
    
    }
    
    
    
    /**
     * Retrieve the current jpeg compression setting.
     */
    public static float getJPEGCompression() {
    
        return jpegCompression;
    
    }
    
    
    /**
     * Used to encode a buffered image as a TIFF image and return it as a byte
     * array.
     * 
     * @param image        A buffered image.
     * 
     * @return             A byte array containing a TIFF encoded copy of the image.
     * 
     * @exception ImageException  Exception encoding the file to a byte array.
     
     */
    public static final byte[]
    encode(BufferedImage image) throws ImageException {
        
        // Defaults to single-page TIFF, so the compression comes from the image's pixel size and
        // the two TIFF settings.
        return encode(image, ImageFormat.TIFF);
        
    }
    
    
    /**
     * 
     * 
     * @param imageBytes
     * @param fileFormat
     * 
     * @return byte array containing the encoded image.
     * 
     * @exception ImageException  Exception encoding the image into another file format.
     
     */
    public static final byte[] 
    encode(byte[] imageBytes, ImageFormat fileFormat) throws ImageException {

        BufferedImage image = null;
        // Decoding happens before the try, so a decode failure propagates with nothing to flush;
        // once an image exists it is flushed whatever the encode outcome.
        image = JAIDecoderUtility.decodeAsBuffered(imageBytes);
         
        try {
            
            return encode(image, fileFormat);
        
        } finally {
            
            if (image != null) image.flush();
            
        }
    }
    
    
    /**
     * 
     * 
     * @param image
     * @param imageFormat
     * 
     * @return byte array containing the encoded image.
     *          
     * @exception ImageException  Exception encoding the file to a byte array.
     
     */
    
    public static final byte[] 
    encode(BufferedImage image, String imageFormat) throws ImageException {

        ImageFormat mappedImageFormat = null;
        // The name is resolved by JAIDecoderUtility.getImageFormat; any result that matches none
        // of the formats tested in the private encode, null included, ends in its "The supplied
        // file format is invalid." exception.
        mappedImageFormat = JAIDecoderUtility.getImageFormat(imageFormat);
        
        return encode(image, mappedImageFormat);
        
    }
    
    
    /**
     * 
     * 
     * @param imageBytes         A byte array representing an image in any JAI readable
     *                           format.
     * @param imageFormat
     * 
     * @return byte array containing the encoded image.
     *          
     * @exception ImageException  Exception encoding the file to a byte array.
     
     */
    
    public static final byte[] 
    encode(byte[] imageBytes, String imageFormat) throws ImageException {

        ImageFormat mappedImageFormat = null;
        // Resolves the name first, then decodes and re-encodes through encode(byte[],
        // ImageFormat), which flushes the decoded image afterwards.
        mappedImageFormat = JAIDecoderUtility.getImageFormat(imageFormat);

        return encode(imageBytes, mappedImageFormat);
        
    }
    
    
    /**
     * Used to encode a buffered image as another file format and return it as
     * a byte array.
     * 
     * If the encoded result is empty the image will be converted to rgb byte pixel 
     * format and encoding will be retried.
     * 
     * 
     * @param image              A buffered image object.
     * @param fileFormat
     * 
     * @return 

     * @exception ImageException  Exception encoding the file to a byte array.
     
     */
    public static final byte[] 
    encode(BufferedImage image, ImageFormat fileFormat) throws ImageException {


        // Public entry point: the empty-result retry is enabled and no PDF password is used, so
        // PDF output here is unencrypted.
        return encode(image, fileFormat, true, null);

    }
    
    
    
    /**
     * Used to encode a buffered image as another file format and return it as
     * a byte array.
     * 
     * If the encoded result is empty the image will be converted to rgb byte pixel 
     * format and encoding will be retried.
     * 
     * 
     * 
     * @param image                      A buffered image object.
     * @param fileFormat
     * @param convertColorOnEmptyResults If true and the resulting encoded image is empty,
     *                                   a new image format copy will be generated to bypass
     *                                   the condition where the source image could not be 
     *                                   encoded.
     * @param password                   Pass a password here to encrypt PDF results.
     * 
     * @return 

     * @exception ImageException  Exception encoding the file to a byte array.
     
     */
    private static final byte[] 
    encode(BufferedImage image, 
           ImageFormat fileFormat, 
           boolean convertColorOnEmptyResults,
           String password) throws ImageException {


        // type names an ImageIO format for the shared write path at the bottom; JPEG, GIF, JPEG
        // 2000, TIFF and PDF return from their own branches. A format that leaves type null,
        // including a null fileFormat, reaches the final else and throws.
        String type = null;

        if (fileFormat == ImageFormat.JPEG) {
        
            // Takes the first JPEG writer ImageIO lists; Iterator.next() throws
            // NoSuchElementException if none is registered, and that exception is not wrapped.
            Iterator writers = ImageIO.getImageWritersByFormatName("JPEG");
            String name = "";
            ImageWriter writer = null;
            writer = (ImageWriter)writers.next();
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(stream);
            FileCacheImageOutputStream ios = null;
            try {
                // The cache stream holds encoded data in a temporary file, a null cache directory
                // meaning the default temp directory, and passes it on to bos; failure to create
                // the cache becomes an ImageException.
                ios = new FileCacheImageOutputStream(bos, null);
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }
            writer.setOutput(ios);
            JPEGImageWriteParam param = new JPEGImageWriteParam(null);
            // setCompressionQuality throws IllegalStateException unless the mode is MODE_EXPLICIT,
            // so the mode must be set first.
            param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);

            param.setCompressionQuality(jpegCompression);
            // No thumbnails or metadata are passed with the image, only its pixels.
            IIOImage ioimage = new IIOImage(image, null, null);

            byte[] bytes = null;
            try { 
                writer.write (null, ioimage, param);
                bos.flush();
                ios.flush();
                bytes = stream.toByteArray();
                
            } catch (IOException ioe) { 
                throw new ImageException (ioe.getMessage(), ioe);
            } finally {
                // The writer is disposed and all three streams closed even when write fails; close
                // errors are swallowed so they cannot replace the result or an ImageException
                // already being thrown.
                writer.dispose();
                
                try {
                    ios.close();
                    bos.close();
                    stream.close();
                } catch (Throwable t) {
                    
                }
            }
            
            return bytes;
        
        } else  if (fileFormat == ImageFormat.PNG) {
            
            // PNG, PNM and BMP only set type here and fall through to the shared ImageIO.write
            // path at the end of the method.
            type = "PNG";
            
        } else if (fileFormat == ImageFormat.PNM) {
            
            type = "PNM";
            
        } else if (fileFormat == ImageFormat.GIF || 
                   fileFormat == ImageFormat.ANIMATED_GIF) {
            
            try {
            
                // ANIMATED_GIF is handled exactly like GIF here, since only one image is supplied;
                // GifEncoder is built from the image and writes into bos.
                GifEncoder gi = new GifEncoder(image);
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(baos);
                
                try {
                    
                    gi.write(bos);
                    bos.flush();
                    // bos is flushed before baos is read so no encoded bytes are left behind in
                    // its buffer.
                    byte[] bs = baos.toByteArray();
                    return bs;
                    
                } finally {
                    
                    try {
                        bos.close();
                        baos.close();
                    } catch (Throwable t) {
                        
                    }
                    
                }
                
            } catch (Throwable t) {
                // Only a failure whose message mentions "too many colors" is retried: the image is
                // converted to rgb_byte and encoded again through the public encode. Any other
                // Throwable, including errors from the stream writes above, is wrapped in an
                // ImageException.
                if (t.getMessage() != null && 
                    t.getMessage().toLowerCase().indexOf("too many colors") >= 0) {
                    
                    BufferedImage newImage = ImageUtility.convertColor(image, "rgb_byte");
                    // The source is flushed only when conversion produced a new object; if
                    // convertColor handed back the same image, flushing it would release the image
                    // about to be encoded.
                    if (image != newImage) image.flush();
                    try {
                        return encode(newImage, fileFormat);
                    } finally {
                        // The converted copy is owned by this method and is flushed after the
                        // retry whether it succeeds or throws.
                        newImage.flush();
                    }
                    
                } else {
                    
                    throw new ImageException(t.getMessage(), t);
                    
                }
            }

        } else if (fileFormat == ImageFormat.JPEG2000) {

            type = "JPEG2000";

            J2KImageWriteParam defaultParam = new J2KImageWriteParam();
            Iterator writers = ImageIO.getImageWritersByFormatName("JPEG2000");
            String name = "";
            ImageWriter writer = null;
            // Takes the first JPEG 2000 writer ImageIO lists, unlike encodeToFile, which searches
            // for the jaiimageio J2KImageWriter class by name.
            writer = (ImageWriter)writers.next();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(stream);
            FileCacheImageOutputStream ios = null;
            try {
                ios = new FileCacheImageOutputStream(bos, null);
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }
            writer.setOutput(ios);
            // The parameters set below ask for SOP markers, a complete file rather than a bare
            // code stream, layer progression, and lossy coding at the jpeg2000Compression rate,
            // 0.5 by default.
            ImageWriteParam param = new J2KImageWriteParam();
            // The JPEG 2000 writer stores packed int pixels (TYPE_INT_RGB, such as rendered PDF
            // pages) wrongly, halving every sample, so it is handed an rgb_byte copy of them.
            IIOImage ioimage = new IIOImage(image.getColorModel() instanceof DirectColorModel ? ImageUtility.convertColor(image, "rgb_byte") : image, null, null);

            ((J2KImageWriteParam)param).setSOP(true);
            ((J2KImageWriteParam)param).setWriteCodeStreamOnly(false);
            ((J2KImageWriteParam)param).setProgressionType("layer");
            float rate = jpeg2000Compression;
            ((J2KImageWriteParam)param).setEncodingRate(rate);
            ((J2KImageWriteParam)param).setLossless(false);

            byte[] bytes = null;
            try { 
                writer.write (null, ioimage, param);
                bos.flush();
                ios.flush();
                bytes = stream.toByteArray();
                
            } catch (IOException ioe) { 
                throw new ImageException (ioe.getMessage(), ioe);
            } finally {
                // Same cleanup as the JPEG branch: dispose the writer, then close the streams and
                // ignore close errors.
                writer.dispose();
                
                try {
                    ios.close();
                    bos.close();
                    stream.close();
                } catch (Throwable t) {
                    
                }
            }
            
            return bytes;
            
        } else if (fileFormat == ImageFormat.TIFF || 
                   fileFormat == ImageFormat.MULTI_PAGE_TIFF) {
        
            byte[] bs = null;
            Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
            ImageWriter writer = null;
            String name = null;
            // Steps through the registered TIFF writers until one whose class name compares as the
            // jaiimageio TIFFImageWriter name; if none does, next() runs out and throws
            // NoSuchElementException, which is not wrapped.
            while (name != "com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter") {
                writer = (ImageWriter)writers.next();
                name = writer.getClass().getName();
            }

            FileCacheImageOutputStream ios = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(baos);
            try {
                ios = new FileCacheImageOutputStream(bos, null);
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }
            writer.setOutput(ios);                
            try {
                // MULTI_PAGE_TIFF also writes a single page here, because only one image is
                // supplied to this method.
                IIOImage ioimage = new IIOImage(image, null, null);
                int bitDepth = 1;
                ColorModel cm = image.getColorModel();
                // Pixel size selects the setting: a TYPE_BYTE_BINARY image reports 1 and uses
                // binaryTiffCompression (G4 by default), while TYPE_INT_RGB reports 24 and
                // TYPE_BYTE_GRAY reports 8, both using colorTiffCompression (LZW by default).
                bitDepth = cm.getPixelSize();
                ImageWriteParam wParam = null;
                if (bitDepth > 1) {
                    
                    wParam = writer.getDefaultWriteParam();

                    // MODE_EXPLICIT must be set before setCompressionType is accepted; an empty
                    // setting passes null, which clears the compression type on the parameter.
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                    if (colorTiffCompression.length() == 0) {
                        wParam.setCompressionType(null);
                    } else {
                        wParam.setCompressionType(colorTiffCompression);
                        
                    }
                } else {
                    wParam = writer.getDefaultWriteParam();

                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    
                    if (binaryTiffCompression.length() == 0) {
                        wParam.setCompressionType(null);
                    } else {
                        wParam.setCompressionType(binaryTiffCompression);
                    }
                }
                
                try {
                    
                    writer.write (null, ioimage, wParam);
                    bos.flush();
                    ios.flush();
                    bs = baos.toByteArray();
                    
                } catch (IOException ioe) { 
                    throw new ImageException (ioe.getMessage(), ioe);
                }
                
            } finally {
                
                try {
                    // Cleanup also flushes the caller's image, then closes the streams and
                    // disposes the writer; the first error in this sequence is printed and the
                    // steps after it are skipped.
                    image.flush();
                    ios.close();
                    bos.close();
                    baos.close();
                    writer.dispose();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            
            return bs;
            
        } else if (fileFormat == ImageFormat.BMP) {
        
            type = "BMP";
            
        } else if (fileFormat == ImageFormat.PDF) {
        
            type = "PDF";
            // PDF output is one page scaled to fit, and a non-null password encrypts it with the
            // same string as both user and owner password.
            return encodePDF(image, password, password);
            
        }
    
        if (type != null) {

            // Shared path for PNG, PNM and BMP: ImageIO picks a writer for type and writes through
            // the same kind of file-cached stream as the JPEG branch.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(stream);
            FileCacheImageOutputStream ios = null;
            try {
                ios = new FileCacheImageOutputStream(bos, null);
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }
            
            @SuppressWarnings("unused")
            byte[] bytes = null;
            try {
                // ImageIO.write returns false and writes nothing when no writer accepts this
                // image's layout; that shows up below as a zero-length result rather than an
                // exception.
                ImageIO.write(image, type, ios);
                ios.flush();
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }
            
            try {

                // ios.flush above moved the cached bytes into bos; flushing bos now moves them
                // into stream before they are copied out.
                bos.flush();
                bytes = stream.toByteArray();
                ios.close();
                bos.close();
                stream.close();
                
                // Example: an image with no matching writer gives length 0; with
                // convertColorOnEmptyResults true the method is re-entered with an rgb_byte copy
                // and the flag false, so a second empty result throws instead of recursing again.
                if (bytes != null && bytes.length == 0) {
                    
                    if (convertColorOnEmptyResults) {
                        
                        // Nothing was written; retry once with an rgb byte copy of the image.
                        
                        BufferedImage newImage = ImageUtility.convertColor(image, "rgb_byte");
                        if (image != newImage) image.flush();
                        
                        try {
                            return encode(newImage, fileFormat, false, password);
                        } finally {
                            newImage.flush();
                        }
                    } else {
                        
                        throw new ImageException("The supplied image cannot be encoded to the desired file format.");
                        
                    }
                }
                
                return bytes;
                
            } catch (IOException ioe) {
                throw new ImageException (ioe.getMessage(), ioe);
            }
            
        } else {
            
            throw new ImageException("The supplied file format is invalid.");
            
        }
    }


    /**
     * Writes the image to outputFile, mirroring the private encode's dispatch but with file
     * streams. GIF and PDF go to their own writers, JPEG 2000 and TIFF use explicitly chosen
     * writers, and JPEG, PNG, PNM and BMP share ImageIO.write, so JPEG here uses the writer's
     * default quality and not jpegCompression. The JPEG 2000, TIFF and ImageIO paths create parent
     * directories and truncate an existing file first. A format that sets no type, null included,
     * throws the "invalid" ImageException.
     */
    public static final void
    encodeToFile(BufferedImage image, ImageFormat fileFormat, String outputFile) throws ImageException {

        String type = null;

        if (fileFormat == ImageFormat.JPEG) {
        
            type = "JPEG";
            
        } else  if (fileFormat == ImageFormat.PNG) {
            
            type = "PNG";
            
        } else if (fileFormat == ImageFormat.PNM) {
            
            type = "PNM";
            
        } else if (fileFormat == ImageFormat.GIF ||
                   fileFormat == ImageFormat.ANIMATED_GIF) {
            
            try {
            
                // GifEncoder.writeFile handles the whole output file; a "too many colors" failure
                // is retried with an rgb_byte copy, as in encode, and other failures are wrapped.
                GifEncoder.writeFile(image, new File(outputFile));
                return;
                
            } catch (Throwable t) {
                if (t.getMessage() != null && 
                    t.getMessage().toLowerCase().indexOf("too many colors") >= 0) {
                    
                    BufferedImage newImage = ImageUtility.convertColor(image, "rgb_byte");
                    if (image != newImage) image.flush();
                    
                    try {
                    
                        encodeToFile(newImage, fileFormat, outputFile);
                        
                    } finally {
                        
                        newImage.flush();
                        
                    }
                    
                    return;
                    
                } else {
                    
                    throw new ImageException(t.getMessage(), t);
                    
                }
            }
                
        } else if (fileFormat == ImageFormat.JPEG2000) {
        
            type = "JPEG2000";

            J2KImageWriteParam defaultParam = new J2KImageWriteParam();
            Iterator writers = ImageIO.getImageWritersByFormatName("JPEG2000");
            String name = null;
            ImageWriter writer = null;
            // Searches the JPEG 2000 writers for the jaiimageio J2KImageWriter class by name; if
            // it never compares equal, next() throws NoSuchElementException.
            while (name != "com.github.jaiimageio.jpeg2000.impl.J2KImageWriter") {
                writer = (ImageWriter)writers.next();
                name = writer.getClass().getName();
            }

            FileImageOutputStream ios = null;
            try {
                
                FileUtility.createParentDirectories(new File(outputFile));
                // Mode "rw" creates the file if it is missing; an existing one is truncated.
                // Parent directories are created first.
                RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
                raf.setLength(0);
                ios = new FileImageOutputStream(raf);
                
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }

            writer.setOutput(ios);
            
            ImageWriteParam param = new J2KImageWriteParam();
            // The JPEG 2000 writer stores packed int pixels (TYPE_INT_RGB, such as rendered PDF
            // pages) wrongly, halving every sample, so it is handed an rgb_byte copy of them.
            IIOImage ioimage = new IIOImage(image.getColorModel() instanceof DirectColorModel ? ImageUtility.convertColor(image, "rgb_byte") : image, null, null);

            ((J2KImageWriteParam)param).setSOP(true);
            ((J2KImageWriteParam)param).setWriteCodeStreamOnly(false);
            ((J2KImageWriteParam)param).setProgressionType("layer");
            float rate = jpeg2000Compression;
            ((J2KImageWriteParam)param).setEncodingRate(rate);
            ((J2KImageWriteParam)param).setLossless(false);

            try { 
                writer.write (null, ioimage, param);
                writer.dispose();
                ios.flush();
                ios.close();
                return;
            } catch (IOException ioe) { 
                throw new ImageException (ioe.getMessage(), ioe);
            } finally {
                // Runs after the early return as well as on failure, so the writer and stream are
                // released even when write throws; close errors here are ignored.
                writer.dispose();
                try { ios.close(); } catch (IOException e) { }
            }
        } else if (fileFormat == ImageFormat.TIFF || 
                   fileFormat == ImageFormat.MULTI_PAGE_TIFF) {
        
            Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
            ImageWriter writer = null;

            String name = null;
            while (name != "com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter") {
                writer = (ImageWriter)writers.next();
                name = writer.getClass().getName();
            }

            FileImageOutputStream ios = null;
            try {
                FileUtility.createParentDirectories(new File(outputFile));
                RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
                raf.setLength(0);
                ios = new FileImageOutputStream(raf);
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }
            writer.setOutput(ios);                
            try {
                // A write sequence is used even for one page: prepareWriteSequence(null) starts
                // the file with no stream metadata, writeToSequence adds the page, and
                // endWriteSequence completes the file.
                writer.prepareWriteSequence(null);
                IIOImage ioimage = new IIOImage(image, null, null);

                int bitDepth = 1;
                ColorModel cm = image.getColorModel();
                bitDepth = cm.getPixelSize();

                ImageWriteParam wParam = null;
                if (bitDepth > 1) {

                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(colorTiffCompression.length() == 0 ? null : colorTiffCompression);
                } else {
                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(binaryTiffCompression.length() == 0 ? null : binaryTiffCompression);
                }

                try {
                    
                    writer.writeToSequence(ioimage, wParam);
                    
                } catch (IOException ioe) { 
                    throw new ImageException (ioe.getMessage(), ioe);   		
                }
                
                image.flush();
                writer.endWriteSequence();

            } catch (IOException ioe) { 
                throw new ImageException (ioe.getMessage(), ioe);
            } finally {
            
                try {
                    // Cleanup runs on success and failure alike; an error here is printed rather
                    // than thrown, and the steps after it are skipped.
                    ios.flush();
                    ios.close();
                    writer.dispose();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            
            return;
            
        } else if (fileFormat == ImageFormat.BMP) {
        
            type = "BMP";
            
        } else if (fileFormat == ImageFormat.PDF) {
        
            type = "PDF";
            // PDF files are written unencrypted, with the page sized to the image because
            // scaleToFit is false.
            encodePDFToFile(image, outputFile, false);
            return;
            
        }
    
        if (type != null) {

            FileImageOutputStream ios = null;
            try {
                // Parent directories are made and any existing file truncated before writing, so a
                // shorter result leaves no trailing bytes from an older file at the same path.
                FileUtility.createParentDirectories(new File(outputFile));
                RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
                raf.setLength(0);
                ios = new FileImageOutputStream(raf);
            } catch (Throwable t) {
                throw new ImageException (t.getMessage(), t);
            }
            
            try {
                
                ImageIO.write(image, type, ios);
                ios.flush();
                
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }
            
            try {
                ios.close();
                return;
            } catch (IOException ioe) {
                throw new ImageException (ioe.getMessage(), ioe);
            }
            
        } else {
            throw new ImageException("The supplied file format is invalid.");
        }
    }

    
    
    /**
     * Encode a file to a multi-page TIFF with a file name only reference.
     * 
     * The file specified must be a single file with each byte array image.
     * It cannot be a multiple page TIFF.
     * 
     * To encode a single input file, use it's parameter in an array list.
     * 
     * No scaling will be performed.
     *  
     * @return The file will be located at the supplied file name when JAI 
     *         completes.
     * 
     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void
    encodeMultiPageTiffToFile (String fs, String outputFile) throws ImageException {
        String[] files = new String[1];
        files[0] = fs;
        // Wraps one path in an array; each input file becomes exactly one page of the output.
        encodeMultiPageTiffToFile(files, outputFile);
    }
    
    
    
    /**
     * Encode a file to a multi-page TIFF with a file name only reference.
     * 
     * The files specified must be a single file with each byte array image.
     * They cannot be a multiple page TIFF.
     * 
     * To encode a single input file, use it's parameter in an array list.
     * 
     * No scaling will be performed.
     *  
     * @return The file will be located at the supplied file name when JAI 
     *         completes.
     *         
     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void
    encodeMultiPageTiffToFile(String[] fs, String outputFile) throws ImageException {
        // maxSize 0 means pages are written at their decoded size with no thumbnail step.
        encodeMultiPageTiffToFile(fs, outputFile, 0);
    }
    
    
    
    /**
     * Encode a file to a multi-page TIFF with a file name only reference.
     * 
     * The files specified  must be a single file with each byte array image.
     * They cannot be a multiple page TIFF.
     * 
     * To encode a single input file, use it's parameter in an array list.
     * 
     * Scaling will be performed if maxSize is greater than zero.
     *  
     * @return The file will be located at the supplied file name when JAI 
     *         completes.
     * 
     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void
    encodeMultiPageTiffToFile(String[] fs, String outputFile, int maxSize) throws ImageException {
        // A null colorFormat leaves each page in its decoded color format.
        encodeMultiPageTiffToFile(fs, outputFile, maxSize, null);
    }
    
    
    
    /**
     * Encode a file to a multi-page TIFF with a file name only reference.
     * 
     * The files specified  must be a single file with each byte array image.
     * They cannot be a multiple page TIFF.
     * 
     * To encode a single input file, use it's parameter in an array list.
     * 
     * Scaling will be performed if maxSize is greater than zero.
     *  
     * @return The file will be located at the supplied file name when JAI 
     *         completes.
     * 
     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void
    encodeMultiPageTiffToFile(String[] fs, String outputFile, int maxSize, String colorFormat) throws ImageException {
    
        File[] files = new File[fs.length];
        for (int i = 0; i < files.length; i++) files[i] = new File(fs[i]);
        // tiffF is passed as true, so whenever binaryTiffCompression is G3 the pages go to
        // encodeToTiffFFile instead of the jaiimageio writer.
        encodeMultiPageTiffToFile(files, outputFile, maxSize, true, colorFormat);
    
    }
    
    
    
    /**
     * Encode an array of File objects into a multiple page TIFF.  No scaling
     * of the images will be performed as it is written.
     * 
     * 
     * @param fs
     * 
     * @param outputFile
     *      
     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void
    encodeMultiPageTiffToFile (File[] fs, String outputFile) throws ImageException {
        encodeMultiPageTiffToFile(fs, outputFile, 0);
    }
    
    
    
    /**
     * Encode an array of File objects into a multiple page TIFF.  Scaling
     * of the images will be performed as it is written if maxSize is
     * greater than zero.
     * 
     * @param fs
     * 
     * @param outputFile
     * 
     * @param maxSize

     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void 
    encodeMultiPageTiffToFile (File[] fs, String outputFile, int maxSize) throws ImageException {
        // Same tiffF default of true as the String overloads, so a G3 setting diverts this call
        // too.
        encodeMultiPageTiffToFile (fs, outputFile, maxSize, true);
    }
    
    
    
    /**
     * Encode a PDF file to a multiple page TIFF file.  Each PDF page will
     * map to each TIFF page.
     * 
     * @param pdfFile
     * @param outputFile
     * 
     * @exception ImageException  Exception encoding the file(s) to a multi-page TIFF format.
     
     */
    public static void
    encodePdfToMultiPageTiff(String pdfFile, String outputFile) throws ImageException {
    
        try {
            
            // The whole PDF is read into memory before the conversion starts; read failures become
            // an ImageException.
            byte[] pdf = FileUtility.read (pdfFile);
            encodePdfToMultiPageTiff(pdf, outputFile);
            
        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }
    
    }
    
    
    
    public static byte[] 
    encodePdfToMultiPageTiffBytes(byte[] pdf) throws ImageException {
        
        // The conversion needs a file target, so it writes a temporary file that is read back into
        // memory and then deleted, with delete failures ignored.
        String tf = FileUtility.getTempFileName();
        
        encodePdfToMultiPageTiff(pdf, tf);
        
        try {
            
            try {
                byte[] bytes = FileUtility.read (tf);
                return bytes;
            } finally {
                try {FileUtility.delete(tf);} catch (Throwable t) {}
            }
            
        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }
        
    }
    
    
    
    /**
     * This will convert a TIFF file to a PDF file.
     * 
     * @param tiff       The tiff image bytes.
     * @param outputFile The output PDF file name.
     * @param maxSize    The maximum height and/or width the page may grow to.
     * 
     * @param colorFormat If a value is assigned, the image will be converted
     *                    to the specified color format.  For example,
     *                    "INT_BGR".
     *
     * 
     * @exception ImageException  Exception encoding the file(s) to PDF.
     
     */
    public static void
    encodeMultiPageTiffToPDFFile (byte[] tiff, String outputFile, int maxSize, String colorFormat, boolean scaleToFit) throws ImageException {
    
        // Delegates wholly to JAIDecoderUtility; maxSize, colorFormat and scaleToFit pass through
        // unchanged.
        JAIDecoderUtility.MultiPageTiffToPDFFile(tiff, outputFile, maxSize, colorFormat, scaleToFit);
        
    }
    
    
    
    /**
     * This will convert a TIFF file to PDF bytes.
     * 
     * @param tiff       The tiff image bytes.
     * @param maxSize    The maximum height and/or width the page may grow to.
     * 
     * @param colorFormat If a value is assigned, the image will be converted
     *                    to the specified color format.  For example,
     *                    "INT_BGR".
     *
     * 
     * @exception ImageException  Exception encoding the file(s) to PDF.
     
     */
    public static byte[] 
    encodeMultiPageTiffToPDF (byte[] tiff, int maxSize, String colorFormat, boolean scaleToFit) throws ImageException {
    
        // Same delegation, returning the PDF as bytes instead of writing a file.
        return JAIDecoderUtility.MultiPageTiffToPDF(tiff, maxSize, colorFormat, scaleToFit);
        
    }
    
    
    
    public static void
    encodePdfToMultiPageTiff(byte[] pdf, String outputFile) throws ImageException {
    
        // Uses the two-argument conversion, passing no size limit or color format.
        JAIDecoderUtility.PDFToMultiPageTiffFile(pdf, outputFile);
        
    }
    
    
    
    public static void
    encodePdfToMultiPageTiff(byte[] pdf, String outputFile, int maxSize) throws ImageException {
        
        encodePdfToMultiPageTiff(pdf, outputFile, maxSize, null);
        
    }
    
    
    
    public static void
    encodePdfToMultiPageTiff(byte[] pdf, String outputFile, int maxSize, String colorFormat) throws ImageException {
        
        // No listeners, import engine or file names are passed in this form.
        encodePdfToMultiPageTiff(pdf, outputFile, maxSize, colorFormat, null, null, null);
        
    }
    
    
    
    public static void
    encodePdfToMultiPageTiff(byte[] pdf, 
                             String outputFile, 
                             int maxSize, 
                             String colorFormat, 
                             ImportListener[] ils, 
                             ImportEngine importEngine, 
                             String[] fileNames) throws ImageException {

        // Listeners, import engine and file names are only forwarded here; how they are used is
        // decided inside JAIDecoderUtility.
        JAIDecoderUtility.PDFToMultiPageTiffFile(pdf, outputFile, maxSize, colorFormat, ils, importEngine, fileNames);
    
    }
    
    
    public static void
    encodePdfToMultiPageTiff(String pdfFile, 
                             String outputFile, 
                             int maxSize, 
                             String colorFormat, 
                             ImportListener[] ils, 
                             ImportEngine importEngine, 
                             String[] fileNames) throws ImageException {

        // Same as the byte[] form, but JAIDecoderUtility receives the PDF path instead of its
        // bytes.
        JAIDecoderUtility.PDFToMultiPageTiffFile(pdfFile, outputFile, maxSize, colorFormat, ils, importEngine, fileNames);
    
    }
    
    
    
    public static void
    encodePdfToAnimatedGif(String pdfFile, String outputFile) throws ImageException {
    
        // Defaults: no size limit, a frame delay of 1000 passed through unchanged, and repeat on.
        encodePdfToAnimatedGif(pdfFile, outputFile, 0, 1000, true);
        
    }
    
    
    
    public static void
    encodePdfToAnimatedGif(String pdfFile, 
                           String outputFile, 
                           int maxSize, 
                           int frameDelay,
                           boolean repeat) throws ImageException {

        try {
            
            // Reads the PDF fully into memory, then converts it from the bytes.
            byte[] pdf = FileUtility.read (pdfFile);
            
            encodePdfToAnimatedGif(pdf, outputFile, maxSize, frameDelay, repeat);
            
        } catch (IOException ioe) {
            
            throw new ImageException (ioe.getMessage(), ioe);
            
        }

    }
    
    
    
    public static byte[] 
    encodePdfToAnimatedGifBytes(byte[] pdf) throws ImageException {

        // Same temporary-file round trip as encodePdfToMultiPageTiffBytes: convert to a temp file,
        // read it back, then delete it and ignore delete failures.
        String tf = FileUtility.getTempFileName();

        encodePdfToAnimatedGif(pdf, tf);

        try {

            try {
                byte[] bytes = FileUtility.read (tf);
                return bytes;
            } finally {
                try {FileUtility.delete(tf);} catch (Throwable t) {}
            }

        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }

    }



    public static void
    encodePdfToAnimatedGif(byte[] pdf, String outputFile) throws ImageException {

        // Uses the two-argument conversion, which takes no size, delay or repeat values.
        JAIDecoderUtility.PDFToAnimatedGifFile(pdf, outputFile);

    }

    
    public static void
    encodePdfToAnimatedGif(byte[] pdf, String outputFile, int maxSize) throws ImageException {

        // Forwards maxSize and leaves delay and repeat to JAIDecoderUtility.
        JAIDecoderUtility.PDFToAnimatedGifFile(pdf, outputFile, maxSize);

    }
    
    
    public static void
    encodePdfToAnimatedGif(byte[] pdf, 
                           String outputFile, 
                           int maxSize, 
                           int frameDelay,
                           boolean repeat) throws ImageException {

        // Forwards every setting unchanged to JAIDecoderUtility.
        JAIDecoderUtility.PDFToAnimatedGifFile(pdf, outputFile, maxSize, frameDelay, repeat);

    }
    
    
    
    public static byte[] 
    encodeMultiPageTiff (byte[] fs) throws ImageException {
    
        // The bytes are written to a temporary file so the File-based encoder can decode them as
        // one page; the finally deletes the temp file even if encoding fails.
        String tf = FileUtility.getTempFileName();
        
        try {
            
            try {
                
                FileUtility.write(tf, fs);
                return encodeMultiPageTiff(tf);
                
            } finally {
                try {FileUtility.delete(tf);} catch (Throwable t) {}
            }

        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }
    }
    
    
    
    public static byte[] 
    encodeMultiPageTiff (String fs) throws ImageException {
        String[] files = new String[1];
        files[0] = fs;
        // Wraps one path so the caller gets a one-page TIFF.
        return encodeMultiPageTiff(files);
    }
    
    
    
    public static byte[] 
    encodeMultiPageTiff (String[] fs) throws ImageException {
    
        File[] files = new File[fs.length];
        for (int i = 0; i < files.length; i++) files[i] = new File(fs[i]);
        return encodeMultiPageTiff(files);
        
    }
    
    
    /**
     * Builds a multi-page TIFF in memory by writing each file as one page into a temporary file
     * with the jaiimageio TIFF writer, then reading that file back and deleting it. No write
     * parameter is passed, so compression is the writer's default rather than the TIFF settings of
     * this class, and pages are neither scaled nor converted.
     */
    public static byte[] 
    encodeMultiPageTiff (File[] fs) throws ImageException {
    
        byte[] bs = null;
        Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");

        ImageWriter writer = null;
        String name = null;
        while (name != "com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter") {
            writer = (ImageWriter)writers.next();
            name = writer.getClass().getName();
        }

        String outputFile = FileUtility.getTempFileName();

        FileImageOutputStream ios = null;
        
        try {
            FileUtility.createParentDirectories(new File(outputFile));
            ios = new FileImageOutputStream(new RandomAccessFile(outputFile, "rw"));
        } catch (Throwable t) {
            throw new ImageException (t.getMessage(), t);
        }

        writer.setOutput(ios);                
        
        try {
            
            writer.prepareWriteSequence(null);
            
            for (int i = 0; i < fs.length; i++) {
                
                // Each input file supplies one decoded image, so each file becomes exactly one
                // page, in array order.
                BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                
                IIOImage ioimage = new IIOImage(image, null, null);

                
                try {
                    
                    writer.writeToSequence(ioimage, null);
                    
                } catch (IOException ioe) { 
                    throw new ImageException (ioe.getMessage(), ioe);   		
                }
                
                // Each page is flushed right after it is written, so at most one decoded page is
                // held at a time.
                image.flush();
            }

            writer.endWriteSequence();

        } catch (IOException ioe) { 
            throw new ImageException (ioe.getMessage(), ioe);
        } finally {
            try {
                // Cleanup runs whether or not a page failed; an error in it is printed and the
                // steps after it are skipped.
                ios.flush();
                ios.close();
                writer.dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        try {
            // The file is read back only after the stream is closed, so all pages are on disk; the
            // temp file is deleted whether or not the read succeeds.
            bs = FileUtility.read (outputFile);
            return bs;
        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        } finally {
            try {FileUtility.delete(outputFile);} catch (Throwable t) {}
        }
    }
    
    
    
    public static byte[] 
    encodePDF (String fs) throws ImageException {
        String[] files = new String[1];
        files[0] = fs;
        return encodePDF(files);
    }
    
    
    
    public static byte[] 
    encodePDF (String[] fs) throws ImageException {
        // maxSize 0: images are embedded at their decoded size.
        return encodePDF(fs, 0);
    }
    
    
    
    public static byte[] 
    encodePDF (String[] fs, int maxSize) throws ImageException {
        return encodePDF(fs, maxSize, null);
    }
    
    
    
    public static byte[] 
    encodePDF (String[] fs, int maxSize, String colorFormat) throws ImageException {
        return encodePDF(fs, maxSize, colorFormat, null);
    }
    
    
    
    public static byte[] 
    encodePDF (String[] fs, int maxSize, String colorFormat, String password) throws ImageException {
    
        File[] files = new File[fs.length];
        for (int i = 0; i < files.length; i++) files[i] = new File(fs[i]);
        // scaleToFit is false here, so each page takes its image's size, and password serves as
        // both user and owner password.
        return encodePDF(files, maxSize, colorFormat, false, password);
        
    }
    
    
    
    public static byte[] 
    encodePDF (File[] fs) throws ImageException {
    
        // No size limit, no color conversion, no scaling to fit and no password.
        return encodePDF(fs, 0);
        
    }
    
    
    public static byte[] 
    encodePDF (File[] fs, int maxSize) throws ImageException {
    
        // No color conversion, pages sized to each image, and no encryption.
        return encodePDF(fs, maxSize, null, false);
        
    }
    
    
    public static void
    encodePDFToFile (String[] fs, String fileName) throws ImageException {
    
        try {
            // encodePDFToStream flushes and closes bos when it succeeds; this method closes fos in
            // finally, so the file handle is released even when encoding fails.
            FileOutputStream fos = new FileOutputStream(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                encodePDFToStream (fs, bos);
            } finally {
                fos.close();
            }
        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }
        
    }
    
    
    
    public static void
    encodePDFToStream (String[] fs, OutputStream bos) throws ImageException {
    
        File[] f = new File[fs.length];
        // Converts the paths to File objects in the same order, so page order follows the array.
        for (int i = 0; i < fs.length; i++) f[i] = new File(fs[i]);
        
        encodePDFToStream(f, bos);
        
    }
    
    
    
    public static void
    encodePDFToStream (File[] f, OutputStream bos) throws ImageException {
    
        // Defaults: no size limit, no color conversion, pages sized to each image, and no
        // encryption.
        encodePDFToStream (f, 0, null, false, bos);
        
    }
    
    
    
    /**
     * This form encodes without encrypting with a password.
     * @param fs
     * @param maxSize
     * @param colorFormat
     * @param scaleToFit
     * @param bos
     * @throws ImageException
     */
    public static void
    encodePDFToStream (File[] fs, int maxSize, String colorFormat, boolean scaleToFit, OutputStream bos) throws ImageException {
        
        // Null for both passwords skips setEncryption in both branches of encodePDFToStream.
        encodePDFToStream(fs, maxSize, colorFormat, scaleToFit, bos, null, null);
        
    }
    
    
    
    /**
     * Writes every input file as PDF pages into bos and closes bos once all files are done. A lone
     * PDF input with no maxSize and a null or "DEFAULT" colorFormat is copied byte for byte;
     * otherwise a PDF input is rendered page by page and any other input is decoded as one image.
     * Images with pixel size above 2 are embedded as JPEG bytes and others as raw pixels. The
     * iText Document is created lazily on the first image, so its page size can come from that
     * image. Any failure except ThreadDeath becomes an ImageException.
     */
    public static void
    encodePDFToStream (File[] fs, int maxSize, String colorFormat, boolean scaleToFit, OutputStream bos, String userPassword, String ownerPassword) throws ImageException {
    
        if (fs == null) throw new NullPointerException("Please supply at least one valid file to encode.");
        
        Document pdf = null;
        PdfWriter pdfWriter = null;
        
        try {

            for (int i = 0; i < fs.length; i++) {
                
                if (fs.length == 1 &&
                    maxSize <= 0 &&
                    (colorFormat == null || colorFormat.equalsIgnoreCase("DEFAULT"))) {
                    
                    // Read the bytes to see if it is already a PDF.
                    
                    byte[] bs = new byte[15];
                    // Only the first 15 bytes are read, enough for getImageFormat to identify the
                    // format from the header.
                    bs = FileUtility.read(fs[i].getCanonicalPath(), bs);
                    ImageFormat fileFormat = JAIDecoderUtility.getImageFormat(bs);
                    if (fileFormat.equals(ImageFormat.PDF)) {
                        
                        // It is a PDF and no scaling or color conversion need occur.
                        // Just copy it wholesale.
                        
                        if (!fs[i].exists()) {
                            
                            throw new ImageException("The file '" + 
                                                     fs[i].getCanonicalPath() + 
                                                     "' does not exist and cannot be encoded to PDF.");
                            
                        } else if (!fs[i].canRead()) {
                            
                            throw new ImageException("The file '" + 
                                                     fs[i].getCanonicalPath() + 
                                                     "' cannot be read in order to be encoded to PDF.");
                            
                        }
                        
                        FileInputStream inputStream = new FileInputStream(fs[i].getCanonicalFile());
                        
                        try {
                            
                            // The PDF is copied unchanged, so neither password applies to a file
                            // taken this way.
                            ArrayUtility.copyInputStream(inputStream, bos);
                            
                        } finally {
                            
                            inputStream.close();
                            
                        }
                        
                        // continue skips the image path; pdf stays null, so bos receives only the
                        // copied bytes before it is closed.
                        continue;
                    }
                    
                } else {
                    
                    byte[] bs = new byte[15];
                    bs = FileUtility.read(fs[i].getCanonicalPath(), bs);
                    ImageFormat fileFormat = JAIDecoderUtility.getImageFormat(bs);
                    
                    if (fileFormat.equals(ImageFormat.PDF)) {

                        FileUtility.getTempFileName();

                        // The whole PDF is read and its page count taken; pages are rendered one
                        // at a time with 1-based numbers, so a 3-page file calls
                        // PDFToBufferedImage with 1, 2 and 3.
                        bs = FileUtility.read(fs[i].getCanonicalPath());
                        int pages = JAIDecoderUtility.getPDFPageCount(bs);
                        for (int z = 0; z < pages; z++) {
                            
                            BufferedImage awtImage2 = JAIDecoderUtility.PDFToBufferedImage(bs, (z + 1));
                            
                            // A positive maxSize shrinks each rendered page through makeThumbnail
                            // before any color conversion.
                            if (maxSize > 0) awtImage2 = ImageUtility.makeThumbnail(maxSize, awtImage2);
                            
                            // Conversion runs only for a non-empty colorFormat, and the original
                            // is flushed only when convertColor returned a different image.
                            if ((colorFormat != null) &&
                                (colorFormat.length() > 0)) {
                                
                                
                                BufferedImage bim = ImageUtility.convertColor(awtImage2, colorFormat);
                                
                                if (bim != awtImage2) {
                                    
                                    awtImage2.flush();
                                    awtImage2 = bim;
                                    
                                }
                            }

                            
                            boolean color = false;
                            ColorModel cm = awtImage2.getColorModel();
                            Image img = null;
                            
                            // Pixel size above 2 counts as color: 1-bit and 2-bit pages are
                            // embedded as raw pixels, while 8-bit gray and 24-bit RGB pages are
                            // JPEG-encoded at jpegCompression, which is lossy.
                            if (cm != null && (cm.getPixelSize() > 2)) color = true;

                            if (color) {
                            
                                byte[] res = JAIEncoderUtility.encode(awtImage2, ImageFormat.JPEG);
                                img = Image.getInstance(res);
                                
                            } else {
                            
                                img = Image.getInstance(awtImage2, null);
                                
                            }
                            
                                
                            // The first page creates the Document: with scaleToFit it uses iText's
                            // default page size, otherwise a Rectangle of the image's width() and
                            // height().
                            if (pdf == null) {
                            
                                if (scaleToFit) {
                                    
                                    pdf = new Document();
                                    
                                } else {
                                    
                                    pdf = new Document(
                                        new Rectangle(
                                            (int)img.width(), 
                                            (int)img.height()
                                        )
                                    );
                                    
                                }
                                pdfWriter = PdfWriter.getInstance(pdf, bos);

                                // In this rendered-PDF branch both passwords must be non-null and
                                // non-empty to encrypt, and setEncryption is called before
                                // pdf.open().
                                if (userPassword != null && 
                                    ownerPassword != null &&
                                    userPassword.length() > 0 &&
                                    ownerPassword.length() > 0) {
                                    
                                    // 2052: printing allowed.
                                    pdfWriter.setEncryption(
                                        userPassword.getBytes(), 
                                        ownerPassword.getBytes(), 
                                        2052, 
                                        2
                                    );
                                    
                                }
                                
                                pdf.open();
                                
                            } else {
                            
                                // Later pages set their size before newPage(), so the page it
                                // starts takes the new size; with scaleToFit every page keeps the
                                // document's default size.
                                if (scaleToFit == false)
                                    pdf.setPageSize(
                                        new Rectangle(
                                            (int)img.width(), 
                                            (int)img.height()
                                        )
                                    );
                                
                            }
                            
                            img.setAbsolutePosition(0, 0);
                            // Only when maxSize is 0 or less and scaleToFit is set is the image
                            // scaled to fit 510 by 660, from (2*255)+0 and 2*330, keeping its
                            // aspect ratio.
                            if (maxSize <= 0 && 
                                scaleToFit == true) img.scaleToFit((2*255)+0, (2*330));
                            // A new page starts for every page but the very first: z > 0 covers
                            // later pages of this PDF, and i > 0 covers the pages of files after
                            // the first.
                            if (z > 0 || i > 0) pdf.newPage();
                            if (img != null) pdf.add(img);

                            // Each rendered page image is flushed once added, before the next page
                            // is rendered.
                            awtImage2.flush();
                            
                            awtImage2 = null;
                            
                        }
                        
                        // Moves on to the next file; the decode below handles only non-PDF inputs.
                        continue;
                        
                    }
                    
                }
                
                // Reached by every non-PDF file from either branch; with colorFormat "DEFAULT" the
                // conversion below still runs, because only null or empty skips it.
                java.awt.Image awtImage = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                
                // A null decode result adds no page and raises no error.
                if (awtImage != null) {
                
                    if (maxSize > 0) {
    
                        awtImage = ImageUtility.makeThumbnail(maxSize, (BufferedImage)awtImage);
    
                    } 

                    if ((colorFormat != null) &&
                        (colorFormat.length() > 0)) {
                        
                        BufferedImage bim = ImageUtility.convertColor((BufferedImage)awtImage, colorFormat);
                        
                        if (bim != awtImage) {
                            
                            awtImage.flush();
                            awtImage = bim;
                            
                        }
                    }
                    
                    boolean color = false;
                    ColorModel cm = ((BufferedImage)awtImage).getColorModel();
                    Image img = null;
                    
                    // Same color rule as for rendered PDF pages: pixel size above 2 means JPEG
                    // bytes, otherwise raw pixels.
                    if (cm != null && (cm.getPixelSize() > 2)) color = true;

                    if (color) {
                    
                        byte[] res = JAIEncoderUtility.encode((BufferedImage)awtImage, ImageFormat.JPEG);
                        img = Image.getInstance(res);
                        
                    } else {
                    
                        img = Image.getInstance(awtImage, null);
                        
                    }
                                                          

                    img.setAbsolutePosition(0, 0);
                    // Scaling is applied before the Document exists; with scaleToFit the page
                    // keeps the default size, so the image's scaled size never sets the page.
                    if (maxSize <= 0 && 
                        scaleToFit == true) img.scaleToFit((2*255)+0, (2*330));
                    if (img != null) {

                        if (pdf == null) {
                        
                            if (scaleToFit) {
                                
                                pdf = new Document();
                                
                            } else {
                                
                                pdf = new Document(
                                    new Rectangle(
                                        (int)img.width(), 
                                        (int)img.height()
                                    )
                                );
                                
                            }
                            pdfWriter = PdfWriter.getInstance(pdf, bos);
                            
                            // In this image branch encryption is applied whenever both passwords
                            // are non-null, even if empty.
                            if (userPassword != null && 
                                ownerPassword != null) {
                                
                                // 2052: printing allowed.
                                pdfWriter.setEncryption(
                                    userPassword.getBytes(), 
                                    ownerPassword.getBytes(), 
                                    2052, 
                                    2
                                );
                                
                            }
                            
                            pdf.open();
                            
                        } else {
                        
                            if (scaleToFit == false)
                                pdf.setPageSize(
                                    new Rectangle(
                                        (int)img.width(), 
                                        (int)img.height()
                                    )
                                );
                            
                        }
                        
                        // Only i > 0 starts a new page, so each decoded file adds one page after
                        // the first.
                        if (i > 0) pdf.newPage();
                        pdf.add(img);
                    }

                    awtImage.flush();
                    awtImage = null;   
                
                }
                
            } // for each input file

            // pdf stays null when nothing was rendered, as for a raw-copied PDF, so closing it is
            // skipped; bos is closed either way, which also closes the caller's stream.
            if (pdf != null) {
                pdf.close();
                pdfWriter.flush();
                pdfWriter.close();
            }
            bos.flush();
            bos.close();
            
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        }
    }
    
    
    
    public static byte[] 
    encodePDF (BufferedImage pi, String userPassword, String ownerPassword) throws ImageException {
        
        // One page, scaled to fit the default page size.
        return encodePDF(pi, true, userPassword, ownerPassword);
        
    }
    
    
    
    /**
     * Builds a one-page PDF in memory from one image. Color images, with pixel size above 2, are
     * embedded as JPEG bytes from encode and others as raw pixels. The page is either iText's
     * default size with the image scaled to fit 510 by 660, or exactly the image's size.
     * Encryption needs both passwords non-null. The caller's image is flushed after the bytes are
     * taken.
     */
    public static byte[] 
    encodePDF (BufferedImage pi, boolean scaleToFit, String userPassword, String ownerPassword) throws ImageException {
    
        Document pdf = null;
        PdfWriter pdfWriter = null;
        ByteArrayOutputStream baos = null;
        BufferedOutputStream bos = null;
        
        try {

            java.awt.Image awtImage = pi;
            
            boolean color = false;
            ColorModel cm = pi.getColorModel();
            Image img = null;
            
            if (cm != null && (cm.getPixelSize() > 2)) color = true;

            if (color) {
            
                byte[] res = JAIEncoderUtility.encode(pi, ImageFormat.JPEG);
                img = Image.getInstance(res);
                
            } else {
            
                img = Image.getInstance(awtImage, null);
                
            }

            if (scaleToFit) {
                
                pdf = new Document();
                
            } else {
                
                pdf = new Document(
                    new Rectangle(
                        (int)img.width(), 
                        (int)img.height()
                    )
                );
                
            }
            img.setAbsolutePosition(0, 0);
            
            baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos);
            
            pdfWriter = PdfWriter.getInstance(pdf, bos);
            
            if (userPassword != null && 
                ownerPassword != null) {
                
                // 2052: printing allowed.
                pdfWriter.setEncryption(
                    userPassword.getBytes(), 
                    ownerPassword.getBytes(), 
                    2052, 
                    2
                );
                
            }
            
            pdf.open();
            
            if (scaleToFit)
                img.scaleToFit((2*255)+0, (2*330));

            if (img != null) pdf.add(img);

            // pdf.close() writes the rest of the document, so the bytes are copied only after the
            // document and writer are closed and bos is flushed.
            pdf.close();
            pdfWriter.flush();
            pdfWriter.close();
            bos.flush();
            byte[] bytes = baos.toByteArray();
            bos.close();
            baos.close();
            awtImage.flush();
            
            return bytes;
            
        } catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        }
    }
    
    
    
    /**
     * This form encodes without encrypting with a password.
     */
    public static byte[]
    encodePDF (File[] fs, int maxSize, String colorFormat, boolean scaleToFit) throws ImageException {
        // A null password means no encryption.
        return encodePDF(fs, maxSize, colorFormat, scaleToFit, null);
    }
    
    
    
    public static byte[]
    encodePDF (File[] fs, int maxSize, String colorFormat, boolean scaleToFit, String password) throws ImageException {

        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        
        // encodePDFToStream flushes and closes bos when it succeeds, which pushes every byte into
        // baos before it is read below.
        encodePDFToStream(fs, maxSize, colorFormat, scaleToFit, bos, password, password);
        
        byte[] bytes = baos.toByteArray();
        return bytes;
        
    }
    
    
    
    /**
     * Same single-page construction as encodePDF(BufferedImage, ...) but written to outputFile and
     * never encrypted. FileOutputStream creates or truncates the file, so its parent directory
     * must already exist.
     */
    public static void
    encodePDFToFile (BufferedImage pi, String outputFile, boolean scaleToFit) throws ImageException {
    
        Document pdf = null;
        PdfWriter pdfWriter = null;
        FileOutputStream baos = null;
        BufferedOutputStream bos = null;
        
        try {

            java.awt.Image awtImage = pi;
            
            boolean color = false;
            ColorModel cm = pi.getColorModel();
            Image img = null;
            
            if (cm != null && (cm.getPixelSize() > 2)) color = true;

            if (color) {
            
                byte[] res = JAIEncoderUtility.encode(pi, ImageFormat.JPEG);
                img = Image.getInstance(res);
                
            } else {
            
                img = Image.getInstance(awtImage, null);
                
            }

            if (scaleToFit) {
                
                pdf = new Document();
                
            } else {
                
                pdf = new Document(
                    new Rectangle(
                        (int)img.width(), 
                        (int)img.height()
                    )
                );
                
            }
            img.setAbsolutePosition(0, 0);
            
            baos = new FileOutputStream(outputFile);
            
            bos = new BufferedOutputStream(baos);
            
            pdfWriter = PdfWriter.getInstance(pdf, bos);
            
            pdf.open();
            
            if (scaleToFit)
                img.scaleToFit((2*255)+0, (2*330));

            if (img != null) pdf.add(img);

            pdf.close();
            pdfWriter.flush();
            pdfWriter.close();
            bos.flush();
            bos.close();
            baos.close();
            awtImage.flush();
            
        } catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        } finally {
            // The file stream is closed again in finally, so the handle is released when any step
            // above throws.
            if (baos != null) {
                try { baos.close(); } catch (IOException e) { }
            }
        }
    }
    
    
    
    public static void 
    encodeMultiPageTiffToFile (File[] fs, String outputFile, int maxSize, boolean tiffF) throws ImageException {

        // Forwards with no color conversion.
        encodeMultiPageTiffToFile(fs, outputFile, maxSize, tiffF, null);
        
    }
    
    
    
    /**
     * Writes each file as one page of a multi-page TIFF through the jaiimageio writer. Each page
     * may be thumbnailed to maxSize and color-converted, and its compression is chosen from its
     * pixel size. When tiffF is set and binaryTiffCompression is G3, the whole job goes to
     * encodeToTiffFFile instead.
     */
    public static void 
    encodeMultiPageTiffToFile (File[] fs, 
                               String outputFile, 
                               int maxSize, 
                               boolean tiffF,
                               String colorFormat) throws ImageException {

        // Example: after setBinaryTiffCompression("ccitt t.4") every call with tiffF true returns
        // here, passing maxSize and colorFormat on to encodeToTiffFFile.
        if (tiffF &&
            binaryTiffCompression != null && 
            binaryTiffCompression.equalsIgnoreCase(JAIEncoderUtility.TIFF_G3_COMPRESSION)) {
            
            
            encodeToTiffFFile(fs, outputFile, maxSize, colorFormat);
            return;
            
        }
        
        Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
        ImageWriter writer = null;

        String name = null;
        while (name != "com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter") {
            writer = (ImageWriter)writers.next();
            name = writer.getClass().getName();
        }


        FileImageOutputStream ios = null;
        try {
            FileUtility.createParentDirectories(new File(outputFile));
            RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
            raf.setLength(0);
            ios = new FileImageOutputStream(raf);
        } catch (Throwable t) {
            throw new ImageException (t.getMessage(), t);
        }

        writer.setOutput(ios);                
        
        try {
            
            writer.prepareWriteSequence(null);
            // Trace: pages of 1, 24 and 1 bits get effective depths 1, 24 and 24, so the third
            // page is written with colorTiffCompression although it is 1-bit.
            int previousBitDepth = 1;
            
            for (int i = 0; i < fs.length; i++) {
                
                BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                
                if (maxSize > 0) {
                    
                    image = ImageUtility.makeThumbnail(maxSize, image);
                    
                }
                
                // Any non-null colorFormat, even an empty one, is handed to convertColor here.
                if (colorFormat != null) {
                    
                    BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                    
                    if (bim != image) {
                            
                        image.flush();
                        image = bim;
                        
                    }
                }
                
                IIOImage ioimage = new IIOImage(image, null, null);


                int bitDepth = 1;
                ColorModel cm = image.getColorModel();
                bitDepth = cm.getPixelSize();
                // Never drop below the bit depth used for a previous page.
                if (bitDepth < previousBitDepth) bitDepth = previousBitDepth;

                ImageWriteParam wParam = null;
                if (bitDepth > 1) {

                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(colorTiffCompression.length() == 0 ? null : colorTiffCompression);
                    
                } else {
                    
                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(binaryTiffCompression.length() == 0 ? null : binaryTiffCompression);
                    
                }

                previousBitDepth = bitDepth;

                try {
                    
                    writer.writeToSequence(ioimage, wParam);
                    
                } catch (IOException ioe) { 
                    throw new ImageException (ioe.getMessage(), ioe);   		
                }
                
                
                // Each page is flushed once written; no decoded page is kept after its turn.
                image.flush();
            }

        } catch (IOException ioe) { 
            throw new ImageException (ioe.getMessage(), ioe);
        } finally {
            try {
                // Cleanup runs whether or not a page failed, and an error in it is printed rather
                // than thrown.
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
                if (writer != null) {
                    writer.endWriteSequence();
                    writer.dispose();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    
    // Animated GIF.
    
    public static void
    encodeAnimatedGifToFile (String fs, String outputFile) throws ImageException {
        String[] files = new String[1];
        files[0] = fs;
        // Wraps one path, giving a single-frame animation.
        encodeAnimatedGifToFile(files, outputFile);
    }
    
    
    
    public static void
    encodeAnimatedGifToFile (String[] fs, String outputFile) throws ImageException {
        
        encodeAnimatedGifToFile(fs, outputFile, 0);
        
    }
    
    
    
    public static void
    encodeAnimatedGifToFile (String[] fs, String outputFile, int maxSize) throws ImageException {
        
        // Defaults: a delay of 1000 handed to setDelay unchanged, and repeat on.
        encodeAnimatedGifToFile(fs, outputFile, maxSize, 1000, true);
        
    }
    
    
    
    public static void
    encodeAnimatedGifToFile (String[] fs, 
                             String outputFile, 
                             int maxSize, 
                             int frameDelay,
                             boolean repeat) throws ImageException {
    
        File[] files = new File[fs.length];
        
        for (int i = 0; i < files.length; i++) {
            
            files[i] = new File(fs[i]);
            
        }
        
        // Path order becomes frame order.
        encodeAnimatedGifToFile(files, outputFile, maxSize, frameDelay, repeat);
        
    }
    
    
    
    public static void
    encodeAnimatedGifToFile(File[] fs, String outputFile) throws ImageException {
    
        encodeAnimatedGifToFile(fs, outputFile, 0);
        
    }
    
    
    
    public static void
    encodeAnimatedGifToFile(File[] fs, 
                             String outputFile, 
                             int maxSize) throws ImageException {
                                 
        // Defaults: delay 1000 and repeat on.
        encodeAnimatedGifToFile(fs, outputFile, maxSize, 1000, true);
        
    }
    
    
    
    /**
     * Streams frames one at a time into an AnimatedGifEncoder writing to outputFile. Each file is
     * decoded, optionally thumbnailed to maxSize, added as a frame and flushed. repeat true passes
     * 0 to setRepeat and false passes 1. finish() sits in finally, so it runs even when a decode
     * or frame fails; addFrame's boolean result is not used in this form.
     */
    public static void
    encodeAnimatedGifToFile(File[] fs, 
                            String outputFile, 
                            int maxSize,
                            int frameDelay,
                            boolean repeat) throws ImageException {
        
        // Null or empty input is rejected before the encoder is started on outputFile.
        if (fs == null || fs.length <= 0) {
            
            throw new ImageException("At least one file must be supplied to GIF encode.");
            
        }
        
        AnimatedGifEncoder ae = new AnimatedGifEncoder();
        
        try {
            ae.start(outputFile);
            
            if (repeat) {
                
                ae.setRepeat(0);
                
            } else {
                
                ae.setRepeat(1);
                
            }
            
            ae.setDelay(frameDelay);
            
            for (int i = 0; i < fs.length; i++) {
                
                try {
                
                    BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                    
                    try {
                        
                        if (maxSize > 0) {
                            
                            // The thumbnail replaces image, and that thumbnail is what the finally
                            // flushes.
                            image = ImageUtility.makeThumbnail(maxSize, image);
                            
                        }
                        
                        ae.addFrame(image);
                        
                    } finally {
                            
                        image.flush();
                        
                    }
                    
                } catch (IOException ioe) {
                    
                    throw new ImageException (ioe.getMessage(), ioe);
                    
                }
            }
        } finally {
            
            ae.finish();
            
        }
    }
    
    
    
    public static byte[] 
    encodeAnimatedGif (String fs) throws ImageException {
    
        String[] files = new String[1];
        files[0] = fs;
        
        // Wraps one path, giving a single-frame animation.
        return encodeAnimatedGif(files);
        
    }
    
    
    
    public static byte[] 
    encodeAnimatedGif (String[] fs) throws ImageException {
    
        // maxSize 0: frames keep their decoded size.
        return encodeAnimatedGif(fs, 0);
        
    }
    
    
    
    public static byte[] 
    encodeAnimatedGif (String[] fs, int maxSize) throws ImageException {
    
        File[] files = new File[fs.length];

        for (int i = 0; i < files.length; i++) {
            
            files[i] = new File(fs[i]);
            
        }

        // Path order becomes frame order.
        return encodeAnimatedGif(files, maxSize);
        
    }

    
    public static byte[] 
    encodeAnimatedGif (File[] fs) throws ImageException {
    
        return encodeAnimatedGif(fs, 0);
        
    }

    
    public static byte[] 
    encodeAnimatedGif (File[] fs, int maxSize) throws ImageException {
        
        // Defaults: delay 1000 and repeat on.
        return encodeAnimatedGif(fs, maxSize, 1000, true);
        
    }
    
    
    
    /**
     * Same frame loop as encodeAnimatedGifToFile, but into an in-memory buffer. A frame that
     * addFrame rejects by returning false aborts with an ImageException naming its 0-based index,
     * so a failing third file reports "frame 2".
     */
    public static byte[] 
    encodeAnimatedGif (File[] fs, 
                       int maxSize, 
                       int frameDelay,
                       boolean repeat) throws ImageException {
        
        if (fs == null || fs.length <= 0) {
            
            throw new ImageException("At least one file must be supplied to GIF encode.");
            
        }
        
        AnimatedGifEncoder ae = new AnimatedGifEncoder();
        
        try {
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(baos);
            
            // The encoder writes into bos, which buffers into baos; the result is read only after
            // finish and flush below.
            ae.start(bos);
            
            if (repeat) {
            
                ae.setRepeat(0);
                
            } else {
             
                ae.setRepeat(1);
                
            }
            
            ae.setDelay(frameDelay);
            
            for (int i = 0; i < fs.length; i++) {
                
                try {
                
                    BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                    
                    try {
                        
                        if (maxSize > 0) {
                            
                            image = ImageUtility.makeThumbnail(maxSize, image);
                            
                        }
                        
                        boolean result = ae.addFrame(image);
                        
                        if (result == false) {
                            
                            throw new ImageException("An error occurred while trying to add frame " + i + " to the animated GIF file.");
                            
                        }
                        
                    } finally {
                        
                        image.flush();
                        
                    }
                    
                } catch (IOException ioe) {
                    
                    throw new ImageException (ioe.getMessage(), ioe);
                    
                }
            }
            
            try {
                
                // The trailer is written, and the buffered bytes must reach baos before its
                // contents are copied.
                ae.finish();
                bos.flush();
                
            } catch (Throwable t) {
                
                throw new ImageException(t.getMessage(), t);
                
            }
            
            byte[] vals = baos.toByteArray();
            
            return vals;
            
        } finally {
            
            // finish() runs again here so it also happens on exits by exception from the frame
            // loop.
            ae.finish();
            
        }
    }

    
    public static void 
    encodeToTiffFFile (String f, String outputFile) throws ImageException {

        // Wraps the path; the result is a one-page file.
        encodeToTiffFFile(new File(f), outputFile);
        
    }
    
    
    
    public static void 
    encodeToTiffFFile (File f, String outputFile) throws ImageException {

        // maxSize 0 is forwarded.
        encodeToTiffFFile(f, outputFile, 0);
        
    }
    
    
    
    public static void 
    encodeToTiffFFile (File f, String outputFile, int maxSize) throws ImageException {

        // No color conversion for the extra pages.
        encodeToTiffFFile(f, outputFile, maxSize, null);
        
    }
    
    
    
    public static void 
    encodeToTiffFFile (File f, 
                      String outputFile, 
                      int maxSize, 
                      String colorFormat) throws ImageException {
        
        File fs[] = new File[1];
        fs[0] = f;

        // A single file becomes a one-element array, so no extra images are set.
        encodeToTiffFFile(fs, outputFile, maxSize, colorFormat);
        
    }
    
    
    
    public static void 
    encodeToTiffFFile (File[] fs, String outputFile) throws ImageException {

        // maxSize 0 is forwarded.
        encodeToTiffFFile(fs, outputFile, 0);
        
    }
    
    
    
    public static void 
    encodeToTiffFFile (File[] fs, String outputFile, int maxSize) throws ImageException {
        
        // Null colorFormat is forwarded.
        encodeToTiffFFile(fs, outputFile, maxSize, null);
        
    }
    
    
    
    /**
     * Writes 1-bit CCITT T.4 TIFF through the TIFFImageEncoder codec. The first file is the main
     * image, and every later file is passed as an extra image through TIFFEncodeParam. Each image
     * is forced to one of three widths and to 1-bit color, and the resolution is fixed at 204 by
     * 196.
     */
    public static void 
    encodeToTiffFFile (File[] fs, 
                      String outputFile, 
                      int maxSize, 
                      String colorFormat) throws ImageException {

        try {
            TIFFEncodeParam tep = new TIFFEncodeParam();

            // Pages after the first are decoded up front and handed to the encoder as extra
            // images, so all of them are held in memory together. Every page is reduced
            // to 1 bit here.
            if (fs.length > 1) {
                BufferedImage bi = null;
                ArrayList al = new ArrayList();
                for (int i = 1; i < fs.length; i++) {
                    
                    BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                    int w = image.getWidth();
                    // Any width other than 1728, 2048 or 2482 is rescaled to 1728 wide; for
                    // example a 2550-pixel page becomes 1728 wide, while a 2048-pixel page is left
                    // alone.
                    if (w != 1728 &&
                        w != 2048 &&
                        w != 2482) {
                        
                        image = ImageUtility.scaleWidth(1728, image);
                        
                    }
                    
                    if (colorFormat != null) {
                        
                        BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                        
                        if (bim != image) {
                                
                            image.flush();
                            image = bim;
                            
                        }
                    }
                    
                    // Pages still above 1 bit after any color conversion are reduced with
                    // convertTo1BitColor, and the wider image is flushed.
                    if (image.getColorModel().getPixelSize() > 1) {
                        BufferedImage newImage = ImageUtility.convertTo1BitColor(image);
                        image.flush();
                        image = newImage;
                    }
                    
                    bi = image;
                    al.add(bi);
                }

                // The extra pages are wrapped in an ArrayIterator over the list, in file order.
                Iterator it = new ArrayIterator(al.toArray());
                tep.setExtraImages(it);
            }

            int bitDepth = 1;
            // The first file is decoded only after all extra pages, and it goes through the same
            // width and 1-bit steps.
            BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[0].getCanonicalPath());
            int w = image.getWidth();
            if (w != 1728 &&
                w != 2048 &&
                w != 2482) {
                
                image = ImageUtility.scaleWidth(1728, image);
                
            }
            
            ColorModel cm = image.getColorModel();
            bitDepth = cm.getPixelSize();
            if (bitDepth > 1) {
                BufferedImage newImage = ImageUtility.convertTo1BitColor(image);
                image.flush();
                image = newImage;
            }

            // Compression type 3: CCITT Group 3 (2D).
            tep.setCompression(BaselineTIFFTagSet.COMPRESSION_CCITT_T_4);
            // Strips are written, not tiles.
            tep.setWriteTiled(false);
            ImageEncoder ie = null;
            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ie = new TIFFImageEncoder(bos, tep);
            TIFFImageEncoder ti = (TIFFImageEncoder)ie;
            // Resolution is fixed here, unlike encodeToTiffFile, which takes both values as
            // arguments.
            ti.setXResolution(204);
            ti.setYResolution(196);
            try {
                ie.encode(image);
                bos.flush();
            } catch (OutOfMemoryError e) {
                throw new IOException("Not enough heap memory is available to encode the image in TIFF-F format.");
            } finally {
                // Cleanup errors are ignored so they cannot hide a result or an exception already
                // raised.
                try {
                    image.flush();
                    bos.flush();
                    bos.close();
                    fos.close();
                } catch (Throwable t) {
                }
            }
        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }
    }
    
    
    /**
     * Multi-page TIFF through the TIFFImageEncoder codec with caller-chosen resolution. Later
     * files become extra images, changed only by colorFormat, and pages are neither rescaled nor
     * reduced to 1 bit. Compression for the whole file is chosen from the first page alone:
     * PackBits above 1 bit and CCITT T.6 for 1 bit.
     */
    public static void 
    encodeToTiffFile (File[] fs, 
                      String outputFile, 
                      int maxSize, 
                      String colorFormat,
                      int xRes,
                      int yRes) throws ImageException {

        try {
            TIFFEncodeParam tep = new TIFFEncodeParam();

            if (fs.length > 1) {
                BufferedImage bi = null;
                ArrayList al = new ArrayList();
                for (int i = 1; i < fs.length; i++) {
                    
                    BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[i].getCanonicalPath());
                    image.getWidth();
                    
                    if (colorFormat != null) {
                        
                        BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                        
                        if (bim != image) {
                                
                            image.flush();
                            image = bim;
                            
                        }
                    }
                    
                    bi = image;
                    al.add(bi);
                }

                Iterator it = new ArrayIterator(al.toArray());
                tep.setExtraImages(it);
            }

            int bitDepth = 1;
            BufferedImage image = JAIDecoderUtility.decodeAsBuffered(fs[0].getCanonicalPath());
            image.getWidth();
            
            ColorModel cm = image.getColorModel();
            bitDepth = cm.getPixelSize();
            // Example: a 24-bit first page selects PackBits for the whole encoder, even if every
            // later page is 1-bit.
            TIFFEncodeParam wParam = tep;
            if (bitDepth > 1) {
                // PackBits.
                wParam.setCompression(BaselineTIFFTagSet.COMPRESSION_PACKBITS);
            } else {
                // CCITT Group 4.
                wParam.setCompression(BaselineTIFFTagSet.COMPRESSION_CCITT_T_6);
            }
            
            tep.setWriteTiled(false);
            ImageEncoder ie = null;
            FileOutputStream fos = new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ie = new TIFFImageEncoder(bos, tep);
            TIFFImageEncoder ti = (TIFFImageEncoder)ie;
            ti.setXResolution(xRes);
            ti.setYResolution(yRes);
            
            try {
                ie.encode(image);
                bos.flush();
            } catch (OutOfMemoryError e) {
                // As in encodeToTiffFFile, an OutOfMemoryError becomes an IOException and then an
                // ImageException.
                throw new IOException("Not enough heap memory is available to encode the image in TIFF format.");
            } finally {
                try {
                    image.flush();
                    bos.flush();
                    bos.close();
                    fos.close();
                } catch (Throwable t) {
                }
            }
        } catch (IOException ioe) {
            throw new ImageException (ioe.getMessage(), ioe);
        }
    }
    
    
    
    /**
     * Command-line converter: reads args[0], encodes it to the format named by args[1] through
     * encode(byte[], String), writes args[2], and prints the elapsed milliseconds from
     * TimerUtility.
     */
    public static void
    main(String[] args) {
        
        try {
            
            // Fewer than three arguments print the usage line and return without converting.
            if (args.length < 3) {
                
                System.out.println("Usage:java com.brivolor.imaging.JAIEncoderUtility INPUTFILENAME OUTPUT_FORMAT OUTPUTFILENAME");
                return;
                
            }

            TimerUtility.startTimer();

            byte[] imageBytes = FileUtility.read(args[0]);
            byte[] result = encode (imageBytes, args[1]);
            FileUtility.write(args[2], result);

            System.out.println("Time to convert: " + TimerUtility.stopTimer() + " milliseconds.");
            
        } catch (Throwable t) {
            // Failures are printed rather than rethrown, so main itself never throws.
            t.printStackTrace();
        }
    }
}
