/*
 * Decodes image data into BufferedImages, converts between image formats, and turns PDFs into
 * images, multi-page TIFFs and animated GIFs, or multi-page TIFFs into PDFs. The format is found
 * by sniffing header bytes with getImageFormat, which needs at least 14 bytes; stream callers peek
 * 15 bytes using mark and reset, so their streams must support marking. PDF work is routed by the
 * static pdfDecoderPlugin: "pdf2tiff" runs PDF2TIFF as a separate process, "pdf2tiffdirect" calls
 * it inside this JVM, and any other value renders pages with PDFRenderer at a scale taken from
 * pdfExtractionDPI. These settings are plain static fields shared by every caller in the JVM.
 */
package com.brivolor.imaging;

import com.brivolor.engine.Engine;
import com.brivolor.exception.ImageException;
import com.brivolor.imaging.codecs.AnimatedGifEncoder;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.storage.ImportEngine;
import com.brivolor.storage.ImportListener;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileCacheImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**This class contains utility methods for converting or decoding various
   standard image formats.*/
public abstract class JAIDecoderUtility
{
  /**The DPI used when rendering PDF pages.  Pages are scaled by this value
     divided by 72.*/
  public static int pdfExtractionDPI = 200;
  
  /**
   * Selects the PDF conversion route. The PDF methods compare it case-insensitively against
   * "pdf2tiff" and "pdf2tiffdirect", reset it to this default when it is null, and send any other
   * value to the PDFRenderer code paths. Because it is static, one setting governs every caller.
   */
  private static String pdfDecoderPlugin = "pdf2tiffdirect";
  /**
   * Program or command line for the external converter. While it is null, the first plugin run
   * fills it with FileUtility's working directory and keeps that value for later calls.
   */
  private static String pdfDecoderPluginPath = null;
  
  /**Set the extraction DPI of PDF images.  Values below 72 reset it to 200.*/
  public static void setPDFExtractionDPI (int value)
  { if (value < 72) value = 200;
    // No upper bound is applied. A value of 72 gives a render scale of exactly 1, and 144 gives a
    // scale of 2.
    pdfExtractionDPI = value;
  }
  public static int getPDFExtractionDPI () { return pdfExtractionDPI; }
  
  /**Set the pdf decoder plugin being used.  Valid values include 
     'pdf2tiffDirect', 'pdf2tiff' and 'none'.  The default value is
     'pdf2tiffDirect'.<br><br>
     
     The 'pdf2tiffDirect' value converts a PDF file through direct
     in-memory calls to PDF2TIFF.<br><br>
     
     The 'pdf2tiff' value executes an external decoder program outside
     of the JVM, located by the 'pdfDecoderPluginPath' property.  This may
     be a native program or a Java command.<br><br>
     
     Any other value, such as 'none', forces the utility to convert all PDF
     files with the PDFRenderer library.*/
  public static void setPDFDecoderPlugin (String value)
  { pdfDecoderPlugin = value;
  }
  public static String getPDFDecoderPlugin() { return pdfDecoderPlugin; }
  
  /**Sets the file path and name to the PDF to TIFF decoder program used
     for PDF conversions outside of the JVM in a separated process.*/
  public static void setPDFDecoderPluginPath (String value)
  { pdfDecoderPluginPath = value;
  }
  public static String getPDFDecoderPluginPath() { return pdfDecoderPluginPath; }

  /**
   * Derives the pixels-per-point factor from pdfExtractionDPI. The floor of 1 still matters
   * because the public field can be assigned below 72 directly, bypassing the setter. At 144 DPI
   * it returns 2.0, so a 612 by 792 point page renders at 1224 by 1584 pixels.
   */
  private static float getPDFExtractionScale ()
  { float v = pdfExtractionDPI/72f;
    if (v < 1) v = 1;
    return v;
  }
  
  /**
   * Returns false only for a non-null name ending, case-insensitively, in one of the listed image
   * extensions; null and any other ending give true. For example "Scan.TIF" gives false, while
   * "scan.tif.bak" gives true.
   */
  public static boolean isNotValidExtension (String name)
  { if (name != null)
    { name = name.toLowerCase();
      if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")
        || name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".pnm")
        || name.endsWith(".bmp") || name.endsWith(".jp2") || name.endsWith(".png"))
        return false;
    }
    return true;
  }
  
  /**Attempts to correct the file name / extension of a file which has an
     incorrect or missing extension.  If the file extension is incorrect,
     the file is checked against internal file formats and if the file's
     format is recognized, the file name extension is re-written.  The new
     file name is then returned.*/
  public static String fixFileExtension (String fileName, String name)
  { if (isNotValidExtension(name))
    { try
      { byte[] buffer = FileUtility.read(fileName, 15L);
        // Only the first 15 header bytes are read. An unrecognized or too-short header makes
        // getImageFormat throw, and the catch logs it, leaving the name unchanged. FPX and PDF
        // headers are recognized, but no branch appends an extension for them.
        ImageFormat imf = getImageFormat(buffer);
        // The extension is appended, not substituted, so "scan.dat" holding a PNG becomes
        // "scan.dat.png".
        if (imf == ImageFormat.JPEG)
          name = name + ".jpg";
        else if (imf == ImageFormat.BMP)
          name = name + ".bmp";
        else if (imf == ImageFormat.GIF)
          name = name + ".gif";
        else if (imf == ImageFormat.JPEG2000)
          name = name + ".jp2";
        else if (imf == ImageFormat.PNG)
          name = name + ".png";
        else if (imf == ImageFormat.PNM)
          name = name + ".pnm";
        else if (imf == ImageFormat.TIFF)
          name = name + ".tif";
      }
      catch (Throwable t) { Engine.log(t); }
    }
    // A name that already passed the extension check is returned as is, without the file being
    // read.
    return name;
  }
  
  /**Decode or interpret the image file data as a BufferedImage.*/
  public static final BufferedImage decodeAsBuffered (String fileName)
    throws ImageException
  { try
    { byte[] bytes = FileUtility.read(fileName);
      // Loads the whole file into memory so the byte-array decoder can detect a PDF header; PDF
      // input yields its first page.
      return decodeAsBuffered(bytes, true);
    }
    catch (Throwable ioe) { throw new ImageException(ioe.getMessage(), ioe); }
  }

  /**Decode or interpret the image file data as a BufferedImage.*/
  public static final BufferedImage decodeAsBufferedFileStream (String fileName)
    throws ImageException
  { FileInputStream fis = null;
    BufferedInputStream bis = null;
    try
    { fis = new FileInputStream(fileName);
      // The buffered wrapper supplies the mark/reset support that the stream decoder uses to peek
      // at the header and rewind.
      bis = new BufferedInputStream(fis);
      return decodeAsBuffered(bis, true);
    }
    catch (Throwable ioe) { throw new ImageException(ioe.getMessage(), ioe); }
    finally
    { if (bis != null) try { bis.close(); } catch (Throwable t) { }
      if (fis != null) try { fis.close(); } catch (Throwable t) { }
    }
  }

  /**Decode or interpret the image file data as a BufferedImage.*/
  public static final BufferedImage decodeAsBuffered (byte[] bytes)
    throws ImageException
  { return decodeAsBuffered(bytes, true);
  }

  /**
   * Unlike the byte-array path, the stream path has no PDF branch, so PDF input goes straight to
   * ImageIO.
   */
  private static final BufferedImage decodeAsBuffered (InputStream is)
    throws ImageException
  { return decodeAsBuffered(is, true);
  }
  
  /**Simply converts one image format to another.*/
  public static final void convertImageFormat (String inFile, String file,
    String outputMimeType) throws ImageException
  { String[] files = new String[] { file };
    // Wraps the single target in a one-element array so the multi-page overload's naming rules
    // apply.
    convertImageFormat(inFile, files, outputMimeType);
  }
  
  /**Simply converts one image format to another.  The list of file names
     of pages are for multi-page formats which support this feature.*/
  public static final void convertImageFormat (String inFile, String[] files,
    String outputMimeType) throws ImageException
  { FileInputStream fis = null;
    BufferedInputStream bis = null;
    try
    { fis = new FileInputStream(inFile);
      // Only failures while opening the file are wrapped here. The conversion call sits outside
      // this try, so its own ImageException passes through unchanged.
      bis = new BufferedInputStream(fis);
    }
    catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
    // Closing the buffered stream also closes the file stream beneath it, on success and on
    // failure.
    try { convertImageFormat(bis, files, outputMimeType); }
    finally
    { try { bis.close(); } catch (Throwable t) { }
    }
  }

  /**Simply converts one image format to another.*/
  public static final void convertImageFormat (InputStream is, String file,
    String outputMimeType) throws ImageException
  { String[] files = new String[] { file };
    convertImageFormat(is, files, outputMimeType);
  }

  /**Simply converts one image format to another.  The list of file names
     of pages are for multi-page formats which support this feature.*/
  public static final void convertImageFormat (InputStream is, String[] files,
    String outputMimeType) throws ImageException
  { ImageReader iReader = null;
    ImageInputStream iis = null;
    ImageWriter iWriter = null;
    ImageOutputStream ios = null;
    String type = null;

    try
    { is.mark(20);
      byte[] bt = new byte[15];
      is.read(bt, 0, 15);
      is.reset();
      // An unrecognized header throws here and is rewrapped by the outer catch. FPX is recognized
      // but maps to no MIME type, so type stays null for the reader lookup below and that lookup
      // fails.
      ImageFormat fileFormat = getImageFormat(bt);
      if (fileFormat == ImageFormat.JPEG)
        type = "image/jpeg";
      else if (fileFormat == ImageFormat.PNG)
        type = "image/png";
      else if (fileFormat == ImageFormat.PNM)
        type = "image/pnm";
      else if (fileFormat == ImageFormat.JPEG2000)
        type = "image/jpeg2000";
      else if (fileFormat == ImageFormat.TIFF)
        type = "image/tiff";
      else if (fileFormat == ImageFormat.BMP)
        type = "image/bmp";
      else if (fileFormat == ImageFormat.GIF)
        type = "image/gif";
      else if (fileFormat == ImageFormat.PDF)
      { byte[] rb = ArrayUtility.inputStreamToByteArray(is);
        // A TIFF target with more than one name gets a single multi-page TIFF of all pages,
        // written only to files[0]. Every other case goes through PDFToFiles and the configured
        // plugin, which can spread pages over the names.
        if (outputMimeType.equalsIgnoreCase("image/tiff")
          && files.length > 1)
        { byte[] res = PDFToImage(rb, "tiff");
          FileUtility.write(files[0], res);
          return;
        }
        PDFToFiles(rb, outputMimeType, files);
        return;
      }
      // The image input stream wraps the caller's stream, now rewound to its start by the reset
      // above.
      iis = ImageIO.createImageInputStream(is);
      Iterator it = ImageIO.getImageReadersByMIMEType(type);
      // Takes the first registered reader for the MIME type. When none is registered, next()
      // throws on the empty iterator and the method fails with an ImageException.
      iReader = (ImageReader) it.next();
      iReader.setInput(iis);
      boolean isTiled = iReader.isImageTiled(0);
      // Only image index 0 is measured and read, so later pages of a multi-page source are not
      // copied.
      int w = iReader.getWidth(0);
      int h = iReader.getHeight(0);
      Rectangle rect = null;
      ImageReadParam irp = iReader.getDefaultReadParam();

      try
      { ios = new FileImageOutputStream(new File(files[0]));
      }
      catch (Throwable t2)
      { throw new ImageException(t2.getMessage(), t2);
      }
      Iterator it2 = ImageIO.getImageWritersByMIMEType(outputMimeType);
      // First writer registered for the requested output MIME type; an empty iterator fails the
      // same way as the reader lookup.
      iWriter = (ImageWriter) it2.next();
      iWriter.setOutput(ios);
      ImageWriteParam iwp = iWriter.getDefaultWriteParam();

      // The image is copied as one strip covering its full height.
      int curY = 0;
      int inc = h;
      boolean big = (true);
      // Trace for h = 1000: the first pass reads the rectangle (0, 0, w, 1000), writes it, and
      // moves curY to 1000. The second pass computes inc = 0 and breaks. For h = 0 the first pass
      // breaks before reading, so no image is written to the output.
      while (curY <= h)
      { if ((curY + inc) > h) /* Last rect may be smaller. */
          inc = h - curY;
        if (inc <= 0) break;
        rect = new Rectangle(0, curY, w, inc);
        curY += inc;

        irp.setSourceRegion(rect);
        BufferedImage bi = iReader.read(0, irp);
        IIOImage ioo = new IIOImage(bi, null, null);
        if (!big) iWriter.prepareReplacePixels(0, rect);
        // The first pass writes a complete image with write(), which creates the image in the
        // output stream.
        if (big)
        { try { iWriter.write(null, ioo, iwp); }
          catch (Throwable t2)
          { t2.printStackTrace();
            throw new ImageException(t2.getMessage(), t2);
          }
        }
        else
          iWriter.replacePixels(bi, null);
        if (!big)
          iWriter.endReplacePixels();

        big = false;
        // Each strip's image and the output stream are flushed once the strip is written.
        bi.flush();
        ios.flush();
      }
      System.gc();
    }
    catch (Throwable t)
    { throw new ImageException(t.getMessage(), t);
    }
    finally
    { if (iReader != null) iReader.dispose();
      if (iWriter != null) iWriter.dispose();
      if (iis != null) try { iis.close(); } catch (Throwable t) { }
      if (ios != null) try { ios.close(); } catch (Throwable t) { }
    }
  }

  /**
   * Decodes from a mark-supporting stream. The header is sniffed first, then ImageIO reads through
   * a disk-cached stream. The AWT Toolkit is tried only if that read throws and the header was
   * JPEG or GIF.
   */
  private static final BufferedImage decodeAsBuffered (InputStream is,
    boolean checkImageFormat) throws ImageException
  { BufferedImage bi = null;
    byte[] bt = null;
    ImageFormat imageFormat = null;
    FileCacheImageInputStream ios = null;
    try
    { /*
      NOTE: The following code is used to test if the image format is not
      in a known list and then perform alternative methods to attempt to
      decode the image.*/
      is.mark(20);
      bt = new byte[15];
      is.read(bt, 0, 15);
      is.reset();
      // An unrecognized header throws here, leaving imageFormat null, so the catch below has no
      // fallback and rethrows.
      imageFormat = getImageFormat(bt);

      try
      { String tmpDir = FileUtility.getTempDirectory();
        File f = new File(tmpDir);
        if (!f.exists())
        { FileUtility.createDirectory(tmpDir);
          f.mkdir();
        }
        ios = new FileCacheImageInputStream(is, f);
      }
      catch (ThreadDeath tdd) { throw tdd; }
      catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
      // ImageIO.read returns null when no installed reader accepts the data. That null is returned
      // to the caller rather than raised.
      bi = ImageIO.read(ios);
    }
    catch (ThreadDeath tdd) { throw tdd; }
    catch (Throwable ioe)
    { if (imageFormat == ImageFormat.JPEG || imageFormat == ImageFormat.GIF)
      { try
        { byte[] bytes = ArrayUtility.inputStreamToByteArray(is);
          Image im = Toolkit.getDefaultToolkit().createImage(bytes);
          if (im instanceof BufferedImage)
            bi = (BufferedImage) im;
          else
          { bi = (BufferedImage) ImageUtility.makeCopyOfImage(im);
            im.flush();
          }
        }
        catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
      }
      // When no image was decoded, the original ImageIO error is reported, not the fallback's.
      if (bi == null) throw new ImageException(ioe.getMessage(), ioe);
    }
    finally
    { if (ios != null) try { ios.close(); } catch (Throwable t) { }
    }
    return bi;
  }

  /**
   * Byte-array counterpart of the stream decoder. PDF headers are rendered instead, returning page
   * 1 through PDFToBufferedImage; all other data takes the same ImageIO-then-Toolkit route.
   */
  private static final BufferedImage decodeAsBuffered (byte[] bytes,
    boolean checkImageFormat) throws ImageException
  { /*
    NOTE: The following code is used to test if the image format is not
    in a known list and then perform alternative methods to attempt to
    decode the image.*/
    BufferedImage bi = null;
    // This call sits outside the try, so an unrecognized header, or one shorter than 14 bytes,
    // throws straight to the caller and no decoder is tried.
    ImageFormat imageFormat = getImageFormat(bytes);
    if (imageFormat != null && imageFormat == ImageFormat.PDF)
      return PDFToBufferedImage(bytes, 1);

    try
    { ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      BufferedInputStream bis = new BufferedInputStream(bais);
      FileCacheImageInputStream ios = null;

      try
      { String tmpDir = FileUtility.getTempDirectory();
        File f = new File(tmpDir);
        if (!f.exists())
        { FileUtility.createDirectory(tmpDir);
          f.mkdir();
        }
        // Even in-memory bytes pass through a disk cache stream, so the temp directory must exist
        // or be creatable.
        ios = new FileCacheImageInputStream(bis, f);
      }
      catch (ThreadDeath tdd) { throw tdd; }
      catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
      bi = ImageIO.read(ios);
    }
    catch (ThreadDeath tdd) { throw tdd; }
    catch (Throwable ioe)
    { if (imageFormat == ImageFormat.JPEG || imageFormat == ImageFormat.GIF)
      { try
        { Image im = Toolkit.getDefaultToolkit().createImage(bytes);
          if (im instanceof BufferedImage)
            bi = (BufferedImage) im;
          else
          { bi = (BufferedImage) ImageUtility.makeCopyOfImage(im);
            im.flush();
          }
        }
        catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
      }
      // As in the stream version, only a failed fallback leaves bi null, and then the ImageIO
      // error is reported.
      if (bi == null) throw new ImageException(ioe.getMessage(), ioe);
    }
    return bi;
  }

  /**
   * Boolean twin of getImageFormat: it runs the same header tests in the same order. It returns
   * true wherever getImageFormat would return a format, FPX and PDF included, and false where
   * getImageFormat would throw. The two methods must be edited together to stay in agreement.
   */
  public static final boolean isValidImageFormat (byte[] buffer)
  { if (buffer == null || buffer.length < 14)
      return false;

    if (buffer[0] == (byte) 0x89 && buffer[1] == (byte) 0x50
      && buffer[2] == (byte) 0x4E && buffer[3] == (byte) 0x47)
      return true;
    else if (buffer[0] == (byte) 0x49 && buffer[1] == (byte) 0x49
      || buffer[0] == (byte) 0x4D && buffer[1] == (byte) 0x4D)
      return true;
    else if ((buffer[6] == (byte) 0x4A && buffer[7] == (byte) 0x46
      && buffer[8] == (byte) 0x49 && buffer[9] == (byte) 0x46)
      || (buffer[12] == (byte) 0x4D && buffer[13] == (byte) 0x4D))
      return true;
    else if (buffer[6] == (byte) 0x45 && buffer[7] == (byte) 0x78
      && buffer[8] == (byte) 0x69 && buffer[9] == (byte) 0x66)
      return true;
    else if ((buffer[4] == (byte) 0x6A && buffer[5] == (byte) 0x50)
      || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0x4F
      && buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0x51))
      return true;
    else if (buffer[0] == (byte) 0x42 && buffer[1] == (byte) 0x4D)
      return true;
    else if (buffer[0] == (byte) 0x47 && buffer[1] == (byte) 0x49 && buffer[2] == (byte) 0x46)
      return true;
    else if (buffer[0] == (byte) 0xD0 && buffer[1] == (byte) 0xCF && buffer[2] == (byte) 0x11
        && buffer[3] == (byte) 0xE0)
      return true;
    else if (buffer[1] == (byte) 0x50 && buffer[2] == (byte) 0x44
        && buffer[3] == (byte) 0x46)
      return true;
    return false;
  }

  /**Returns the image format of the given header bytes.  An ImageException
     is thrown when the buffer bytes are not a known image format.*/
  public static final ImageFormat getImageFormat (byte[] buffer)
    throws ImageException
  { if (buffer == null || buffer.length < 14)
      throw new ImageException("Unrecognizable image format.");

    // Tests run in a fixed order and the first match wins, so an earlier branch shadows any later
    // branch the same bytes would also match. The JPEG tests read up to index 13, which is why 14
    // bytes are the minimum.
    if (buffer[0] == (byte) 0x89 && buffer[1] == (byte) 0x50
      && buffer[2] == (byte) 0x4E && buffer[3] == (byte) 0x47)
      return ImageFormat.PNG;
    else if (buffer[0] == (byte) 0x49 && buffer[1] == (byte) 0x49
      || buffer[0] == (byte) 0x4D && buffer[1] == (byte) 0x4D)
      return ImageFormat.TIFF;
    else if ((buffer[6] == (byte) 0x4A && buffer[7] == (byte) 0x46
      && buffer[8] == (byte) 0x49 && buffer[9] == (byte) 0x46)
      || (buffer[12] == (byte) 0x4D && buffer[13] == (byte) 0x4D))
      return ImageFormat.JPEG;
    else if (buffer[6] == (byte) 0x45 && buffer[7] == (byte) 0x78
      && buffer[8] == (byte) 0x69 && buffer[9] == (byte) 0x66)
      return ImageFormat.JPEG;
    else if ((buffer[4] == (byte) 0x6A && buffer[5] == (byte) 0x50)
      || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0x4F
      && buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0x51))
      return ImageFormat.JPEG2000;
    else if (buffer[0] == (byte) 0x42 && buffer[1] == (byte) 0x4D)
      return ImageFormat.BMP;
    else if (buffer[0] == (byte) 0x47 && buffer[1] == (byte) 0x49
      && buffer[2] == (byte) 0x46)
      return ImageFormat.GIF;
    else if (buffer[0] == (byte) 0xD0 && buffer[1] == (byte) 0xCF
      && buffer[2] == (byte) 0x11 && buffer[3] == (byte) 0xE0)
      return ImageFormat.FPX;
    else if (buffer[1] == (byte) 0x50 && buffer[2] == (byte) 0x44
      && buffer[3] == (byte) 0x46)
      return ImageFormat.PDF;

    throw new ImageException("Unrecognizable image format.");
  }

  /**This method returns the number of pages within a PDF using the SUN open
     source PDF library.*/
  public static int getPDFPageCount (byte[] bai)
    throws ImageException
  { try
    { int pc = 0;
      // The array is wrapped, not copied, so the PDF parser reads the caller's bytes directly.
      ByteBuffer buf = ByteBuffer.wrap(bai);
      PDFFile pdffile = new PDFFile(buf);
      pc = pdffile.getNumPages();
      return pc;
    }
    catch (Throwable e)
    { // Fall back to PDFUtility.
      // Any failure of the PDFFile parse, including a runtime error, falls back to PDFUtility. If
      // that also fails, only PDFUtility's error is reported.
      try
      { return PDFUtility.getNumberOfPages(bai);
      }
      catch (Throwable t)
      { throw new ImageException(t.getMessage(), t);
      }
    }
  }

  /**This method returns the number of pages within a PDF using the SUN open
     source PDF library.*/
  public static int getPDFPageCount (String fileName)
    throws ImageException
  { try
    { int pc = 0;
      File file = new File(fileName);
      // The file is memory-mapped read-only instead of being read into an array. The
      // RandomAccessFile is closed in the finally, whether or not the count succeeded.
      RandomAccessFile raf = new RandomAccessFile(file, "r");
      try
      { FileChannel channel = raf.getChannel();
        ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        PDFFile pdffile = new PDFFile(buf);
        pc = pdffile.getNumPages();
        return pc;
      }
      finally
      { try { raf.close(); } catch (IOException ioe) {}
      }
    }
    catch (Throwable e)
    { // Fall back to PDFUtility.
      try
      { byte[] bai = FileUtility.read(fileName);
        return PDFUtility.getNumberOfPages(bai);
      }
      catch (Throwable t)
      { throw new ImageException(t.getMessage(), t);
      }
    }
  }

  /**
   * Convenience overload with no size limit (0) and no color conversion.
   */
  public static void PDFToFiles (byte[] bai, String imageType,
    String[] fileNames) throws ImageException
  { PDFToFiles(bai, imageType, fileNames, 0);
  }

  /**
   * Passes a null color format, which leaves pages rendered by PDFRenderer in their original RGB
   * model.
   */
  public static void PDFToFiles (byte[] bai, String imageType,
    String[] fileNames, int maxSize) throws ImageException
  { PDFToFiles(bai, imageType, fileNames, maxSize, null);
  }

  /**
   * The six-argument form runs PDF2TIFF inside this JVM (asProcess false).
   */
  private static void executePDF2TIFFPlugin (byte[] bai, String imageType,
    String fileName, String[] fileNames, int maxSize, String colorFormat)
    throws ImageException
  { executePDF2TIFFPlugin(bai, imageType, fileName, fileNames, maxSize, colorFormat, false);
  }

  /**Reads the given stream to its end on a background thread and closes it.*/
  private static void drainStream (final InputStream in)
  { Thread t = new Thread()
    { public void run()
      { try
        { byte[] b = new byte[4096];
          // Reads until end of stream and discards the data. An IOException just ends the loop,
          // and the stream is closed either way.
          while (in.read(b) >= 0) { }
        }
        catch (IOException ioe) { }
        finally
        { try { in.close(); } catch (IOException ioe) { }
        }
      }
    };
    // A daemon thread, so a child that keeps its output open cannot keep the JVM running.
    t.setDaemon(true);
    t.start();
  }
  
  /**
   * Converts PDF bytes to a multi-page TIFF with PDF2TIFF, either as a separate process or through
   * its main method in this JVM. It then moves the TIFF into place or splits it into per-page
   * files of the requested type. The PDF goes to a temp file, which is always deleted, and the
   * TIFF is produced at fileNames[0] plus ".tmp", which is deleted unless it was moved.
   */
  private static void executePDF2TIFFPlugin (byte[] bai, String imageType,
    String fileName, String[] fileNames, int maxSize, String colorFormat,
    boolean asProcess)
    throws ImageException
  { String tf = FileUtility.getTempFileName();
    String in = fileNames[0]+".tmp";
    try
    { if (pdfDecoderPluginPath == null)
        pdfDecoderPluginPath = FileUtility.getWorkingDirectory();
      boolean doubleQuotes = true;
      // A path starting with "java " or containing "java.exe " is taken as a full command line to
      // be split into tokens. Anything else is taken as one executable path and is quoted in the
      // command string built below.
      if (pdfDecoderPluginPath.toLowerCase().indexOf("java ") == 0
        || pdfDecoderPluginPath.toLowerCase().indexOf("java.exe ") >= 0)
        doubleQuotes = false;
      String command = "";
      if (doubleQuotes) command += "\"";
      command += pdfDecoderPluginPath;
      if (doubleQuotes) command += "\"";
      command += " \"";
      command += tf;
      command += "\" \"";
      command += in;
      command += "\"";
      // The PDF is written to the temp file before the command runs, because the converter takes
      // file paths rather than data.
      FileUtility.write(tf, bai);
      // The converter runs from the directory holding the plugin path, or from the working
      // directory when that parent is null or missing. A command line such as "java -jar p.jar"
      // has no parent directory, so it runs from the working directory.
      File f = new File(pdfDecoderPluginPath).getParentFile();
      File parent = null;
      if (f == null || !f.exists())
        parent = new File(FileUtility.getWorkingDirectory());
      else
        parent = f;
      String[] args = null;
      if (!doubleQuotes)
      { ArrayList al = new ArrayList();
        boolean inQuote = false;
        String current = "";
        // Splits on spaces outside double quotes; a closing quote ends a token, and i++ skips the
        // space after it. For java -jar p.jar "/t/a" "/o/x.tmp", the tokens are java, -jar, p.jar,
        // /t/a and /o/x.tmp.
        for (int i = 0; i < command.length(); i++)
        { if (!inQuote)
          { if (command.charAt(i) == '\"')
            { inQuote = true;
              if (current.length() > 0)
              { al.add(current);
                current = "";
              }
            }
            else if (command.charAt(i) == ' ')
            { al.add(current);
              current = "";
            }
            else
              current += command.substring(i, i+1);
          }
          else
          { if (command.charAt(i) == '\"')
            { inQuote = false;
              al.add(current);
              i++;
              current = "";
            }
            else
              current += command.substring(i, i+1);
          }
        }
        args = (String[]) al.toArray(new String[0]);
      }
      else
      { args = new String[3];
        args[0] = pdfDecoderPluginPath;
        args[1] = tf;
        args[2] = in;
      }

      // Stays 0 on the in-process route, so that route counts as successful unless PDF2TIFF.main
      // throws.
      int wait = 0;
      
      if (asProcess)
      { String l = "Executing PDF2TIFF: '";
        for (int i = 0; i < args.length; i++)
          l += "\n" + args[i];
        l += "' from working directory '" +parent.getCanonicalPath() + "'";

        Engine.log(l);
        // Runs with the inherited environment (null) and the chosen working directory. Standard
        // input is closed at once, and both output streams are drained on their own threads so the
        // child cannot stall on a full pipe before waitFor returns its exit code.
        Process p = Runtime.getRuntime().exec(args, null, parent);
        try { p.getOutputStream().close(); } catch (IOException ioe) { }
        drainStream(p.getInputStream());
        drainStream(p.getErrorStream());
        wait = p.waitFor();
      }
      else
      { String[] newArgs = new String[3];
        newArgs[0] = tf;
        newArgs[1] = in;
        newArgs[2] = "false";
        PDF2TIFF.main(newArgs);
      }

      try
      { if (wait != 0)
        { throw new ImageException("Execution of '" + pdfDecoderPluginPath
            + "' failed to run successfully.  Exit code: " + wait);
        }
        else
        { if (imageType.equalsIgnoreCase("image/tiff"))
          { try { FileUtility.delete(fileNames[0]); } catch (Throwable t2) {}
            FileUtility.move(in, fileName);
            in = null;
          }
          else
          { byte[] bs = FileUtility.read(in);
            // An unrecognized MIME type throws here, before any page is written.
            ImageFormat imf = getImageFormat(imageType);
            int pages = ImageUtility.getTIFFNumPages(bs);
            for (int i = 0; i < pages; i++)
            { BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(bs, i);
              try
              { String s = null;
                if (i > fileNames.length - 1)
                  s = fileNames[0]+"."+i;
                else
                  s = fileNames[i];
                // The page image is flushed in the finally even if encoding throws, and that error
                // then ends the loop.
                JAIEncoderUtility.encodeToFile(image, imf, s);
              }
              finally
              { image.flush();
              }
            }
          }
        }
      }
      finally
      { if (in != null)
        { try { FileUtility.delete(in); } catch (Throwable t2) {}
        }
      }
    }
    catch (Throwable ioe)
    { throw new ImageException("Error executing '" + pdfDecoderPluginPath
        + "': " + ioe.getMessage(), ioe);
    }
    finally
    { try { FileUtility.delete(tf); } catch (Throwable t) {}
    }
  }
  
  /**
   * Same conversion as the byte-array form, but the converter reads the caller's input file
   * directly, so nothing is written or deleted on the input side. In the TIFF case the target is
   * not deleted before the move, and pages are split from the temp file's path instead of from a
   * byte array.
   */
  private static void executePDF2TIFFPlugin (String inputFile, String imageType,
    String fileName, String[] fileNames, int maxSize, String colorFormat,
    boolean asProcess)
    throws ImageException
  { String tf = inputFile;
    // The converter's TIFF is written next to the first target name with ".tmp" appended.
    String in = fileNames[0]+".tmp";
    try
    { if (pdfDecoderPluginPath == null)
        pdfDecoderPluginPath = FileUtility.getWorkingDirectory();
      boolean doubleQuotes = true;
      if (pdfDecoderPluginPath.toLowerCase().indexOf("java ") == 0
        || pdfDecoderPluginPath.toLowerCase().indexOf("java.exe ") >= 0)
        doubleQuotes = false;
      String command = "";
      if (doubleQuotes) command += "\"";
      command += pdfDecoderPluginPath;
      if (doubleQuotes) command += "\"";
      command += " \"";
      command += tf;
      command += "\" \"";
      command += in;
      command += "\"";
      File f = new File(pdfDecoderPluginPath).getParentFile();
      File parent = null;
      if (f == null || !f.exists())
        parent = new File(FileUtility.getWorkingDirectory());
      else
        parent = f;
      String[] args = null;
      if (!doubleQuotes)
      { ArrayList al = new ArrayList();
        boolean inQuote = false;
        String current = "";
        for (int i = 0; i < command.length(); i++)
        { if (!inQuote)
          { if (command.charAt(i) == '\"')
            { inQuote = true;
              if (current.length() > 0)
              { al.add(current);
                current = "";
              }
            }
            else if (command.charAt(i) == ' ')
            { al.add(current);
              current = "";
            }
            else
              current += command.substring(i, i+1);
          }
          else
          { if (command.charAt(i) == '\"')
            { inQuote = false;
              al.add(current);
              i++;
              current = "";
            }
            else
              current += command.substring(i, i+1);
          }
        }
        args = (String[]) al.toArray(new String[0]);
      }
      else
      { args = new String[3];
        args[0] = pdfDecoderPluginPath;
        args[1] = tf;
        args[2] = in;
      }

      int wait = 0;
      
      if (asProcess)
      { String l = "Executing PDF2TIFF: '";
        for (int i = 0; i < args.length; i++)
          l += "\n" + args[i];
        l += "' from working directory '" +parent.getCanonicalPath() + "'";

        Engine.log(l);
        Process p = Runtime.getRuntime().exec(args, null, parent);
        try { p.getOutputStream().close(); } catch (IOException ioe) { }
        drainStream(p.getInputStream());
        drainStream(p.getErrorStream());
        wait = p.waitFor();
      }
      else
      { String[] newArgs = new String[3];
        newArgs[0] = tf;
        newArgs[1] = in;
        newArgs[2] = "false";
        PDF2TIFF.main(newArgs);
      }

      try
      { if (wait != 0)
        { throw new ImageException("Execution of '" + pdfDecoderPluginPath
            + "' failed to run successfully.  Exit code: " + wait);
        }
        else
        { if (imageType.equalsIgnoreCase("image/tiff"))
          { FileUtility.move(in, fileName);
            in = null;
          }
          else
          { ImageFormat imf = getImageFormat(imageType);
            // Page count and pages come from the temp TIFF's path rather than from bytes loaded
            // first.
            int pages = ImageUtility.getTIFFNumPages(in);
            for (int i = 0; i < pages; i++)
            { BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(in, i);
              try
              { String s = null;
                if (i > fileNames.length - 1)
                  s = fileNames[0]+"."+i;
                else
                  s = fileNames[i];
                JAIEncoderUtility.encodeToFile(image, imf, s);
              }
              finally
              { image.flush();
              }
            }
          }
        }
      }
      finally
      { if (in != null)
        { try { FileUtility.delete(in); } catch (Throwable t2) {}
        }
      }
    }
    catch (Throwable ioe)
    { throw new ImageException("Error executing '" + pdfDecoderPluginPath
        + "': " + ioe.getMessage(), ioe);
    }
  }

  /**
   * Plugin values are matched case-insensitively, and a null plugin is reset to the default and
   * stored. Both plugin paths write their TIFF to fileNames[0]. Any other value renders
   * with PDFRenderer.
   */
  public static void PDFToFiles (byte[] bai, String imageType,
    String[] fileNames, int maxSize, String colorFormat)
    throws ImageException
  { if (pdfDecoderPlugin == null)
      pdfDecoderPlugin = "pdf2tiffdirect";
    // Convert through the external PDF2TIFF program.
    if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff"))
    { executePDF2TIFFPlugin(bai, imageType, fileNames[0], fileNames,
        maxSize, colorFormat, true);
      return;
    }
    // If this action uses the direct method of PDF2TIFF
    else if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect"))
    { executePDF2TIFFPlugin(bai, imageType, fileNames[0], fileNames,
        maxSize, colorFormat, false);
      return;
    }

    // From here the PDF is rendered page by page with PDFRenderer. count tracks how many files
    // have been written, and it picks the target name.
    int count = 0;
    BufferedImage image = null;
    try
    { ByteBuffer buf = ByteBuffer.wrap(bai);
      // PDFFile numbers pages from 1, hence getPage(i + 1).
      PDFFile pdffile = new PDFFile(buf);
      int pc = 0;
      pc = pdffile.getNumPages();

      for (int i = 0; i < pc; i++)
      { PDFPage page = pdffile.getPage(i + 1);
        // The bounding box width and height are truncated to whole points and then scaled. At 144
        // DPI a 612 by 792 page gives a 1224 by 1584 RGB image.
        image = new BufferedImage(
          (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale()),
          BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Renders onto the full image over a white background. waitForFinish lets the page finish
        // loading before run() draws it on this thread.
        PDFRenderer renderer = new PDFRenderer(page, g2,
          new Rectangle(0, 0,
          (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale())),
          null, Color.WHITE);
        page.waitForFinish();
        renderer.run();
        try
        { if (maxSize > 0)
            image = ImageUtility.makeThumbnail(maxSize, image);
          if (colorFormat != null)
          { BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
            if (bim != image)
            { image.flush();
              image = bim;
            }
          }
          ImageFormat it = null;
          // MIME types are matched case-insensitively; any type not listed leaves it null when
          // handed to the encoder.
          if (imageType.equalsIgnoreCase("image/jpeg"))
            it = ImageFormat.JPEG;
          else if (imageType.equalsIgnoreCase("image/png"))
            it = ImageFormat.PNG;
          else if (imageType.equalsIgnoreCase("image/pnm"))
            it = ImageFormat.PNM;
          else if (imageType.equalsIgnoreCase("image/jpeg2000"))
            it = ImageFormat.JPEG2000;
          else if (imageType.equalsIgnoreCase("image/tiff"))
            it = ImageFormat.TIFF;
          else if (imageType.equalsIgnoreCase("image/bmp"))
            it = ImageFormat.BMP;
          // Names are used in order. Once they run out, the last name gets the page index
          // appended, so three pages with names [a.png, b.png] give a.png, b.png and b.png.2.
          String s = null;
          if (count < fileNames.length)
            s = fileNames[count];
          else
            s = fileNames[fileNames.length-1]+"."+String.valueOf(i);
          JAIEncoderUtility.encodeToFile(image, it,s);
          count++;
        }
        finally
        { if (image != null)
            image.flush();
        }
      }
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
  }
  
  /**Converts a multi-page TIFF image into a full featured PDF.  The PDF
     document is then written to the given file.  A maxSize restraint is set
     to control the maximum size of the ultimate images.  The colorFormat
     allows any of the image's pages to be converted to a different color
     format.*/
  public static void MultiPageTiffToPDFFile (byte[] bai, String fileName,
    int maxSize, String colorFormat, boolean scaleToFit)
    throws ImageException
  { byte[] bs = MultiPageTiffToPDF(bai, maxSize, colorFormat, scaleToFit);
    try
    { FileUtility.write(fileName, bs);
    }
    catch (IOException ioe) { throw new ImageException(ioe.getMessage(), ioe); }
  }
  
  /**Converts a multi-page TIFF image into a full featured PDF.  The PDF
     document is then returned as a byte array.  A maxSize restraint is set
     to control the maximum size of the ultimate images.  The colorFormat
     allows any of the image's pages to be converted to a different color
     format.*/
  public static byte[] MultiPageTiffToPDF (byte[] bai, int maxSize,
    String colorFormat, boolean scaleToFit)
    throws ImageException
  { Document pdf = null;
    PdfWriter pdfWriter = null;
    ByteArrayOutputStream baos = null;
    BufferedOutputStream bos = null;
    try
    { pdf = new Document();
      baos = new ByteArrayOutputStream();
      bos = new BufferedOutputStream(baos);
      // The writer is bound to the document before the document is opened, which happens with the
      // first page below.
      pdfWriter = PdfWriter.getInstance(pdf, bos);

      // Each TIFF page becomes one PDF page.
      int numPages = ImageUtility.getTIFFNumPages(bai);
      for (int z = 0; z < numPages; z++)
      { BufferedImage awtImage = ImageUtility.getTIFFPageAsBufferedImage(bai, z);
        try
        { if (awtImage == null)
            throw new ImageException("The supplied bytes could not be decoded as a TIFF.");

          // Change the size of the image.
          if (maxSize > 0)
            awtImage = ImageUtility.makeThumbnail(maxSize, awtImage);
          // Unlike the PDF rendering paths, this step also skips an empty color format string.
          if (colorFormat != null && colorFormat.length() > 0)
          { BufferedImage bim = ImageUtility.convertColor(awtImage, colorFormat);
            if (bim != awtImage)
            { awtImage.flush();
              awtImage = bim;
            }
          }

          // If this is a color image, encode as a JPEG.
          boolean color = false;
          ColorModel cm = awtImage.getColorModel();
          com.lowagie.text.Image img = null;
          // Images with more than 2 bits per pixel are JPEG-encoded and embedded as JPEG data.
          // Images of 1 or 2 bits are handed to iText as AWT images, with no transparency color.
          if (cm != null && cm.getPixelSize() > 2)
            color = true;
          if (color)
          { byte[] res = JAIEncoderUtility.encode(awtImage, ImageFormat.JPEG);
            img = com.lowagie.text.Image.getInstance(res);
          }
          else
            img = com.lowagie.text.Image.getInstance(awtImage, null);

          // scaleToFit shrinks the image to fit within 510 by 660 points only when no thumbnail
          // size was given.
          if (maxSize <= 0 && scaleToFit)
            img.scaleToFit(510, 660);
          // With scaleToFit off, the page takes the image's own size. It is set before open() or
          // newPage(), so the page that starts next uses it; with scaleToFit on, the document
          // keeps its default page size.
          if (img != null && !scaleToFit)
            pdf.setPageSize(new com.lowagie.text.Rectangle((int) img.width(), (int) img.height()));
          // Every page after the first starts on a new PDF page; the first starts when the document opens.
          if (z > 0)
            pdf.newPage();
          else
            pdf.open();
          if (img != null)
            pdf.add(img);
        }
        finally { if (awtImage != null) awtImage.flush(); }
      }
      // The document must be closed before the bytes are taken, because closing completes the PDF.
      // The buffered stream is flushed so all of the output reaches the byte array.
      pdf.close();
      pdfWriter.flush();
      pdfWriter.close();
      bos.flush();
      byte[] bytes = baos.toByteArray();
      bos.close();
      baos.close();
      return bytes;
    }
    catch (ThreadDeath tdd)
    { throw tdd;
    }
    catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
  }

  public static void PDFToMultiPageTiffFile (byte[] bai, String fileName)
    throws ImageException
  { PDFToMultiPageTiffFile(bai, fileName, 0);
  }

  public static void PDFToMultiPageTiffFile (byte[] bai, String fileName,
    int maxSize) throws ImageException
  { PDFToMultiPageTiffFile(bai, fileName, maxSize, null);
  }

  /**
   * Uses fileName as the single-entry name list and passes no listeners and no import engine.
   */
  public static void PDFToMultiPageTiffFile (byte[] bai, String fileName,
    int maxSize, String colorFormat)
    throws ImageException
  { PDFToMultiPageTiffFile(bai, fileName, maxSize, colorFormat, null, null, new String[] { fileName });
  }

  /**
   * Writes every page of a PDF into one multi-page TIFF at fileName. The plugin settings hand the
   * work to PDF2TIFF. Otherwise each page is rendered with PDFRenderer and appended to a TIFF
   * write sequence, and every listener is told after each page.
   */
  public static void PDFToMultiPageTiffFile (byte[] bai, String fileName,
    int maxSize, String colorFormat, ImportListener[] ils, ImportEngine importEngine,
    String[] fileNames) throws ImageException
  { BufferedImage image = null;
    FileImageOutputStream ios = null;
    ImageWriter writer = null;

    try
    { if (pdfDecoderPlugin == null)
        pdfDecoderPlugin = "pdf2tiffdirect";
      // Convert through the external PDF2TIFF program.
      if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff"))
      { executePDF2TIFFPlugin(bai, "image/tiff", fileName, fileNames,
          maxSize, colorFormat, true);
        return;
      }
      // If this action uses the direct method of PDF2TIFF
      else if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect"))
      { executePDF2TIFFPlugin(bai, "image/tiff", fileName, fileNames,
          maxSize, colorFormat, false);
        return;
      }

      // Walks the TIFF writers until one of the named class is found. When none is registered,
      // next() throws on the exhausted iterator and the method fails with an ImageException.
      Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
      while (writer == null
        || !writer.getClass().getName().equals("com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter"))
        writer = (ImageWriter) writers.next();

      try
      { FileUtility.createParentDirectories(new File(fileName));
        // Parent directories are created first, and the file is opened read-write through
        // RandomAccessFile.
        ios = new FileImageOutputStream(new RandomAccessFile(fileName, "rw"));
      }
      catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
      writer.setOutput(ios);
      // A write sequence lets each page be appended as its own image in the same file;
      // endWriteSequence closes it after the last page.
      writer.prepareWriteSequence(null);
      ByteBuffer buf = ByteBuffer.wrap(bai);
      PDFFile pdffile = new PDFFile(buf);
      int pc = 0;
      pc = pdffile.getNumPages();

      // Rebuilds the name list with one entry per page, all equal to the first name, so listeners
      // can index it by page number. With 3 pages and names [out.tif] it becomes [out.tif,
      // out.tif, out.tif].
      String[] nf = new String[pc];
      for (int i = 0; i < nf.length; i++)
        nf[i] = fileNames[0];
      fileNames = nf;

      for (int i = 0; i < pc; i++)
      { PDFPage page = pdffile.getPage(i + 1);
        image = new BufferedImage(
          (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale()),
          BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        PDFRenderer renderer = new PDFRenderer(page, g2,
          new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale())),
          null, Color.WHITE);
        page.waitForFinish();
        renderer.run();
        if (maxSize > 0)
          image = ImageUtility.makeThumbnail(maxSize, image);
        if (colorFormat != null)
        { BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
          if (bim != image)
          { image.flush();
            image = bim;
          }
        }
        IIOImage ioimage = new IIOImage(image, null, null);
        // TYPE_INT_RGB has 24 bits per pixel, so pages use the color TIFF compression unless the
        // color conversion produced a 1-bit image.
        int bitDepth = 1;
        ColorModel cm = image.getColorModel();
        bitDepth = cm.getPixelSize();
        ImageWriteParam wParam = null;
        if (bitDepth > 1)
        { wParam = writer.getDefaultWriteParam();
          wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          wParam.setCompressionType(JAIEncoderUtility.getColorTiffCompression());
        }
        else
        { wParam = writer.getDefaultWriteParam();
          wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          wParam.setCompressionType(JAIEncoderUtility.getBinaryTiffCompression());
        }
        // Only IOException is wrapped here; other errors reach the outer catch.
        try { writer.writeToSequence(ioimage, wParam); }
        catch (IOException ioe) { throw new ImageException(ioe.getMessage(), ioe); }
        image.flush();
        // Listeners are called after each page is written, with the page index, that page's name,
        // a null temp-file argument and the output file.
        if (ils != null)
        { for (int z = 0; z < ils.length; z++)
            if (ils[z] != null)
            { String tf = null;
              ils[z].afterImportFile(importEngine, fileNames, i, fileNames[i],
                tf, fileName);
            }
        }
      }
      // The sequence is ended only after every page has been written. On failure, the finally
      // still flushes and closes the stream and disposes the writer.
      writer.endWriteSequence();
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
    finally
    { try
      { if (ios != null)
        { ios.flush();
          ios.close();
        }
        if (writer != null)
          writer.dispose();
      }
      catch (Throwable t) { t.printStackTrace(); }
    }
  }
  
  /**This variation of PDFToMultiPageTiffFile reads the PDF from the given
     input file.*/
  public static void PDFToMultiPageTiffFile (String inputFile, String fileName,
    int maxSize, String colorFormat, ImportListener[] ils, ImportEngine importEngine,
    String[] fileNames) throws ImageException
  { FileImageOutputStream ios = null;
    // Same as the byte-array form, but the PDF is memory-mapped read-only from inputFile instead
    // of being supplied as bytes.
    ImageWriter writer = null;
    RandomAccessFile raf = null;

    try
    { if (pdfDecoderPlugin == null)
        pdfDecoderPlugin = "pdf2tiffdirect";
      // Convert through the external PDF2TIFF program.
      if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff"))
      { executePDF2TIFFPlugin(inputFile, "image/tiff", fileName, fileNames,
          maxSize, colorFormat, true);
        return;
      }
      // If this action uses the direct method of PDF2TIFF
      else if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect"))
      { executePDF2TIFFPlugin(inputFile, "image/tiff", fileName, fileNames,
          maxSize, colorFormat, false);
        return;
      }

      Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
      while (writer == null
        || !writer.getClass().getName().equals("com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter"))
        writer = (ImageWriter) writers.next();

      try
      { FileUtility.createParentDirectories(new File(fileName));
        ios = new FileImageOutputStream(new RandomAccessFile(fileName, "rw"));
      }
      catch (Throwable t) { throw new ImageException(t.getMessage(), t); }
      writer.setOutput(ios);
      writer.prepareWriteSequence(null);

      File file = new File(inputFile);
      raf = new RandomAccessFile(file, "r");
      FileChannel channel = raf.getChannel();
      // The mapping is used by every page render. raf is closed only in the finally, after all
      // pages are written.
      ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
      PDFFile pdffile = new PDFFile(buf);
      int pc = 0;
      pc = pdffile.getNumPages();

      String[] nf = new String[pc];
      for (int i = 0; i < nf.length; i++)
        nf[i] = fileNames[0];
      fileNames = nf;

      for (int i = 0; i < pc; i++)
      { PDFPage page = pdffile.getPage(i + 1);
        BufferedImage image = new BufferedImage(
          (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale()),
          BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        PDFRenderer renderer = new PDFRenderer(page, g2,
          new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale())),
          null, Color.WHITE);
        page.waitForFinish();
        renderer.run();
        if (maxSize > 0)
          image = ImageUtility.makeThumbnail(maxSize, image);
        if (colorFormat != null)
        { BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
          if (bim != image)
          { image.flush();
            image = bim;
          }
        }
        IIOImage ioimage = new IIOImage(image, null, null);
        int bitDepth = 1;
        ColorModel cm = image.getColorModel();
        bitDepth = cm.getPixelSize();
        ImageWriteParam wParam = null;
        if (bitDepth > 1)
        { wParam = writer.getDefaultWriteParam();
          wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          wParam.setCompressionType(JAIEncoderUtility.getColorTiffCompression());
        }
        else
        { wParam = writer.getDefaultWriteParam();
          wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          wParam.setCompressionType(JAIEncoderUtility.getBinaryTiffCompression());
        }
        try { writer.writeToSequence(ioimage, wParam); }
        catch (IOException ioe) { throw new ImageException(ioe.getMessage(), ioe); }
        image.flush();
        if (ils != null)
        { for (int z = 0; z < ils.length; z++)
            if (ils[z] != null)
            { String tf = null;
              ils[z].afterImportFile(importEngine, fileNames, i, fileNames[i],
                tf, fileName);
            }
        }
      }
      writer.endWriteSequence();
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
    finally
    { if (raf != null)
        try { raf.close(); } catch (IOException ioe) {}
      try
      { if (ios != null)
        { ios.flush();
          ios.close();
        }
        if (writer != null)
          writer.dispose();
      }
      catch (Throwable t) { t.printStackTrace(); }
    }
  }

  /**Converts a PDF document (as bytes) into an animated GIF.
   *@param bai The PDF document bytes.
   *@param fileName The file name to save the resulting animated GIF.
   *@see #PDFToAnimatedGifFile(byte[] bai, String fileName, int maxSize, int frameDelay, boolean repeat)*/
  public static void PDFToAnimatedGifFile (byte[] bai, String fileName)
    throws ImageException
  { PDFToAnimatedGifFile(bai, fileName, 0);
  }

  /**Converts a PDF document (as bytes) into an animated GIF.
   *@param bai The PDF document bytes.
   *@param fileName The file name to save the resulting animated GIF.
   *@see #PDFToAnimatedGifFile(byte[] bai, String fileName, int maxSize, int frameDelay, boolean repeat)*/
  public static void PDFToAnimatedGifFile (byte[] bai, String fileName, int maxSize)
    throws ImageException
  { PDFToAnimatedGifFile(bai, fileName, maxSize, 1000, true);
  }

  /**
   * Builds an animated GIF through PDF2TIFF. The PDF is converted in this JVM to a temporary
   * multi-page TIFF, whose bytes are read and whose temp files are deleted before encoding starts;
   * each TIFF page then becomes one frame.
   */
  public static void executePDF2TIFFPluginAsAnimatedGifFile (byte[] bai,
    String fileName, int maxSize, int frameDelay, boolean repeat)
    throws ImageException
  { try
    { String[] tempFile = new String[1];
      tempFile[0] = FileUtility.getTempFileName();
      String tempFile2 = FileUtility.getTempFileName();
      // With image/tiff, the TIFF produced next to tempFile[0] is moved to tempFile2, which is
      // then read back.
      executePDF2TIFFPlugin(bai, "image/tiff", tempFile2, tempFile, 0, null);
      byte[] bs = null;
      try
      { bs = FileUtility.read(tempFile2);
      }
      finally
      { try { FileUtility.delete(tempFile[0]); } catch (Throwable t2) {}
        try { FileUtility.delete(tempFile2); } catch (Throwable t2) {}
      }
      // An empty result is reported as a failed conversion before the GIF file is started.
      if (bs == null || bs.length <= 0)
        throw new ImageException("The supplied PDF failed to convert to a multi-page TIFF.");
      AnimatedGifEncoder ae = new AnimatedGifEncoder();
      // finish() runs in the finally, so the encoder is finished even when a page fails.
      try
      { ae.start(fileName);
        if (repeat)
          ae.setRepeat(0);
        else
          ae.setRepeat(1);
        ae.setDelay(frameDelay);
        int pc = 0;
        pc = ImageUtility.getTIFFNumPages(bs);

        for (int i = 0; i < pc; i++)
        { BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(bs, i);
          if (maxSize > 0)
            image = ImageUtility.makeThumbnail(maxSize, image);
          try
          { if (maxSize > 0)
              image = ImageUtility.makeThumbnail(maxSize, image);
            ae.addFrame(image);
          }
          finally
          { image.flush();
          }
        }
      }
      finally
      { ae.finish();
      }
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
  }
  
  /**Converts a PDF document (as bytes) into an animated GIF.
   *@param bai The PDF document bytes.
   *@param fileName The file name to save the resulting animated GIF.
   *@param maxSize >0 causes the results to be scaled so that maxSize is either the
   *width or height, depending on if the image is wider than taller or not.
   *@param frameDelay The delay period between frames in milliseconds.
   *@param repeat true to set the animated GIF to repeat, false to not repeat.*/
  public static void PDFToAnimatedGifFile (byte[] bai, String fileName, int maxSize,
    int frameDelay, boolean repeat) throws ImageException
  { try
    { try { FileUtility.createParentDirectories(new File(fileName)); }
      catch (Throwable t) { throw new ImageException(t.getMessage(), t); }

      // Only the external "pdf2tiff" setting takes the TIFF route; "pdf2tiffdirect" and every
      // other value render with PDFRenderer below.
      if (pdfDecoderPlugin == null)
        pdfDecoderPlugin = "pdf2tiffdirect";
      if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff"))
      { executePDF2TIFFPluginAsAnimatedGifFile(bai, fileName, maxSize,
          frameDelay, repeat);
        return;
      }
      // Otherwise the PDFRenderer API is used.
      AnimatedGifEncoder ae = new AnimatedGifEncoder();
      try
      { ae.start(fileName);
        if (repeat)
          ae.setRepeat(0);
        else
          ae.setRepeat(1);
        ae.setDelay(frameDelay);

        ByteBuffer buf = ByteBuffer.wrap(bai);
        PDFFile pdffile = new PDFFile(buf);
        int pc = 0;
        pc = pdffile.getNumPages();

        for (int i = 0; i < pc; i++)
        { PDFPage page = pdffile.getPage(i + 1);
          // Frame size follows the same scale rule as the other renderers, before any thumbnail
          // step.
          BufferedImage image = new BufferedImage(
            (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
            (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale()),
            BufferedImage.TYPE_INT_RGB);
          Graphics2D g2 = image.createGraphics();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

          PDFRenderer renderer = new PDFRenderer(page, g2,
            new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
            (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale())),
            null, Color.WHITE);
          page.waitForFinish();
          renderer.run();
          if (maxSize > 0)
            image = ImageUtility.makeThumbnail(maxSize, image);
          try
          { if (maxSize > 0)
              image = ImageUtility.makeThumbnail(maxSize, image);
            ae.addFrame(image);
          }
          finally
          { image.flush();
          }
        }
      }
      finally
      { ae.finish();
      }
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
  }

  /**This method returns the specified page of a PDF document as a BufferedImage.*/
  public static BufferedImage PDFToBufferedImage (byte[] bai,
    int pageNumber) throws ImageException
  { BufferedImage image = null;
    byte[] out = null;
    int count = 0;
    FileImageOutputStream ios = null;
    try
    { String name = null;
      boolean pdfFile = false;

      if (pdfDecoderPlugin == null)
        pdfDecoderPlugin = "pdf2tiffdirect";
      
      // Both plugin settings are handled here. The direct one calls PDF2TIFF.PDFToBufferedImage
      // and returns at once; if it throws, pdfFile is set and control falls through to
      // PDFRenderer. The external one converts the whole PDF to a temp TIFF and picks out one
      // page.
      if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")
        || pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect"))
      { String[] tempFile = null;
        String tempFile2 = null;
        byte[] bs = null;
        if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect"))
        { try { return PDF2TIFF.PDFToBufferedImage(bai, pageNumber); }
          catch (Throwable t) { pdfFile = true; }
        }
        else
        { tempFile = new String[1];
          tempFile[0] = FileUtility.getTempFileName();
          tempFile2 = FileUtility.getTempFileName();
          executePDF2TIFFPlugin(bai, "image/tiff", tempFile2, tempFile, 0, null, true);
        }
        if (!pdfFile)
        { try
          { bs = FileUtility.read(tempFile2);
          }
          finally
          { try { FileUtility.delete(tempFile[0]); } catch (Throwable t2) {}
            try { FileUtility.delete(tempFile2); } catch (Throwable t2) {}
          }
          if (bs == null || bs.length <= 0)
            throw new ImageException("The supplied PDF failed to convert to a multi-page TIFF.");
          // pageNumber is 1-based while TIFF pages are 0-based, so page 1 is TIFF index 0.
          image = ImageUtility.getTIFFPageAsBufferedImage(bs, pageNumber - 1);
          return image;
        }
      }
      else
        pdfFile = true;

      if (!pdfFile)
        throw new NullPointerException("The pdfDecoderPlugin of "
          + pdfDecoderPlugin + "' is invalid.");
      // First try using Sun's PDFRenderer.
      ByteBuffer buf = ByteBuffer.wrap(bai);
      try
      { PDFFile pdffile = new PDFFile(buf);
        int pc = 0;
        pc = pdffile.getNumPages();
        // PDFFile pages are 1-based, so pageNumber is passed unchanged.
        PDFPage page = pdffile.getPage(pageNumber);
        image = new BufferedImage(
          (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale()),
          BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        PDFRenderer renderer = new PDFRenderer(page, g2,
          new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
          (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale())),
          null, Color.WHITE);
        page.waitForFinish();
        renderer.run();
        return image;
      }
      catch (Throwable t2)
      { // Try using PDF2TIFF.
        // If PDFRenderer fails, PDF2TIFF is tried once more. If that also fails, the renderer's
        // original error is rethrown and wrapped.
        try
        { image = PDF2TIFF.PDFToBufferedImage(bai, pageNumber);
          return image;
        }
        catch (Throwable t) { throw t2; }
      }
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
    finally
    { try
      { if (ios != null)
        { ios.flush();
          ios.close();
        }
      }
      catch (Throwable t) { t.printStackTrace(); }
    }
  }
  
  /**
   * Renders every page of a PDF with PDFRenderer into one multi-image file of the named ImageIO
   * format and returns its bytes. No thumbnail or color conversion is applied. Only the first
   * writer for the format is used, and it must support write sequences.
   */
  public static byte[] PDFToImage (byte[] bai, String imageType)
    throws ImageException
  { byte[] out = null;
    try
    { ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Output goes to an in-memory stream, so the whole result is held in memory.
      ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
      boolean foundWriter = false;
      Iterator writerIter = ImageIO.getImageWritersByFormatName(imageType);
      ByteBuffer buf = ByteBuffer.wrap(bai);
      PDFFile pdffile = new PDFFile(buf);
      int pc = 0;
      pc = pdffile.getNumPages();
      // foundWriter is set on entry, so the loop body runs at most once.
      while (writerIter.hasNext() && !foundWriter)
      { foundWriter = true;
        ImageWriter writer = (ImageWriter) writerIter.next();
        writer.setOutput(ios);
        ImageWriteParam param = writer.getDefaultWriteParam();
        writer.prepareWriteSequence(null);
        for (int i = 0; i < pc; i++)
        { PDFPage page = pdffile.getPage(i + 1);
          BufferedImage image = new BufferedImage(
            (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
            (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale()),
            BufferedImage.TYPE_INT_RGB);
          Graphics2D g2 = image.createGraphics();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

          PDFRenderer renderer = new PDFRenderer(page, g2,
            new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth()*getPDFExtractionScale()),
            (int) ((int) page.getBBox().getHeight()*getPDFExtractionScale())),
            null, Color.WHITE);
          page.waitForFinish();
          renderer.run();
          IIOImage iioImage = new IIOImage(image, null, null);
          writer.writeToSequence(iioImage, param);
        }
        // The sequence is ended and the stream flushed and closed before the bytes are taken, so
        // the returned array holds the complete file.
        writer.endWriteSequence();
        ios.flush();
        writer.dispose();
        ios.close();
        out = baos.toByteArray();
      }
      // A format name with no registered writer raises an error, which the catch rewraps as an
      // ImageException.
      if(!foundWriter)
      { throw new RuntimeException(
          "Error: no writer found for image type '" + imageType + "'");
      }
      return out;
    }
    catch (Throwable e)
    { throw new ImageException(e.getMessage(), e);
    }
  }

  /**Get the image format type.  This method wraps
     'ImageFormat.getImageFormat(String)' and throws an ImageException when
     the format is not recognized.*/
  public static ImageFormat getImageFormat (String imageFormat)
    throws ImageException
  { ImageFormat it = ImageFormat.getImageFormat(imageFormat);
    if (it == null) throw new ImageException("Image format of '" + imageFormat
      + "' is not recognized.");
    return it;
  }
}
