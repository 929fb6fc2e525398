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

/**
 * This class will convert a PDF document, represented as a byte[] array, to a 
 * single page or multi-paged TIFF image.
 * 
 * The output, <tt>byte[]</tt> of {@link #PDFToImage(byte[])}, can be written to 
 * disk as a TIFF file.
 *  
 *
 */
public abstract class PDF2TIFF
{
	/** Defaults DPI (dots per inch) to use when extracting images from the PDF */
	static public int pdfExtractionDPI = 200;
	
	/**
	 * Set the number of DPI (dots per inch) to use when extracting images from the PDF
	 */	
	static public void setPDFExtractionDPI(int value) {
		// Values below 72 are reset to the 200 default, not raised to 72, so 50 gives 200.
		if (value < 72) {
			value = 200;
		}
		
		pdfExtractionDPI = value;
	}
	
	/**
	 *  Return the number of DPI (dots per inch) to use when extracting images from the PDF
	 */
	static public int getPDFExtractionDPI() 		{
		return pdfExtractionDPI;
	}
	
	private static float getPDFExtractionScale()	{
		// Scale is DPI relative to 72, e.g. 200 DPI gives about 2.78 and 144 gives 2.0. The field
		// is public, so it can hold less than 72 without passing the setter; the floor of 1 keeps
		// the page from shrinking below its native size.
		float v = (float)pdfExtractionDPI/(float)72;
		if (v < 1) {
			v = 1;
		}
		
		return v;
	}
	
	/**
	 * Receives raw bytes of a PDF document and returns its page count
	 * 
	 * @param	pdfBytes		a PDF document in byte array form
	 * @return					The number of pages in the supplied byte array.  For non-pdf types, 0 will be returned.
	 * @throws IOException		if an error occurs trying to process the pdfBytes as a valid PDF file a slew of errors will be thrown (in the form of IOExceptions) which will most likely indicate that the supplied file is not a valid PDF file or cannot be parsed.
	 */
	static public int getPDFPageCount(byte[] pdfBytes) throws IOException
	{
		try
		{
			PdfDecoder decoder = new PdfDecoder();
			decoder.openPdfArray(pdfBytes);
			
			// Stays 0 for a document the decoder cannot view, which is how non-PDF input reports
			// no pages.
			int pc = 0;
			
			if (decoder.isFileViewable()) {
				pc = decoder.getPageCount(); 
			}
			
			decoder.closePdfFile();
			
			return pc;
		}
		catch (Throwable e)
		{
			// Errors as well as exceptions are wrapped, so callers only need to handle
			// IOException; the original is kept as the cause.
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * Receives raw bytes of a PDF document and writes them to a multi-page TIFF image file.  Color pages are
	 * compressed with LZW, monochrome pages with CCITT T.6.
	 * 
	 * @param	pdfBytes		a PDF document in byte array form
     * @param	fileName		the file name of the TIFF file to create.
	 * 
	 * @throws IOException		if an error occurs trying to process the pdfBytes as a valid PDF file a slew of errors will be thrown (in the form of IOExceptions) which will most likely indicate that the supplied file is not a valid PDF file or cannot be parsed.
	 */
	static public void PDFToMultiPageTiffFile(byte[] pdfBytes, String fileName) throws IOException
	{
		FileImageOutputStream ios = null;
		ImageWriter writer = null;
		RandomAccessFile raf = null;
		
		try
		{
			Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");	        
			
			// We will use this TIFF ImageWriter
	    	String name = null;
	    	// Only this exact writer class is used; other TIFF writers the iterator returns ahead
	    	// of it are skipped.
	    	while (name != "com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter") {
		    	writer = (ImageWriter)writers.next();
	    		 name = writer.getClass().getName();
	    	}
	    
	        try
	        {
	        	createParentDirectories(new File(fileName));
	        	raf = new RandomAccessFile(fileName, "rw");
	        	ios = new FileImageOutputStream(raf);
	        }
	        catch (Throwable t) {
	        	throw new IOException(t.getMessage(), t);
	        }

	    	writer.setOutput(ios);
	        writer.prepareWriteSequence(null);
	        
	    	org.jpedal.PdfDecoder decoder = new org.jpedal.PdfDecoder();
	    	// DPI and scale are read on every call, so a change through setPDFExtractionDPI
	    	// affects later conversions only.
	    	decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
	    	
			try {
			decoder.openPdfArray(pdfBytes);
			
			// When the document is not viewable, no page is written and an IOException is thrown,
			// though the output file was already created at line 126.
			if (decoder.isFileViewable()) {
				int pc = decoder.getPageCount(); 
				for (int i = 0; i < pc; i++)
				{
	    			// Decoder page numbers are 1-based.
	    			int pageNumber = i + 1;
	    			BufferedImage image = decoder.getPageAsImage(pageNumber);
	        		try
	        		{
	    				IIOImage ioimage = new IIOImage(image, null, null);				
	    
	    		        int bitDepth = 1;
	    		        ColorModel cm = image.getColorModel();
	    		        // The pixel size of the page's colour model picks the compression: 1 bit
	    		        // per pixel means a bilevel page, which CCITT T.6 requires; anything
	    		        // deeper uses LZW.
	    		        bitDepth = cm.getPixelSize();
	    		        
	    		        ImageWriteParam wParam = null;
	    		        
	    		        // Color images... compress with LZW
	    		        if (bitDepth > 1)
	    		        {
	        				wParam = writer.getDefaultWriteParam();
	        				wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	        				wParam.setCompressionType("LZW");
	    		        }
	    		        
	    		        // Monochrome... compress with CCITT
	    		        else
	    		        {
	        				wParam = writer.getDefaultWriteParam();
	        				wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	        				wParam.setCompressionType("CCITT T.6");	        				
	    		        }
	    			            
	    			            try {
	        	    				writer.writeToSequence(ioimage, wParam);
	    			            }
	    			            catch (IOException ioe) {
	    			            	throw new IOException(ioe.getMessage(), ioe);
	    			            }
	        		}
	        		finally
	        		{
		    			// Releases the page image's resources before the next page is rendered, so
		    			// memory does not build up across pages.
		    			image.flush();
	        		}		
				}
				
		        writer.endWriteSequence();
			}
			else {
				throw new IOException("The supplied PDF file cannot be viewed or is not valid.");
			}
			} finally {
				try {decoder.closePdfFile();} catch (Exception ex) {}
			}
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			try
			{
				// Each close step has its own catch so a failure in one does not skip the others.
				if (ios != null)
				{
					try {ios.flush();} catch (Throwable t) {}
					try {ios.close();} catch (Throwable t) {}
				}
				
				if (raf != null)
				{
					try {raf.close();} catch (Throwable t) {}
				}
				
				if (writer != null)
				{
					try {writer.dispose();} catch (Throwable t) {}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives raw bytes of a PDF document and returns the specified page as a {@link BufferedImage}.
	 * 
	 * @param	pdfBytes		a PDF document in byte array form
	 * @param	pageNumber		The 1-based pagenumber of the page to convert and return.
	 * @return					The BufferedImage
	 * @throws IOException		if an error occurs trying to process the pdfBytes as a valid PDF file a slew of errors will be thrown (in the form of IOExceptions) which will most likely indicate that the supplied file is not a valid PDF file or cannot be parsed.
	 */
	static public BufferedImage PDFToBufferedImage(byte[] pdfBytes, int pageNumber) throws IOException
	{
		FileImageOutputStream ios = null;
		
		try
		{
	    	org.jpedal.PdfDecoder decoder = new org.jpedal.PdfDecoder();
	    	
	    	try {
		    	decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
				decoder.openPdfArray(pdfBytes);
				
				if (decoder.isFileViewable()) {
					// The decoder is closed in the finally block after the page image has been
					// produced. pageNumber is 1-based.
					return  decoder.getPageAsImage(pageNumber);
				}		
				else {
					// The outer catch wraps this IOException in another IOException.
					throw new IOException("The supplied PDF file cannot be viewed or is not valid.");
				}
	    	}
			finally
			{
				try {decoder.closePdfFile();} catch (Exception ex) {}
			}
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (ios != null)
				{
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
	 * Receives raw bytes of a PDF document and returns a multi-page TIFF image, <tt>byte[]</tt>, written with the
	 * writer's default parameters.
	 * 
	 * @param	pdfBytes		a PDF document in byte array form
	 * @return				byte array representing the image equivalent of the supplied PDF document, or <code>null</code> if the document cannot be viewed
	 * @throws IOException		if an error occurs trying to process the pdfBytes as a valid PDF file a slew of errors will be thrown (in the form of IOExceptions) which will most likely indicate that the supplied file is not a valid PDF file or cannot be parsed.
	 */
	static public byte[] PDFToImage(byte[] pdfBytes) throws IOException
	{
		byte[] out = null;
		
		try
		{
	    	org.jpedal.PdfDecoder decoder = new org.jpedal.PdfDecoder();
	    	decoder.setExtractionMode(PdfDecoder.TEXT + PdfDecoder.RAWIMAGES + PdfDecoder.FINALIMAGES, getPDFExtractionDPI(), getPDFExtractionScale());
			try {
			decoder.openPdfArray(pdfBytes);
			
			if (decoder.isFileViewable()) {
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();	        	
        		ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
        	
	        	try
	        	{
	        		boolean foundWriter = false;
	        		
            		// Use the first image writer found for the TIFF format
            		Iterator writerIter = ImageIO.getImageWritersByFormatName("TIFF");
            		// foundWriter is set before the body runs, so at most one writer is ever
            		// tried, even if that writer fails.
            		while (writerIter.hasNext() && !foundWriter) {
                		foundWriter = true;
                		ImageWriter writer = (ImageWriter)writerIter.next();	        
	                
	        			try
	        			{
			            	writer.setOutput(ios);
			            	
			                // Default parameters apply no explicit compression, unlike
			                // PDFToMultiPageTiffFile.
			                ImageWriteParam param = writer.getDefaultWriteParam();
	
			                writer.prepareWriteSequence(null);
				        	int pc = decoder.getPageCount(); 
				        	for (int i = 0; i < pc; i++)
				        	{
				    			int pageNumber = i + 1;
				    			BufferedImage image = decoder.getPageAsImage(pageNumber);
				        		try
				        		{
									IIOImage iioImage = new IIOImage(image, null, null);
									writer.writeToSequence(iioImage, param);					        		
				        		}
				        		finally
				        		{
				        			image.flush();
				        		}
				        	}
			                
					        // Finish the sequence and flush the stream
	            			writer.endWriteSequence();
	        		    	ios.flush();
	
	        			}
	        			finally
	        			{
	        				try {writer.dispose();} catch (Throwable t) {}
	        			}
	        			
		        		// The stream is closed before toByteArray so everything buffered reaches
		        		// baos, then nulled so the finally block does not close it again.
		        		ios.close();
				        out = baos.toByteArray();
		        		ios = null;
            		}
            		
            		// Reached only when no TIFF writer is registered; the outer catch wraps this
            		// as an IOException.
            		if (!foundWriter) {
            			throw new RuntimeException("Error: no writer found for image type TIFF");
            		}
	        	}
				finally
				{
					if (ios != null) try {ios.flush(); ios.close();} catch (Throwable t) {}
				}        	
			}
			} finally {
				try {decoder.closePdfFile();} catch (Exception ex) {}
			}
	    	
			// out stays null when the document is not viewable.
			return out;
		}
		catch (Throwable e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * This method is used to create all parent directories for a file that may have a parent
	 * structure that does not yet exist.  Calling this method on such a file will create
	 * all of the directories necessary for the file's parent directory so that the file may
	 * be created correctly.
	 * 
	 * @param file The file whose parent structure is to be created.
	 * @throws NullPointerException If the file is <code>null</code>.
	 * @throws IOException If a general I/O error occurs.
	 *
	 * @see java.io.File#getParentFile()
	 * @see java.io.File#mkdirs()
	 */
	static public final void createParentDirectories(File file) throws NullPointerException, IOException, FileNotFoundException
	{
		// A bare file name has no parent, and then nothing is created.
		File parent = file.getParentFile();
	    if (parent != null && !parent.exists())
	    {
	    	parent.mkdirs();
	        // Existence is checked again instead of the mkdirs result, so a directory created
	        // concurrently by another process is accepted.
	        if(!parent.exists())
	        {
	        	throw new FileNotFoundException("Invalid path for file: " + file.getPath());
	        }
	    }
	}
	
	/**
	 * Create a new byte array and load it with the content of the specified file.
	 * 
	 * @param file		the file from which to read data
	 * @return			a new <tt>byte[]</tt> array full with the contents of the file, if the file is empty a zero-byte array will be returned
	 * @throws NullPointerException	if the file is null
	 * @throws IOException	if an I/O exception occurs
	 * @throws FileNotFoundException if the specified file/directory does not exist.
	 * @throws SecurityException if the application does not have sufficient rights to access the specified file.
	 */
	static public final byte[] read(File file) throws NullPointerException, IOException
	{
		// A missing file reports length 0, and the two-argument read then throws
		// FileNotFoundException.
		long length = file.length();
		// Java arrays are int-indexed, so files larger than Integer.MAX_VALUE bytes cannot be
		// loaded.
		if (length > Integer.MAX_VALUE)
		{
			throw new IOException();
		}
		byte bytes[] = new byte[(int)length];
		return read(file, bytes);
	}

	/**
	 * Load a provided byte array with the contents of the specified file.  This method
	 * allows a user to specify their own byte array to use, rather than having a new
	 * one created for them.  This method can be used to more fully run through a larger
	 * set of files without a huge overhead caused by the creation/reclamation of resources
	 * for a huge amount of byte arrays, or for when specific byte array sizes are desired
	 * or necessary.
	 * <p>Example use:
	 *</p><pre>
	 *  // Read the contents of five files in this directory.
	 *  byte[] buffer = new byte[10000];
	 *  for (int i = 1; i <= 5; i++)
	 *  {
	 *&nbsp;    File file = new File(i + ".txt");
	 *&nbsp;    byte[] fileData = read(file, buffer);
	 *&nbsp;    System.out.println(i + ".txt contents:" + new String(fileData));
	 *  }
	 *&nbsp;
	 *</pre>
	 *
	 * @param file		the file from which to read data
	 * @param byteBuffer	the array to fill with this file's contents
	 * @return			the filled array
	 * @throws NullPointerException	if the file is null
	 * @throws IOException	if an I/O exception occurs
	 * @throws FileNotFoundException if the specified file/directory does not exist.
	 * @throws SecurityException if the application does not have sufficient rights to access the specified file.
	 */
	static public final byte[] read(File file, byte[] byteBuffer) throws NullPointerException, IOException, FileNotFoundException
	{
    	if (!file.exists())
    	{
    		throw new FileNotFoundException("Could not find file '" + file.getPath() + "' to read.");
    	}

    	// In case the array is larger than needed, only
    	// read what is necessary to avoid unwanted bytes
    	long length = file.length();
		// A smaller buffer receives only the file's first byteBuffer.length bytes. A larger buffer
		// is returned whole, keeping whatever it held past the file's length, so callers must know
		// the file size to find where the data ends.
		if (byteBuffer.length < length)
		{
			length = byteBuffer.length;
		}

    	FileInputStream in = null;
    	BufferedInputStream bufin = null;
        try
        {
        	in = new FileInputStream(file);
        	bufin = new BufferedInputStream(in);
            bufin.read(byteBuffer, 0, (int)length);
        }
		finally
		{
			if (bufin != null)
			{
				bufin.close();
			}
			if (in != null)
			{
				in.close();
			}
        }
        return byteBuffer;
	}
		
	/**
	 * Mainline entry point for the application</br>
	 * <br/>
	 * @param args		arguments to the application
	 */
	public static void main(String[] args)
	{
		try
		{
			// Both the input PDF and the output TIFF path are required.
			if (args.length < 2)
			{
				System.out.println("Usage: PDF2TIFF %INPUT_PDF% %OUTPUT_MULTIPAGE_TIFF%");
				// Exit code -1 marks a usage error, apart from 1 for a failed conversion.
				System.exit(-1);
			}
		
			byte[] pdfBytes = read(new File(args[0]));
			PDFToMultiPageTiffFile(pdfBytes, args[1]);
		}
		catch (Throwable t)
		{
			try
			{
				// The log is written to the working directory and replaced on each failing run.
				FileOutputStream fos = new FileOutputStream("pdf2tiff_error.log");
				PrintStream ps = new PrintStream(fos);
				t.printStackTrace(ps);
				ps.flush();
				ps.close();
				fos.close();
			}
			catch (Throwable t2)
			{
				t2.printStackTrace();
			}
			t.printStackTrace();
			System.exit(1);
		}
	}
}
