package com.brivolor.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import org.jpedal.PdfDecoder;
import org.jpedal.exception.PdfException;

/**
 * Utility class that deals with converting PDF content in to TIFF files.
 */
public abstract class PDF2TIFF
{

  /**
   * This value is shared by every conversion in the JVM. Changing it affects all later renders.
   */
  public static int pdfExtractionDPI = 200;
  
  /**
   * Change the DPI value to render the PDF content. Values below 72 reset the DPI to 200.
   * 
   * @param pdfExtractionDPI
   *          the pdf extraction dpi
   */
  public static void setPDFExtractionDPI(int pdfExtractionDPI) {
    // The parameter shadows the static field, so this reassigns only the argument. Any value below
    // 72 is stored as 200, for example 50 becomes 200 and 72 stays 72.
    if (pdfExtractionDPI < 72) {
        pdfExtractionDPI = 200;
    }
    PDF2TIFF.pdfExtractionDPI = pdfExtractionDPI;
  }

  /**
   * Gets the extraction DPI render value.
   * 
   * @return the pDF extraction dpi
   */
  public static int getPDFExtractionDPI()
  {
    return pdfExtractionDPI;
  }
  
  /**
   * Utility to get the PDF extraction scale multiplier to use w/ PDFDecoder.
   * 
   * @return the pDF extraction scale
   */
  private static float getPDFExtractionScale()
  {
    // The scale is the DPI relative to 72. For example, 200 gives about 2.78 and 144 gives 2.0.
    // The floor of 1 only matters when the public field was set below 72 without going through the
    // setter.
    float v = ((float) pdfExtractionDPI) / 72;
    if (v < 1)
    {
      v = 1;
    }
    return v;
  }

  /**
   * Gets the page count of the supplied PDF byte array.
   * 
   * @param content
   *          the content
   * @return the pDF page count
   * @throws IOException
   */
  public static int getPDFPageCount(byte[] content) throws IOException
  {
    int pages = 0;

    try
    {

      PdfDecoder pdf = new PdfDecoder();
      pdf.openPdfArray(content);
      if (pdf.isFileViewable())
      {
        pages = pdf.getPageCount();
      }
      pdf.closePdfFile();
    }
    catch (Throwable e)
    {
      // Any failure, even an Error, surfaces as an IOException carrying only the message. A file
      // that opens but is not viewable yields 0 pages.
      throw new IOException(e.getMessage());
    }

    return pages;
  }

  /**
   * Extract the multi-paged TIFF data content from the source PDF file byte array
   * and write it to the file at imagePath.
   * 
   * @param content
   *          the content
   * @param imagePath
   *          the path of the TIFF file to create
   * @throws IOException
   */
  public static void PDFToMultiPageTiffFile(byte[] content, String imagePath)
      throws IOException, PdfException
  {
    FileImageOutputStream ios = null;
    ImageWriter writer = null;
    RandomAccessFile rFile = null;
    try
    {
      Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
      String className = null;
      // Pick the JAI TIFF image writer.
      while (className != "com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter")
      {
        // next() throws NoSuchElementException once the writers run out before the name matches.
        // That error escapes before any file is created.
        writer = (ImageWriter) writers.next();
        className = writer.getClass().getName();
      }
      try
      {
        // Create parent directories
        createParentDirectories(new File(imagePath));

        // create empty output writing stream.
        rFile = new RandomAccessFile(imagePath, "rw");

        ios = new FileImageOutputStream(rFile);

      }
      catch (Throwable t)
      {
        // Failures in creating directories or opening the file are rethrown as IOException with
        // the cause kept.
        throw new IOException(t.getMessage(), t);
      }

      writer.setOutput(ios);
      // prepareWriteSequence must come before any writeToSequence call. endWriteSequence below
      // closes the sequence once every page is written.
      writer.prepareWriteSequence(null);

      PdfDecoder decoder = new PdfDecoder();
      // The same DPI and the scale derived from it drive every page of the output.
      decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
      decoder.openPdfArray(content);
      try
      {

      if (decoder.isFileViewable())
      {

        int pagesCount = decoder.getPageCount();

        for (int p = 0; p < pagesCount; p++)
        {
          // The decoder numbers pages from 1, while the loop counts from 0.
          int pageNumber = p + 1;
          BufferedImage image = decoder.getPageAsImage(pageNumber);
          try
          {
            IIOImage ioimage = new IIOImage(image, null, null);

            // adjust for image type...
            int uiDepth = 1;
            ColorModel cm = image.getColorModel();
            uiDepth = cm.getPixelSize();

            ImageWriteParam wParam = null;

            // A pixel size of 1 is a bilevel image, and only those go to CCITT T.6, which is
            // defined for bilevel data. Deeper images take LZW, which keeps every pixel.
            if (uiDepth > 1)
            {
              // use lossless lzw
              wParam = writer.getDefaultWriteParam();
              wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
              wParam.setCompressionType("LZW");
            }
            else
            {
              // use compression
              wParam = writer.getDefaultWriteParam();
              wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
              wParam.setCompressionType("CCITT T.6");
            }

            try
            {

              writer.writeToSequence(ioimage, wParam);
            }
            catch (IOException ioe)
            {
              throw new IOException(ioe.getMessage(), ioe);
            }
          }
          finally
          {
            // Flushing after each page releases the rendered image's resources, so only one page
            // image is held at a time.
            image.flush();
          }
        }
        writer.endWriteSequence();

      }
      else
      {
        throw new IOException("The supplied PDF file cannot be viewed or is not valid.");
      }
      }
      finally
      {
        decoder.closePdfFile();
      }
    }
    finally
    {
      // Cleanup runs in order: the image stream, then the file under it, then the writer. Each
      // step swallows its own error so the later steps still run, and none of them replaces an
      // exception already leaving the method.
      try
      {
        if (ios != null)
        {
          // Close the output stream.
          try
          {
            ios.flush();
          }
          catch (Throwable t)
          {
          }
          try
          {
            ios.close();
          }
          catch (Throwable t)
          {
          }
        }
        if (rFile != null)
        {
          // Close the file.
          try
          {
            rFile.close();
          }
          catch (Throwable t)
          {
          }
        }
        if (writer != null)
        {
          // Clean up the writer instance just incase it still has any
          // connections open.
          try
          {
            writer.dispose();
          }
          catch (Throwable t)
          {
          }
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  /**
   * Extract the multi-paged TIFF data content from the source PDF file location
   * and write it to the file at imagePath.
   * 
   * @param pdfPath
   *          the path of the source PDF file
   * @param imagePath
   *          the path of the TIFF file to create
   * @throws IOException
   */
  public static void PDFToMultiPageTiffFile(String pdfPath, String imagePath)
      throws IOException, PdfException
  {
    FileImageOutputStream ios = null;
    ImageWriter writer = null;
    RandomAccessFile rFile = null;
    try
    {
      Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");
      String className = null;
      // Pick the JAI TIFF image writer.
      while (className != "com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter")
      {
        writer = (ImageWriter) writers.next();
        className = writer.getClass().getName();
      }
      try
      {
        // Create parent directories
        createParentDirectories(new File(imagePath));

        // create empty output writing stream.
        rFile = new RandomAccessFile(imagePath, "rw");

        ios = new FileImageOutputStream(rFile);

      }
      catch (Throwable t)
      {
        throw new IOException(t.getMessage(), t);
      }

      writer.setOutput(ios);
      writer.prepareWriteSequence(null);

      PdfDecoder decoder = new PdfDecoder();
      decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
      // Here the source is a PDF file path rather than a byte array, and the file is closed even
      // when rendering fails. The page rendering matches the byte-array variant.
      decoder.openPdfFile(pdfPath);
      try
      {

      if (decoder.isFileViewable())
      {

        int pagesCount = decoder.getPageCount();

        for (int p = 0; p < pagesCount; p++)
        {
          int pageNumber = p + 1;
          BufferedImage image = decoder.getPageAsImage(pageNumber);
          try
          {
            IIOImage ioimage = new IIOImage(image, null, null);

            // adjust for image type...
            int uiDepth = 1;
            ColorModel cm = image.getColorModel();
            uiDepth = cm.getPixelSize();

            ImageWriteParam wParam = null;

            if (uiDepth > 1)
            {
              // use lossless lzw
              wParam = writer.getDefaultWriteParam();
              wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
              wParam.setCompressionType("LZW");
            }
            else
            {
              // use compression
              wParam = writer.getDefaultWriteParam();
              wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
              wParam.setCompressionType("CCITT T.6");
            }

            try
            {

              writer.writeToSequence(ioimage, wParam);
            }
            catch (IOException ioe)
            {
              throw new IOException(ioe.getMessage(), ioe);
            }
          }
          finally
          {
            image.flush();
          }
        }
        writer.endWriteSequence();

      }
      else
      {
        throw new IOException("The supplied PDF file cannot be viewed or is not valid.");
      }
      }
      finally
      {
        decoder.closePdfFile();
      }
    }
    finally
    {
      try
      {
        if (ios != null)
        {
          // Close the output stream.
          try
          {
            ios.flush();
          }
          catch (Throwable t)
          {
          }
          try
          {
            ios.close();
          }
          catch (Throwable t)
          {
          }
        }
        if (rFile != null)
        {
          // Close the file.
          try
          {
            rFile.close();
          }
          catch (Throwable t)
          {
          }
        }
        if (writer != null)
        {
          // Clean up the writer instance just incase it still has any
          // connections open.
          try
          {
            writer.dispose();
          }
          catch (Throwable t)
          {
          }
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }
  
  
  /**
   * Convert the contents of the PDF byte array to na image to be used with Java ImageIO or any other API.
   * 
   * @param content
   *          the ByteArray content of a PDF file.
   * @param pageNumber
   *          the page number to convert to image, starting at 1.
   * @return the rendered page image
   * @throws IOException
   */
  public static BufferedImage PDFToBufferedImage(byte[] content, int pageNumber)
      throws IOException
  {
    FileImageOutputStream ios = null;
    
    try
    {
      PdfDecoder decoder = new PdfDecoder();
      try
      {
        decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
        decoder.openPdfArray(content);

        if (decoder.isFileViewable())
        {
          // Page numbers start at 1. The image is rendered before the finally closes the decoder,
          // so it is returned after the close.
          BufferedImage image = decoder.getPageAsImage(pageNumber);
          return image;
        }
        else
        {
          throw new IOException("The supplied PDF file cannot be viewed or is not valid.");
        }
      }
      finally
      {
        try
        {
          decoder.closePdfFile();
        }
        catch (Exception e)
        {
          // Ignore.
        }
      }
    }
    catch (Throwable e)
    {
      // Every failure, including the IOException for an unviewable file, is rewrapped with only
      // its message. The original cause and stack are not kept.
      throw new IOException(e.getMessage());
    }
    finally
    {
      try
      {
        if (ios != null)
        {
          // Close the output stream.
          ios.flush();
          ios.close();
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  /**
   * Extract the multi-paged TIFF data content from the PDF byte array and return the generate image as
   * an byte array.
   * 
   * @param content
   *          the content
   * @return the multi-page TIFF image as a byte array
   * @throws IOException
   */
  public static byte[] PDFToImage(byte[] content) throws IOException
  {
    byte[] out = null;
    try
    {
      PdfDecoder decoder = new PdfDecoder();
      decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
      decoder.openPdfArray(content);
      try
      {

      if (decoder.isFileViewable())
      {

        ByteArrayOutputStream aos = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(aos);

        // get an image writer for TIFF image type
        try
        {

          boolean writerFound = false;
          Iterator wr = ImageIO.getImageWritersByFormatName("TIFF");
          while (wr.hasNext() && writerFound == false)
          {
            // The flag is set before the writer is tried, so only the first TIFF writer is used.
            // If it fails, its exception propagates and the next writer is not attempted.
            writerFound = true;

            ImageWriter writer = (ImageWriter) wr.next();
            try
            {
              writer.setOutput(ios);
              // The writer's default parameters are used, so no compression is chosen explicitly
              // here, unlike the file-writing variants.
              ImageWriteParam param = writer.getDefaultWriteParam();
              
              writer.prepareWriteSequence(null);
              
              for (int i = 0; i < decoder.getPageCount(); i++)
              {
                int pageNumber = i + 1;
                BufferedImage image = decoder.getPageAsImage(pageNumber); //get next page as an image
                try{
                IIOImage iioImage = new IIOImage(image, null, null);
                writer.writeToSequence(iioImage, param); //write to tiff
                }finally{
                  //mark any of the resources to be able to be disposed of.
                  image.flush();
                }
              }
              writer.endWriteSequence();

              ios.flush();
           
            }
            finally
            {
              // you must dispose the writer to prevent memory leaks
              try{
                writer.dispose();
              }catch(Throwable t){
                //Ignore.
              }
            }
            // The stream is closed and nulled here so the outer finally does not flush or close it
            // a second time.
            ios.close();
            
            //Reading the image back to the outgoing data.
            out = aos.toByteArray();
            ios = null;
          }
          if (!writerFound)
          {
            // This is reached only when no writer is registered for "TIFF". The outer catch
            // turns it into an IOException.
            throw new RuntimeException("Error: no writer found for image type TIFF");
          }
        }
        finally
        {
          // Close the output stream.
          if (ios != null)
          {
            try
            {
              ios.flush();
              ios.close();
            }
            catch (Throwable t)
            {
            }
          }
        }
      }
      }
      finally
      {
        decoder.closePdfFile();
      }

      // This returns null when the PDF is not viewable.
      return out;
    }
    catch (Throwable e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Create any missing directories that form the parent path to supplied file.
   * 
   * @param file
   *          the file
   * @throws NullPointerException
   *           Thrown when then file is null.
   * @throws IOException
   *           Thrown if an error occurs while creating the directories.
   * @throws FileNotFoundException
   *           Thrown when the parent directories could not be created.
   */
  public static final void createParentDirectories(File file) throws NullPointerException, IOException, FileNotFoundException
  {
    File parentFile = file.getParentFile();
    // mkdirs' result is not used. Success is judged by whether the directory exists afterwards, so
    // a directory created by someone else in the meantime also counts.
    if (parentFile != null && parentFile.exists() == false)
    {
      parentFile.mkdirs();
      // Check for failure to create parent directories.
      if (parentFile.exists() == false)
      {
        throw new FileNotFoundException("Invalid path for file: " + file.getPath());
      }
    }
  }

  /**
   * Helper method for File reading.
   * 
   * @param file
   *          the file
   * @return the byte[]
   * @throws NullPointerException
   *           Thrown the given File object is null.
   * @throws IOException
   *           FileNotFound and error occurs during read or write of file.
   */
  public static final byte[] read(File file) throws NullPointerException, IOException
  {
    long fileLength = file.length();
    // Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot fit in
    // one buffer and is rejected.
    if (fileLength > Integer.MAX_VALUE)
    {
      throw new IOException();
    }
    // Allocate a buffer for the whole file.
    byte[] buffer = new byte[(int) fileLength];
    return PDF2TIFF.read(file, buffer);
  }

  /**
   * Reads and store the bytes of the given File object to the supplied byte[]. If the File is larger
   * than the size of the buffered array, only the part that fits in the buffer is read instead
   * of throwing an IOException.
   * 
   * @param file
   *          - the file to read.
   * @param fileBufferedBytes
   *          - the byte array to store byte data of the supplied file.
   * @return the bytes read from the file
   * @throws NullPointerException
   *           - Thrown the given File object is null.
   * @throws IOException
   *           - Thrown if an error occurs during read or write of file.
   * @throws FileNotFoundException
   *           - Thrown if the file cannot be found at the given location.
   */
  public static final byte[] read(File file, byte[] fileBufferedBytes)
      throws NullPointerException, IOException, FileNotFoundException
  {
    if (file.exists() == false)
    {
      throw new FileNotFoundException("Could not find file '" + file.getPath() + "' to read.");
    }
    // Check the buffer size to determine the amount of bytes(file length)
    // required.
    long length = file.length();
    // Check to see if the file is too large for the array.
    if (fileBufferedBytes.length < length)
    {
      // If the buffer is shorter than the file, only the first buffer-length bytes are read.
      length = fileBufferedBytes.length;
    }
    FileInputStream bin = null;
    BufferedInputStream bufin = null;
    try
    {
      bin = new FileInputStream(file);
      bufin = new BufferedInputStream(bin);
      // bin is opened first and wrapped. Closing bufin also closes bin, so the second close has no
      // further effect.
      bufin.read(fileBufferedBytes, 0, (int) length);
    }
    finally
    {
      if (bufin != null)
      {
        bufin.close();
      }
      if (bin != null)
      {
        bin.close();
      }
    }
    return fileBufferedBytes;
  }

  /**
   * The main method.
   * 
   * @param args
   *          the arguments
   */
  public static void main(String args[])
  {
    try
    {
      // Arguments: input PDF path, output TIFF path, and an optional third value that controls
      // exiting on failure.
      if (args.length < 2)
      {
        System.out.println("Usage: PDF2TIFF %INPUT_PDF% %OUTPUT_MULTIPAGE_TIFF%");
        System.exit(-1);
      }
      PDF2TIFF.PDFToMultiPageTiffFile(args[0], args[1]);
    }
    catch (Throwable t)
    {
      try{
      //Print error to log.
      String lf = "logs/pdf2tiff_error.log";
      File sd = new File("logs");
      if (!sd.exists()) {
          sd.mkdirs();
      }
      //Store file
      FileOutputStream fos = new FileOutputStream(lf);
      PrintStream ps = new PrintStream(fos);
      if (t.getMessage() != null) {
        // The message is written with no line break, so the stack trace follows directly after it.
        ps.write(t.getMessage().getBytes());
      }
      t.printStackTrace(ps);
      ps.flush();
      ps.close();
      fos.close();
      }catch(Throwable t2){
        t2.printStackTrace();
      }
      
      System.out.println(t.getMessage());
      t.printStackTrace();
      //Check if the system is to exit.
      boolean allowExit = true;
      // A third argument of "false", in any letter case, suppresses exit(1) so an embedding caller
      // keeps running after the error.
      if (args.length > 2)
      {
        String v = args[2];
        if (v != null && v.equalsIgnoreCase("false"))
        {
          allowExit = false;
        }
      }
      if (allowExit == true)
      {
        System.exit(1);
      }
    }
  }
}
