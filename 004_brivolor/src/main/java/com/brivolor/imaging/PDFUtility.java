/*
 * Builds, inspects and rearranges PDFs held as byte arrays. Plain text is laid out as a Courier
 * PDF with iText, while PDFBox loads existing PDFs to count pages, delete pages, or copy chosen
 * pages from several sources into one new document. The file and two-stream overloads open or pack
 * their inputs and funnel into the array-based merge methods. Those methods load every source,
 * unlock encrypted ones with the matching password, import pages into a fresh output document and
 * save it to memory. The MergeSourceItem variant picks pages by running per-page search criteria
 * through matchesCriteria, which reads page text via PDF2Text.
 */
package com.brivolor.imaging;

import com.brivolor.data.Conjunction;
import com.brivolor.data.FieldType;
import com.brivolor.data.IntValue;
import com.brivolor.data.OperatorType;
import com.brivolor.data.SearchCriteria;
import com.brivolor.data.SearchParameter;
import com.brivolor.data.StringValue;
import com.brivolor.data.Value;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.storage.MergeItem;
import com.brivolor.storage.MergeSourceItem;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.hsqldb.lib.HashMap;

/**
 * Holds only static helpers and keeps no state between calls; the methods close the documents and
 * streams they open in finally blocks.
 */
public class PDFUtility
{
	
	public static void main(String args[])
	{
		
	}

	/**
	 * Lays each line of rawText out as its own Paragraph on US Letter pages, in 11-point Courier
	 * with 12 points of leading, and returns the finished PDF bytes. BufferedReader.readLine
	 * splits on \n, \r or \r\n and drops the terminators. A null rawText makes the StringReader
	 * constructor throw, which reaches the caller as DataResourceException.
	 */
	public static byte[] textToPDF(String rawText) throws DataResourceException
	{
		try
		{
			String line = null;
			Rectangle pagesize = PageSize.LETTER;
			Font f = FontFactory.getFont(FontFactory.COURIER, 11);
			// Margins are in points: 72 (one inch) on the left and 36 on the right, top and
			// bottom.
			Document document = new Document(pagesize, 72, 36, 36, 36);
			StringReader sr = new StringReader(rawText);
			BufferedReader in = new BufferedReader(sr);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The writer must be attached before open(); it streams the PDF into out as content is
			// added.
			PdfWriter.getInstance(document, out);            
			document.open();
			try
			{
				while ((line = in.readLine()) != null)
				{
					document.add(new Paragraph(12, line, f));
				}
			}
			finally
			{
				// Closing in finally writes the end of the PDF into out even when adding a
				// paragraph fails; the bytes are read only after this point.
				document.close();
			}
	
			return out.toByteArray();
		}
		catch(ThreadDeath tdd)
		{
			throw tdd;
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}
	
	/**
	 * Delegates text extraction for the named file to PDF2Text.
	 */
	public static byte[] extractText(String fileName) throws DataResourceException
	{
		return PDF2Text.extractText(fileName);
	}

	/**
	 * Delegates text extraction for an in-memory PDF to PDF2Text.
	 */
	public static byte[] extractText(byte[] pdfBytes) throws DataResourceException
	{
		return PDF2Text.extractText(pdfBytes);
	}

	/**
	 * Delegates text extraction for a PDF stream to PDF2Text; the stream is not closed here.
	 */
	public static byte[] extractText(InputStream pdf) throws DataResourceException
	{
		return PDF2Text.extractText(pdf);
	}
	
	/**
	 * Wraps the bytes in a stream so the stream overload does the counting.
	 */
	public static int getNumberOfPages(byte[] pdfBytes) throws DataResourceException
	{
		return getNumberOfPages(new ByteArrayInputStream(pdfBytes));
	}
	
	/**
	 * Loads the whole PDF with PDFBox just to read its page count. The document is closed in
	 * finally, and any error from close is swallowed so it cannot replace the returned count or
	 * the original failure.
	 */
	public static int getNumberOfPages(InputStream is) throws DataResourceException
	{
		PDDocument document = null;
		try
		{
			document = PDDocument.load(is, false);
			return document.getNumberOfPages();
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
		finally
		{
			if(document != null)
			{
				try
				{
					document.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
	}
	
	/**
	 * Full-option extraction that forwards the password, page range and layout flags unchanged to
	 * PDF2Text.
	 */
	public static byte[] extractText(InputStream is, String password,
			int startPage, int endPage, boolean toHTML, boolean force,
			boolean sort, boolean separateBeads, String encoding) throws DataResourceException
	{
		return PDF2Text.extractText(is, password, startPage, endPage, toHTML, force, sort, separateBeads, encoding);
	}
	
	/**
	 * Opens the named file and removes the listed pages through the stream overload. The buffered
	 * stream is closed before the file stream in finally, and close errors are ignored. A missing
	 * or unreadable file is reported as DataResourceException before any PDF work starts.
	 */
	public static byte[] removePDFPages(String fileName, String password, int[] pages) throws DataResourceException
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try
		{
			try
			{
				fis = new FileInputStream(fileName);
			}
			catch(Throwable t)
			{
				throw new DataResourceException(t.getMessage(), t);
			}
			bis = new BufferedInputStream(fis);
			return removePDFPages(fis, password, pages);
		}
		finally
		{
			try
			{
				if(bis != null)
					bis.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
			try
			{
				if(fis != null)
					fis.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
		}
	}
	
	/**
	 * Loads the PDF, unlocks it with the password if it is encrypted, deletes the requested pages
	 * and returns the re-saved document. Decryption is accepted only when the resulting
	 * permissions allow content extraction; otherwise an IOException is raised and then wrapped
	 * below.
	 */
	public static byte[] removePDFPages(InputStream is, String password, int[] pages) throws DataResourceException
	{
		Writer output = null;
		PDDocument document = null;
		boolean force = false;
		try
		{
			document = PDDocument.load( is, force );
			if( document.isEncrypted() )
			{
				StandardDecryptionMaterial sdm = new StandardDecryptionMaterial( password );
				document.openProtection( sdm );
				AccessPermission ap = document.getCurrentAccessPermission();

				if( ! ap.canExtractContent() )
				{
					throw new IOException( "You do not have permission to remove" );
				}
			}
			// Sorting makes the removals run from the lowest index upward, which the offset below
			// depends on.
			pages = ArrayUtility.sortIntArray(pages);
			int current = 0;
			for(int i=0; i<pages.length; i++)
			{
				// Each earlier removal shifts the later pages down by one, so the index is reduced
				// by the number of pages already removed. Example: pages {5, 2} sort to {2, 5};
				// index 2 is removed first, then 5 - 1 = 4, which is the page that was at 5
				// originally. A duplicate list such as {3, 3} becomes indexes 3 and 2, so two
				// different pages are removed.
				int page = pages[i] - current;
				document.removePage(page);
				current++;
			}
			// Saves into memory; bos is flushed before toByteArray so no bytes are left in its
			// buffer.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			try
			{
				document.save(bos);
				bos.flush();
				return baos.toByteArray();
			}
			finally
			{
				// ByteArrayOutputStream.close has no effect, and failures of either close are
				// ignored so they cannot replace the returned bytes.
				try
				{
					bos.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
				try
				{
					baos.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
		catch(Throwable t)
		{
			// Any failure, including the permission IOException, reaches the caller as
			// DataResourceException carrying the original cause.
			throw new DataResourceException(t.getMessage(), t);
		}
		finally
		{
			if( output != null )
			{
				try
				{
					output.close();
				}
				catch(Throwable t){}
			}
			// The loaded document is closed after saving or after a failure; close errors are
			// swallowed so they do not replace the result.
			if( document != null )
			{
				try
				{
					document.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
	}

	/**
	 * Two-file form with one page list per file. It opens both files, then hands the raw streams
	 * to the int[] stream overload, which tags the lists as coming from source 1 and source 2. If
	 * the second file cannot be opened, the first is still closed by the finally block, because
	 * each variable is set only once its stream is open.
	 */
	public static byte[] mergePDFPages(String pdf1, String password, int[] pages,
			String pdf2, String password2, int[] pages2) throws DataResourceException
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		FileInputStream fis2 = null;
		BufferedInputStream bis2 = null;
		try
		{
			try
			{
				fis = new FileInputStream(pdf1);
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				throw new DataResourceException(t.getMessage(), t);
			}
			bis = new BufferedInputStream(fis);
			try
			{
				fis2 = new FileInputStream(pdf2);
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t)
			{
				throw new DataResourceException(t.getMessage(), t);
			}
			bis2 = new BufferedInputStream(fis2);
			return mergePDFPages(fis, password, pages, fis2, password2, pages2);
		}
		finally
		{
			try
			{
				if(bis != null)
					bis.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
			try
			{
				if(fis != null)
					fis.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}

			try
			{
				if(bis2 != null)
					bis2.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
			try
			{
				if(fis2 != null)
					fis2.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
		}
	}

	/**
	 * Two-file form in which each IntValue already names its source by position; it uses the same
	 * open-and-close pattern as the form above.
	 */
	public static byte[] mergePDFPages(String pdf1, String password,
			String pdf2, String password2, IntValue[] pages) throws DataResourceException
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		FileInputStream fis2 = null;
		BufferedInputStream bis2 = null;
		try
		{
			try
			{
				fis = new FileInputStream(pdf1);
			}
			catch(Throwable t)
			{
				throw new DataResourceException(t.getMessage(), t);
			}
			bis = new BufferedInputStream(fis);
			try
			{
				fis2 = new FileInputStream(pdf2);
			}
			catch(Throwable t)
			{
				throw new DataResourceException(t.getMessage(), t);
			}
			bis2 = new BufferedInputStream(fis2);
			return mergePDFPages(fis, password, fis2, password2, pages);
		}
		finally
		{
			try
			{
				if(bis != null)
					bis.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
			try
			{
				if(fis != null)
					fis.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}

			try
			{
				if(bis2 != null)
					bis2.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
			try
			{
				if(fis2 != null)
					fis2.close();
			}
			catch(ThreadDeath tdd)
			{
				throw tdd;
			}
			catch(Throwable t){}
		}
	}
	
	/**
	 * Turns the two page lists into one IntValue list named "1" and "2", the one-based source
	 * positions that the stream merge matches against. Both lists are sorted first, so the first
	 * source's pages come before the second's, each in ascending order. Example: pages {3, 0} and
	 * pages2 {1} become ("1",0), ("1",3), ("2",1).
	 */
	public static byte[] mergePDFPages(InputStream pdf1, String password,int[] pages,
			InputStream pdf2, String password2, int[] pages2) throws DataResourceException
	{
		// Null page lists are not accepted: reading their length throws before any PDF is read.
		IntValue[] ipages = new IntValue[pages.length + pages2.length];
		int counter = 0;
		pages = ArrayUtility.sortIntArray(pages);
		pages2 = ArrayUtility.sortIntArray(pages2);
		for(int i=0; i<pages.length; i++)
		{
			ipages[counter] = new IntValue("1", pages[i]);
			counter++;
		}
		
		for(int i=0; i<pages2.length; i++)
		{
			ipages[counter] = new IntValue("2", pages2[i]);
			counter++;
		}
		return mergePDFPages(pdf1, password, pdf2, password2, ipages);
	}

	/**
	 * Packs the two streams and passwords into parallel arrays; the array overload treats array
	 * position plus one as the source name.
	 */
	public static byte[] mergePDFPages(InputStream pdf1, String password,
			InputStream pdf2, String password2, IntValue[] pages) throws DataResourceException
	{
		InputStream[] pdfs = new InputStream[]{pdf1, pdf2};
		String[] passwords = new String[]{password, password2};
		return mergePDFPages(pdfs, passwords, pages);			
	}
	
	/**
	 * File-array merge with no keyword matching.
	 */
	public static byte[] mergePDFPages(String[] pdfs, String[] passwords, IntValue[] pages)
		throws DataResourceException
	{
		return mergePDFPages(pdfs, passwords, pages, null);
	}
	
	/**
	 * Opens every path as a buffered stream, merges through the InputStream[] overload and closes
	 * all streams in finally. Streams opened before a failing path are still closed, because the
	 * arrays keep what was opened and null slots are skipped. passwords must line up with pdfs by
	 * position, and page and keyword names refer to paths by one-based position.
	 */
	public static byte[] mergePDFPages(String[] pdfs, String[] passwords, IntValue[] pages,
			StringValue[] keywords)	throws DataResourceException
	{
		FileInputStream[] fis = new FileInputStream[pdfs.length];
		BufferedInputStream[] bis = new BufferedInputStream[pdfs.length];
		try
		{
			for(int index=0; index<pdfs.length; index++)
			{
				try
				{
					fis[index] = new FileInputStream(pdfs[index]);
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t)
				{
					throw new DataResourceException(t.getMessage(), t);
				}
				bis[index] = new BufferedInputStream(fis[index]);			
			}
			return mergePDFPages(bis, passwords, pages, keywords);			
		}
		finally
		{
			// Buffered wrappers are closed first, then the underlying file streams; errors are
			// ignored so every stream gets its close call.
			for(int index=0; index<bis.length; index++)
			{
				try
				{
					if(bis[index] != null)
						bis[index].close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
			for(int index=0; index<fis.length; index++)
			{
				try
				{
					if(fis[index] != null)
						fis[index].close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
	}
	
	/**
	 * Stream-array merge with no keyword matching.
	 */
	public static byte[] mergePDFPages(InputStream[] pdfs,
			String[] passwords, IntValue[] pages) throws DataResourceException
	{
		return mergePDFPages(pdfs, passwords, pages, null);
	}
	
	/**
	 * Rule-driven merge. Each MergeSourceItem is loaded under its lower-cased name; then each
	 * MergeItem rule is applied in order to every document loaded under its source name, and each
	 * page whose criteria match is imported into one output PDF. Returns null when pdfs is empty
	 * or no page matched, rather than an empty PDF. dateFormat and timestampFormat are passed to
	 * StringValue.expandString for every criterion value before comparison.
	 */
	public static byte[] mergePDFPages(MergeSourceItem[] pdfs, MergeItem[] pages, String dateFormat,
			String timestampFormat) throws DataResourceException
	{
		// With no sources there is nothing to merge, so null is returned without creating any
		// document.
		if(pdfs == null || pdfs.length <= 0)
			return null;
		Writer output = null;
		// Every loaded source is appended here so that the finally block can close them all,
		// however rule processing ends.
		PDDocument[] docs = new PDDocument[0];
		// docMap holds three kinds of entry: name -> PDDocument[] of the documents loaded under
		// that name, name + "file" -> the parallel MergeSourceItem[] at the same positions, and
		// the composite key2 mapped to itself to mark a source as already loaded.
		HashMap docMap = new HashMap();
		// Updated as each source loads; the error message reports it, so a failure during page
		// selection names the last source loaded.
		String lastFile = null;
		PDDocument outputDoc = null;
		boolean force = false;
		try
		{
			outputDoc = new PDDocument();
			for(int i=0; i<pdfs.length; i++)
			{
				// Null entries in pdfs are skipped.
				if(pdfs[i] == null)
					continue;
				lastFile = pdfs[i].getFileName();
				String key = pdfs[i].getName().toLowerCase();
				// Name, file name and getFile() together identify a source; a later item with the
				// same three values is skipped, so the same source is not loaded twice.
				String key2 = pdfs[i].getName().toLowerCase() + "-" + pdfs[i].getFileName().toLowerCase() + "-" +
					pdfs[i].getFile();
				String errorHandling = pdfs[i].getErrorHandling();				
				boolean skip = false;
				if(docMap.containsKey(key2))
					skip = true;
				if(!skip)
				{
					PDDocument[] documents = (PDDocument[]) docMap.get(key);
					if(documents == null)
						documents = new PDDocument[0];
					// The array grows by one slot here; the new document is stored in that last
					// slot further down, after any decryption.
					documents = (PDDocument[]) ArrayUtility.incrementArraySize(documents);
					docMap.put(key2, key2);
					// The document is loaded and registered in docs before decryption, so it is
					// closed even if decrypting fails.
					PDDocument document = PDDocument.load( pdfs[i].getInputStream(), force );
					docs = (PDDocument[]) ArrayUtility.incrementArraySize(docs);
					docs[(docs.length - 1)] = document;
					MergeSourceItem[] files = (MergeSourceItem[]) docMap.get(key + "file");
					if(files == null)
						files = new MergeSourceItem[0];
					files = (MergeSourceItem[]) ArrayUtility.incrementArraySize(files);
					// An encrypted source is opened with its own password. When the permissions
					// deny content extraction, the source is rejected only if its error-handling
					// text contains "throw error on decryption failure"; otherwise it is kept and
					// processed like any other source.
					if( document.isEncrypted() )
					{
						StandardDecryptionMaterial sdm = new StandardDecryptionMaterial( pdfs[i].getPassword() );
						document.openProtection( sdm );
						AccessPermission ap = document.getCurrentAccessPermission();				
						if( ! ap.canExtractContent() )
						{
							if(errorHandling != null && errorHandling.toLowerCase().indexOf("throw error on decryption failure") >= 0)
								throw new IOException( "'" + pdfs[i].getName() + "' is encrypted.  Please provide the correct password." );
						}
					}
					documents[(documents.length - 1)] = document;
					files[(files.length - 1)] = pdfs[i];
					// Both arrays are stored back under the name, so documents[y] and files[y]
					// later refer to the same source.
					docMap.put(key, documents);
					docMap.put(key + "file", files);
				}
			}
			HashMap pagesFound = new HashMap();
			// Counts the pages imported over the whole call, across all rules and documents; it
			// feeds the "output page count" criterion and decides whether anything is returned.
			int pagesIncluded = 0;
			for(int i=0; i<pages.length; i++)
			{
				if(pages[i] == null)
					continue;
				// Every rule must name a source; a rule without one aborts the whole merge.
				if(pages[i].getSourceName() == null || pages[i].getSourceName().length() <= 0)
					throw new DataResourceException("A valid 'Source Name' must be specified.");
				// Source names match case-insensitively because both sides are lower-cased.
				String dockey = pages[i].getSourceName().toLowerCase();
				PDDocument[] documents = (PDDocument[]) docMap.get(dockey);
				// When no document exists for the source name, the rule is skipped silently unless
				// its error handling contains "throw error on no documents".
				if(documents == null || documents.length <= 0)
				{
					String errorHandling = pages[i].getErrorHandling();
					if(errorHandling != null && errorHandling.toLowerCase().indexOf("throw error on no documents") >= 0)
						throw new IOException( "'" + pages[i].getSourceName() + "' had no PDF files to merge." );
				}					
				else
				{
					MergeSourceItem[] files = (MergeSourceItem[]) docMap.get(dockey + "file");
					for(int y=0; y<documents.length; y++)
					{
						PDDocument document = documents[y];
						MergeSourceItem file = files[y];
						// The same criteria objects are shared by every document of this rule, so
						// any field types changed below are restored after each document.
						SearchParameter[] sg = pages[i].getCriteria();
						
						if(document != null)
						{
							int maxPages = document.getNumberOfPages();
							//Last source page added to the output.
							int lastPageIncluded = 0;
							// Lists, in order, the one-based source pages taken from this document
							// for this rule. Like lastPageIncluded it starts empty for each
							// document, while pagesIncluded keeps running.
							int[] includedPages = new int[0];
							// Original field types, saved so the "document text" rewrite below can
							// be undone.
							FieldType[] origTypes = new FieldType[sg == null ? 0 : sg.length];
										
							/*
							 * Check if automatically include 
							 * or exclude the documents based on
							 * TEXT (full file text searches).
							 * If text is contained in ANY of the 
							 * pages included, we automatically 
							 * include that document in all of the
							 * output pages which match.
							 */
							if(sg != null && sg.length > 0)
							{
								for(int x=0; x<sg.length; x++)
								{
									SearchCriteria sc = sg[x].getSearchCriteria();
									// Recorded before the null-value check, so every criterion's
									// type is restored later, including the ones skipped here.
									origTypes[x] = sc.getFieldType();
									Value v = sc.getSearchValue();
									if(v == null)
										continue;
									String sv = v.toString();
									sv = StringValue.expandString(sv, true, dateFormat, timestampFormat);
									FieldType ft = sc.getFieldType();
									// A "document text" criterion is first tested as a plain page
									// TEXT test on each page. If any page satisfies it, its type
									// becomes autoinclude, which always matches; otherwise it
									// becomes autoexclude, which never matches. Example: a word
									// found only on page 7 of 10 makes the criterion autoinclude,
									// so it holds on all 10 pages in the main pass.
									if(ft.toString().equalsIgnoreCase("document text"))
									{
										SearchParameter sp = new SearchParameter();
										// The single-element list makes matchesCriteria test this
										// criterion alone, with no conjunction applied.
										sp.setSearchCriteria(sc);
										//Change the FieldType from Text (document text) to be 'text'.
										sc.setFieldType(FieldType.TEXT);
										SearchParameter[] tmpParms = new SearchParameter[]{sp};
										boolean matchInner = false;
										// Stops at the first matching page, so later pages are not
										// text-extracted.
										for(int z=0; z<maxPages; z++)
										{
											matchInner = matchesCriteria(document, maxPages, z+1, lastPageIncluded,
												pagesIncluded, includedPages, tmpParms, file, pages[i], dateFormat,
												timestampFormat);
											if(matchInner)
											{
												//Automatically include this page.  Change
												//the field type to be 'autoinclude'.
												sc.setFieldType(FieldType.getFieldType("autoinclude"));
												break;
											}
										}
										if(!matchInner)
										{
											//Automatically exclude this page.  Change
											//the field type to be 'autoexclude'.
											sc.setFieldType(FieldType.getFieldType("autoexclude"));
										}
									}
								}
							}
							// Main pass over the source pages in order, passing one-based page
							// numbers to the criteria. A matching page is imported; when the rule
							// has until criteria, the following pages are imported too, up to the
							// page that meets them.
							for(int x=0; x<maxPages; x++)
							{
								boolean match = matchesCriteria(document, maxPages, x+1, lastPageIncluded,
									pagesIncluded, includedPages, sg, file, pages[i], dateFormat, timestampFormat);
								if(match)
								{
									lastPageIncluded = x+1;
									includedPages = (int[]) ArrayUtility.incrementArraySize(includedPages);
									includedPages[(includedPages.length - 1)] = lastPageIncluded;
									pagesIncluded++;
									String key = String.valueOf(i) + " " + String.valueOf(x);
									// getAllPages is a zero-based list, so x selects the page
									// whose one-based number x + 1 just matched.
									PDPage pagepdf = (PDPage) document.getDocumentCatalog().getAllPages().get(x);
									// outputDoc is saved only after every rule has run, so the
									// source documents stay open until the finally block.
									outputDoc.importPage(pagepdf);
									pagesFound.put(key, docs);
									
									/*After page found, check if we have an 'until'
									 * condition which must be met.
									 */
									SearchParameter[] until = pages[i].getUntilCriteria();
									if(until != null && until.length > 0)
									{											
										// Takes the following pages one by one until one satisfies
										// the until criteria. Example: main match on page 3 and
										// until match on page 6: pages 4 and 5 are imported, page
										// 6 only if getIncludeStopPage is true, and the main pass
										// resumes at page 7. If no page satisfies the until
										// criteria, every page to the end of the document is
										// imported.
										for(int j=x+1; j<maxPages; j++)
										{
											// Advancing x makes the main loop continue after the
											// last page looked at here, so those pages are never
											// re-tested against the main criteria.
											x = j;
											match = matchesCriteria(document, maxPages, j+1, lastPageIncluded,
												pagesIncluded, includedPages, until, file, pages[i], dateFormat,
												timestampFormat);
											if(match)
											{
												if(pages[i].getIncludeStopPage())
												{
													lastPageIncluded = j+1;
													includedPages = (int[]) ArrayUtility.incrementArraySize(includedPages);
													includedPages[(includedPages.length - 1)] = lastPageIncluded;
													pagesIncluded++;
													key = String.valueOf(i) + " " + String.valueOf(j);
													pagepdf = (PDPage) document.getDocumentCatalog().getAllPages().get(j);
													outputDoc.importPage(pagepdf);
													pagesFound.put(key, docs);
												}
												break;
											}
											else
											{
												lastPageIncluded = j+1;
												includedPages = (int[]) ArrayUtility.incrementArraySize(includedPages);
												includedPages[(includedPages.length - 1)] = lastPageIncluded;
												pagesIncluded++;
												key = String.valueOf(i) + " " + String.valueOf(j);
												pagepdf = (PDPage) document.getDocumentCatalog().getAllPages().get(j);
												outputDoc.importPage(pagepdf);
												pagesFound.put(key, docs);
											}
										}
									}
								}
							}
							// Restores the field types changed by the "document text" rewrite, so
							// the next document of this rule, or a later caller, starts from the
							// original criteria.
							for(int x=0; x<origTypes.length; x++)
							{
								if(origTypes[x] != null)
									sg[x].getSearchCriteria().setFieldType(origTypes[x]);
							}
						}
					}
				}
			}
			// Returns null rather than an empty PDF when no rule selected any page.
			if(pagesIncluded <= 0)
				return null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			try
			{
				outputDoc.save(bos);
				bos.flush();
				return baos.toByteArray();
			}
			finally
			{
				try
				{
					bos.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
				try
				{
					baos.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
		catch(Throwable t)
		{
			// Every failure is wrapped with the file name of the last source loaded; during page
			// selection this may not be the document that was being processed.
			throw new DataResourceException("Error when processing '" + lastFile + "': " + t.getMessage(), t);
		}
		finally
		{		
			// The output document is closed first, then every loaded source in docs; close errors
			// are ignored so every document gets its close call.
			if(outputDoc != null)
			{
				try
				{
					outputDoc.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
			if( output != null )
			{
				try
				{
					output.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
			if(docs != null)
			{
				for(int x=0; x<docs.length; x++)
				{
					PDDocument document = docs[x];
					if(document != null)
					{
						try
						{
							document.close();
						}
						catch(ThreadDeath tdd)
						{
							throw tdd;
						}
						catch(Throwable t){}
					}
				}
			}
		}
	}
	
	/**
	 * Tests the criteria list against one page, left to right, and returns whether the page
	 * qualifies. page is one-based and maxPage is the document's page count. lastPageIncluded and
	 * outputPages describe what this rule has taken from this document, and pagesIncluded what the
	 * whole merge has taken. Page text is extracted at most once per call, and only when a text or
	 * line-count criterion needs it.
	 */
	private static boolean matchesCriteria(PDDocument document, int maxPage, int page,
			int lastPageIncluded, int pagesIncluded, int[] outputPages,
			SearchParameter[] sg, MergeSourceItem file, MergeItem pageInstance, String dateFormat,
			String timestampFormat)
		throws DataResourceException
	{
		if(sg != null && sg.length > 0)
		{
			byte[] text = null;
			String textString = null;
			for(int i=0; i<sg.length; i++)
			{
				boolean match = false;
				SearchCriteria sc = sg[i].getSearchCriteria();
				Value v = sc.getSearchValue();
				// For text fields, an operator not tested explicitly falls to the final else and
				// acts as a case-insensitive substring test; for numeric fields it acts as
				// equality.
				OperatorType ot = sc.getOperatorType();
				//A criterion without a value never matches.
				if(v != null)
				{
					String sv = v.toString();
					sv = StringValue.expandString(sv, true, dateFormat, timestampFormat);
					FieldType ft = sc.getFieldType();
					// TEXT compares against the whole page text. NOT_LIKE means the value does not
					// occur; EQUAL and NOT_EQUAL compare the full text, ignoring case; any other
					// operator means the value occurs anywhere, ignoring case.
					if(ft.equals(FieldType.TEXT))
					{
						if(text == null)
						{
							text = PDF2Text.extractText(document, page, null);
							// new String decodes the extracted bytes with the platform default
							// charset.
							textString = new String(text);
						}
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(textString.toLowerCase().indexOf(sv.toLowerCase()) < 0)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(textString.equalsIgnoreCase(sv))
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(!textString.equalsIgnoreCase(sv))
								match = true;
						}
						else
						{
							if(textString.toLowerCase().indexOf(sv.toLowerCase()) >= 0)
								match = true;
						}
					}
					else if(ft.equals(FieldType.NAME))
					{
						// NAME tests the rule's source name, not anything on the page, so it gives
						// the same answer on every page.
						String textv = pageInstance.getSourceName();
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(textv.toLowerCase().indexOf(sv.toLowerCase()) < 0)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(textv.equalsIgnoreCase(sv))
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(!textv.equalsIgnoreCase(sv))
								match = true;
						}
						else
						{
							if(textv.toLowerCase().indexOf(sv.toLowerCase()) >= 0)
								match = true;
						}
					}
					else if(ft.toString().equalsIgnoreCase("lines of text"))
					{
						int lines = 0;
						if(text == null)
						{
							text = PDF2Text.extractText(document, page, null);
							textString =  new String(text);
						}
						if(textString != null && textString.length() > 0)
						{
							// Counts newline characters in the page text: "a\nb\n" gives 2, while
							// "a\nb" gives 1.
							for(int x=0; x<textString.length(); x++)
							{
								char c = textString.charAt(x);
								if(c == '\n')
									lines++;
							}
						}
						int pnum = 0;
						try
						{
							// A non-numeric value aborts the merge with a message naming the
							// criterion; the other numeric fields below behave the same way.
							pnum = Integer.parseInt(sv);
						}
						catch(Throwable t)
						{
							throw new DataResourceException("Invalid 'Lines of Text' of '" + sv + "' specified.");
						}
						// NOT_LIKE and NOT_EQUAL both mean the count differs from the value;
						// LESS_THAN and GREATER_THAN compare the count with the value; any other
						// operator requires equality.
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(lines != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(lines == pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(lines != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.LESS_THAN))
						{
							if(lines < pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.GREATER_THAN))
						{
							if(lines > pnum)
								match = true;
						}
						else
						{
							if(lines == pnum)
								match = true;
						}
					}
					else if(ft.toString().equalsIgnoreCase("page"))
					{
						// Compared with the one-based page number, so a value of 1 means the first
						// page of the source.
						int pnum = 0;
						try
						{
							pnum = Integer.parseInt(sv);
						}
						catch(Throwable t)
						{
							throw new DataResourceException("Invalid 'Page' of '" + sv + "' specified.");
						}
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(page != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(page == pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(page != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.LESS_THAN))
						{
							if(page < pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.GREATER_THAN))
						{
							if(page > pnum)
								match = true;
						}
						else
						{
							if(page == pnum)
								match = true;
						}					
					}
					else if(ft.toString().equalsIgnoreCase("is even page") || ft.toString().equalsIgnoreCase("even page"))
					{
						// Boolean.parseBoolean reads only "true", in any case, as true; any other
						// text, such as "yes", is false. EQUAL and the default require the page's
						// evenness to equal the value, while NOT_LIKE and NOT_EQUAL require it to
						// differ. Example: page 4 with value "true" matches under EQUAL but not
						// under NOT_EQUAL.
						boolean last = Boolean.parseBoolean(sv);
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(page % 2 == 0)
							{
								//this is an even page, so val: false is true
								if(!last)
									match = true;						
							}
							else
							{
								//this is NOT an even page, so val: true is true
								if(last)
									match = true;
							}
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(page % 2 == 0)
							{
								//this is an even page, so val: true is correct
								if(last)
									match = true;						
							}
							else
							{
								//this is NOT an even page, so val: false is correct
								if(!last)
									match = true;
							}
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(page % 2 == 0)
							{
								//this is an even page, so val: false is true
								if(!last)
									match = true;						
							}
							else
							{
								//this is NOT an even page, so val: true is true
								if(last)
									match = true;
							}
						}
						else
						{
							if(page % 2 == 0)
							{
								//this is an even page, so val: true is correct
								if(last)
									match = true;						
							}
							else
							{
								//this is NOT an even page, so val: false is correct
								if(!last)
									match = true;
							}
						}
					}
					else if(ft.toString().equalsIgnoreCase("last page included"))
					{
						// Tests the source page most recently taken by this rule from this
						// document; it is 0 until a page has been taken.
						int pnum = 0;
						try
						{
							pnum = Integer.parseInt(sv);
						}
						catch(Throwable t)
						{
							throw new DataResourceException("Invalid 'Last Page Included' of '" + sv + "' specified.");
						}
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(lastPageIncluded != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(lastPageIncluded == pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(lastPageIncluded != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.LESS_THAN))
						{
							if(lastPageIncluded < pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.GREATER_THAN))
						{
							if(lastPageIncluded > pnum)
								match = true;
						}
						else
						{
							if(lastPageIncluded == pnum)
								match = true;
						}					
					}
					else if(ft.toString().equalsIgnoreCase("output page count"))
					{
						// Tests the number of pages all rules have put in the output so far during
						// this merge, so with EQUAL a value of 0 matches only before the first
						// import.
						int pnum = 0;
						try
						{
							pnum = Integer.parseInt(sv);
						}
						catch(Throwable t)
						{
							throw new DataResourceException("Invalid 'Output Page Count' of '" + sv + "' specified.");
						}
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(pagesIncluded != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(pagesIncluded == pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(pagesIncluded != pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.LESS_THAN))
						{
							if(pagesIncluded < pnum)
								match = true;
						}
						else if(ot.equals(OperatorType.GREATER_THAN))
						{
							if(pagesIncluded > pnum)
								match = true;
						}
						else
						{
							if(pagesIncluded == pnum)
								match = true;
						}					
					}				
					else if(ft.toString().equalsIgnoreCase("page included"))
					{
						int pnum = 0;
						try
						{
							pnum = Integer.parseInt(sv);
						}
						catch(Throwable t)
						{
							throw new DataResourceException("Invalid 'Page Included' of '" + sv + "' specified.");
						}
						// Checks the pages already taken from this document for this rule, and
						// matches as soon as any one of them satisfies the operator. With
						// NOT_EQUAL it therefore matches whenever any taken page differs from the
						// value. With nothing taken yet it never matches, whatever the operator.
						for(int x=0; x<outputPages.length; x++)
						{
							if(ot.equals(OperatorType.NOT_LIKE))
							{
								if(outputPages[x] != pnum)
								{
									match = true;
									break;
								}
							}
							else if(ot.equals(OperatorType.EQUAL))
							{
								if(outputPages[x] == pnum)
								{
									match = true;
									break;
								}
							}
							else if(ot.equals(OperatorType.NOT_EQUAL))
							{
								if(outputPages[x] != pnum)
								{
									match = true;
									break;
								}
							}
							else if(ot.equals(OperatorType.LESS_THAN))
							{
								if(outputPages[x] < pnum)
								{
									match = true;
									break;
								}
							}
							else if(ot.equals(OperatorType.GREATER_THAN))
							{
								if(outputPages[x] > pnum)
								{
									match = true;	
									break;
								}
							}
							else
							{
								if(outputPages[x] == pnum)
								{
									match = true;
									break;
								}
							}	
						}
					}
					else if(ft.toString().equalsIgnoreCase("file name") || ft.toString().equalsIgnoreCase("filename"))
					{
						// Tests the source item's file name, so like NAME it gives the same answer
						// on every page of one document.
						String textv = file.getFileName();
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(textv.toLowerCase().indexOf(sv.toLowerCase()) < 0)
								match = true;
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(textv.equalsIgnoreCase(sv))
								match = true;
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(!textv.equalsIgnoreCase(sv))
								match = true;
						}
						else
						{
							if(textv.toLowerCase().indexOf(sv.toLowerCase()) >= 0)
								match = true;
						}
					}
					else if(ft.toString().equalsIgnoreCase("is last page") || ft.toString().equalsIgnoreCase("last page"))
					{
						// Uses the same true/false pairing as the even-page test, comparing page
						// with maxPage; in a one-page document that page is both first and last.
						boolean last = Boolean.parseBoolean(sv);
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(page == maxPage)
							{
								//this is the last page, so val: false is true
								if(!last)
									match = true;						
							}
							else
							{
								//this is not the last page, so val: true is true
								if(last)
									match = true;
							}
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(page == maxPage)
							{
								//this is the last page, so val: true is correct
								if(last)
									match = true;						
							}
							else
							{
								//this is not the last page, so val: false is correct
								if(!last)
									match = true;
							}
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(page == maxPage)
							{
								//this is the last page, so val: false is true
								if(!last)
									match = true;						
							}
							else
							{
								//this is not the last page, so val: true is true
								if(last)
									match = true;
							}
						}
						else
						{
							if(page == maxPage)
							{
								//this is the last page, so val: true is correct
								if(last)
									match = true;						
							}
							else
							{
								//this is not the last page, so val: false is correct
								if(!last)
									match = true;
							}
						}
					}
					else if(ft.toString().equalsIgnoreCase("is first page") || ft.toString().equalsIgnoreCase("first page"))
					{			
						// Same pairing again, with page 1 counting as the first page.
						boolean last = Boolean.parseBoolean(sv);
						if(ot.equals(OperatorType.NOT_LIKE))
						{
							if(page == 1)
							{
								//this is the first page, so val: false is true
								if(!last)
									match = true;						
							}
							else
							{
								//this is not the first page, so val: true is true
								if(last)
									match = true;
							}
						}
						else if(ot.equals(OperatorType.EQUAL))
						{
							if(page == 1)
							{
								//this is the first page, so val: true is correct
								if(last)
									match = true;						
							}
							else
							{
								//this is not the first page, so val: false is correct
								if(!last)
									match = true;
							}
						}
						else if(ot.equals(OperatorType.NOT_EQUAL))
						{
							if(page == 1)
							{
								//this is the first page, so val: false is true
								if(!last)
									match = true;						
							}
							else
							{
								//this is not the first page, so val: true is true
								if(last)
									match = true;
							}
						}
						else
						{
							if(page == 1)
							{
								//this is the first page, so val: true is correct
								if(last)
									match = true;						
							}
							else
							{
								//this is not the first page, so val: false is correct
								if(!last)
									match = true;
							}
						}
					}
					else if(ft.toString().equalsIgnoreCase("autoinclude"))
					{					
						// Set by the caller's "document text" rewrite, which has already decided
						// the result for the whole document.
						match = true;
					}
					else if(ft.toString().equalsIgnoreCase("autoexclude"))
					{					
						match = false;
					}
					else
						throw new DataResourceException("Field type of '" + ft + "' is not supported.");
				}

				if(!match)
				{
					//If we have not matched a criterion and
					//AND is specified, the whole thing fails.
					//Else, check the next OR condition.
					if(i + 1 >= sg.length)
						return false;
					// A conjunction stored on a criterion joins it to the one before, hence
					// sg[i+1], and a missing conjunction counts as AND. Example, A AND B OR C: if
					// A fails, the next conjunction is AND, so the result is false. If A and B
					// both match, the next is OR, so it is true without testing C. If A matches
					// and B fails, the next is OR, so C decides.
					Conjunction c = sg[i+1].getConjunction();
					if(c == null)
						c = Conjunction.AND;
					if(c.equals(Conjunction.AND))
						return false;
				}
				else
				{
					//if we matched a criteria, then check if the conjunction
					//being appended is "OR".  If so, return success - speeds
					//processing.  
					if(i + 1 >= sg.length)
						return true;
					Conjunction c = sg[i+1].getConjunction();
					if(c == null)
						c = Conjunction.AND;
					if(c.equals(Conjunction.OR))
						return true;
				}
			}
			return true;
		}
		// With no criteria, every page qualifies.
		return true;
	}

	/**
	 * Index-based merge. Requested pages name their source by one-based position ("1" for the
	 * first stream) and give a zero-based page index; keywords, also named by source position,
	 * pull in pages whose text contains them. Requested pages are imported in request order, then
	 * a second pass adds the remaining keyword pages. Unlike the rule-based merge, an empty
	 * selection still goes through save and returns its bytes.
	 */
	public static byte[] mergePDFPages(InputStream[] pdfs, String[] passwords, IntValue[] pages,
			StringValue[] keywords) throws DataResourceException
	{
		Writer output = null;
		// Sized up front and filled by position, so docs[x] is source x + 1 in page and keyword
		// names.
		PDDocument[] docs = new PDDocument[pdfs.length];
		PDDocument outputDoc = null;
		boolean force = false;
		try
		{
			outputDoc = new PDDocument();
			for(int i=0; i<pdfs.length; i++)
			{
				// Each source is stored before decryption, so the finally block closes it if
				// unlocking fails. A source whose permissions deny content extraction aborts the
				// whole merge.
				PDDocument document = PDDocument.load( pdfs[i], force );
				docs[i] = document;
				if( document.isEncrypted() )
				{
					StandardDecryptionMaterial sdm = new StandardDecryptionMaterial( passwords[i] );
					document.openProtection( sdm );
					AccessPermission ap = document.getCurrentAccessPermission();				
					if( ! ap.canExtractContent() )
					{
						throw new IOException( "You do not have permission to read" );
					}
				}
			}
			HashMap pagesFound = new HashMap();
			// Holds "source request-index" keys for the keyword searches done in the first pass;
			// the second pass skips any page whose "source page-index" key equals one of them.
			HashMap checkedKeywords = new HashMap();
			// Each requested page is looked for in every source. pagesFound keys read
			// "source-index page-index", so a page imported once is not imported again.
			for(int j=0; j<pages.length; j++)
			{
				for(int x=0; x<docs.length; x++)
				{
					boolean found = false;
					int page = 0;
					PDDocument document = docs[x];
					int maxPages = document.getNumberOfPages();
					for( int i=0; i<maxPages; i++ )
					{
						// Values are zero-based page indexes compared with i: IntValue("2", 0)
						// selects the first page of the second source.
						page = pages[j].getValue();
						String key = String.valueOf(x) + " " + String.valueOf(page);
						if(!pagesFound.containsKey(key))
						{				
							if(page == i)
							{
								// The page is taken only from the source whose one-based position
								// equals the request's name.
								if(pages[j].getName().equalsIgnoreCase(String.valueOf(x+1)))
									found = true;
							}

							if(found)
							{
								PDPage pagepdf = (PDPage) document.getDocumentCatalog().getAllPages().get(page);
								outputDoc.importPage(pagepdf);
								pagesFound.put(key, docs);
								break;
							}
							else if(keywords != null && keywords.length > 0)
							{
								// On each page that is not the requested one, this source's
								// keywords are searched before moving on. The first page whose
								// text contains one, ignoring case, is imported and ends the scan
								// for this request and source, even before the requested page is
								// reached. i + 1 is the one-based number, as matchesCriteria
								// passes its page.
								byte[] text = PDF2Text.extractText(document, i + 1, null);
								String v = new String(text);
								// key is switched to "source request-index" here; it marks this
								// request as keyword-checked, and once a hit is stored under it,
								// the check below stops the page loop.
								key = String.valueOf(x) + " " + String.valueOf(j);
								checkedKeywords.put(key, docs);
								if(v == null || v.length() <= 0)
									continue;
								for(int z=0; z<keywords.length; z++)
								{
									if(keywords[z] == null)
										continue;
									if(keywords[z].getName().equalsIgnoreCase(String.valueOf(x+1)))
									{
										if(v.toLowerCase().indexOf(keywords[z].getValue().toLowerCase()) >= 0)
										{
											PDPage pagepdf = (PDPage) document.getDocumentCatalog().getAllPages().get(i);
											outputDoc.importPage(pagepdf);
											pagesFound.put(String.valueOf(x) + " " + String.valueOf(i), docs);
											pagesFound.put(key, docs);
											break;
										}
									}
								}
								if(pagesFound.containsKey(key))
									break;
							}
						}
					}					
				}
			}
			// Second pass: pages not yet imported and not keyed in checkedKeywords are searched
			// for their source's keywords, and each hit is imported. pagesFound keeps later turns
			// of the outer keyword loop from importing the same page again.
			if(keywords != null && keywords.length > 0)
			{
				for(int j=0; j<keywords.length; j++)
				{
					for(int x=0; x<docs.length; x++)
					{
						PDDocument document = docs[x];
						int maxPages = document.getNumberOfPages();
						for( int i=0; i<maxPages; i++ )
						{
							int page = i;
							String key = String.valueOf(x) + " " + String.valueOf(page);
							if(checkedKeywords.containsKey(key) || pagesFound.containsKey(key))
							{
								continue;
							}
							else
							{
								// Text extraction is one-based again, while page stays the
								// zero-based list index used for importing.
								byte[] text = PDF2Text.extractText(document, page + 1, null);
								String v = new String(text);
								if(v == null || v.length() <= 0)
									continue;
								for(int z=0; z<keywords.length; z++)
								{
									if(keywords[z] == null)
										continue;
									if(keywords[z].getName().equalsIgnoreCase(String.valueOf(x+1)))
									{
										if(v.toLowerCase().indexOf(keywords[z].getValue().toLowerCase()) >= 0)
										{
											PDPage pagepdf = (PDPage) document.getDocumentCatalog().getAllPages().get(page);
											outputDoc.importPage(pagepdf);
											pagesFound.put(key, docs);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			// Saved and flushed into memory before the finally block closes the sources.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			try
			{
				outputDoc.save(bos);
				bos.flush();
				return baos.toByteArray();
			}
			finally
			{
				try
				{
					bos.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
				try
				{
					baos.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
		catch(Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
		finally
		{		
			if( output != null )
			{
				try
				{
					output.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
			// Here the sources are closed before the output document; close errors are ignored so
			// every document gets its close call.
			if(docs != null)
			{
				for(int x=0; x<docs.length; x++)
				{
					PDDocument document = docs[x];
					if(document != null)
					{
						try
						{
							document.close();
						}
						catch(ThreadDeath tdd)
						{
							throw tdd;
						}
						catch(Throwable t){}
					}
				}
			}
			if(outputDoc != null)
			{
				try
				{
					outputDoc.close();
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable t){}
			}
		}
	}
}
