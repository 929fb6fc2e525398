/*
 * Turns a batch of input files into encoded images in an output directory, or hands them to the
 * parent directory importer when encoding is off. The getter and setter pairs read or write fields
 * of the ImageDirectoryImportEngineInitializer returned by getProperties(), and
 * importFilesInternal reads those settings back on every call. An import runs these steps in
 * order: GUI veto check, before-import listeners, numbering scan, encoding in one of four
 * branches, optional zip, viewer launch, permission change, text-file append, after-import
 * listeners, console program, Java class and optional encryption. Each importFilesInternal call
 * holds the instance lock.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.imaging.ImageUtility;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.imaging.JAIEncoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileCopier;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.nativeos.windows.WindowsUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Directory import engine that adds image re-encoding. Its settings live in the initializer rather
 * than in fields, and each accessor calls getProperties() anew, so this class keeps no cached copy
 * that must be kept in step.
 */
public class ImageDirectoryImportEngine extends DirectoryImportEngine {

	/**
	 * No-argument constructor, used by getStaticInitializer and getStaticInitializerString to
	 * obtain a default initializer.
	 */
	public ImageDirectoryImportEngine() {
		super();
	}

	/**
	 * Constructor that initializes the engine with the supplied name.
	 * @param name
	 * @throws InitializeException
	 */
	public ImageDirectoryImportEngine(String name) throws InitializeException {
		super (name);
	}

	/**
	 * Constructor that initializes the engine with the supplied name and configures
	 * it using the supplied XML Document string.
	 * @param name
	 * @param xmlString
	 * @throws InitializeException
	 */
	public ImageDirectoryImportEngine(String name, String xmlString) throws InitializeException {
		super (name, xmlString);
	}

	/**
	 * Constructor that initializes the engine with the supplied name and
	 * distributed engine initializer.
	 * @param name
	 * @param dei
	 * @throws InitializeException
	 */
	public ImageDirectoryImportEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
		super (name, dei);
	}


	/**
	 * Defaults used when no configuration is supplied. Outputs are PNGs named printed_N.png in a
	 * fixed output directory, inputs are moved (deleted after encoding), and every output is
	 * opened in the viewer. The panel class is stored as a string, so renaming that class needs
	 * this literal changed too. Encoding on or off is not set here, so it keeps the initializer's
	 * own default.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		ImageDirectoryImportEngineInitializer nei = new ImageDirectoryImportEngineInitializer(name);
		nei.setGUIClassName("com.brivolor.storage.ImageDirectoryImportEnginePanel");
		nei.setLaunchDefaultViewer(true);
		nei.setPassAllFilesToDefaultViewer(true);
		nei.setStoreFilesLocally(true);
		nei.setOutputDirectory("c:\\printed");

		nei.setEncodeFormat(ImageFormat.PNG.toString());
		nei.setAutoRenameFileNamePrefix("printed");
		nei.setAutoRenameFileNameExtension("png");
		nei.setAutoRenameFiles(true);
		nei.setAutoNumberFiles(true);
		nei.setMoveFiles(true);



		nei.setNetworkEngineName("Network Engine");
		nei.setColorFormat("default");
		nei.setShowGUI (true);
		return nei;
	}

	/**
	 * Nothing extra is set up at initialization, because every setting is read from the
	 * initializer during each import.
	 */
	protected void initializeCallback() throws InitializeException {

	}



	/**
	 * Each accessor casts getProperties() to ImageDirectoryImportEngineInitializer, so installing
	 * any other initializer type makes these calls throw ClassCastException. When true,
	 * importFilesInternal opens the outputs after writing them, on Windows and macOS only.
	 */
	public void setLaunchDefaultViewer(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setLaunchDefaultViewer(value);
	}

	public boolean getLaunchDefaultViewer() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getLaunchDefaultViewer();
	}

	/**
	 * Read near the end of each import. It only has an effect when os.name contains "mac" and not
	 * "windows", where chmod is run on every output.
	 */
	public void setChangeFilePermissions(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setChangeFilePermissions(value);
	}

	public boolean getChangeFilePermissions() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getChangeFilePermissions();
	}


	/**
	 * True opens every output path. False opens only the first, which after zipping is the
	 * archive.
	 */
	public void setPassAllFilesToDefaultViewer(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setPassAllFilesToDefaultViewer(value);
	}

	public boolean getPassAllFilesToDefaultViewer() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getPassAllFilesToDefaultViewer();
	}

	/**
	 * A non-empty value is run through ConsoleProcessPanel with the final output list. This
	 * happens after the listeners have rewritten that list and before any encryption, so the
	 * program sees unencrypted paths.
	 */
	public void setConsoleProgramToExecute(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setConsoleProgramToExecute(value);
	}

	public String getConsoleProgramToExecute() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getConsoleProgramToExecute();
	}

	/**
	 * Fully qualified class whose static main(String[]) is invoked reflectively with the output
	 * paths. The class must declare main itself, because getDeclaredMethod does not find inherited
	 * methods.
	 */
	public void setJavaClassToExecute(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setJavaClassToExecute(value);
	}

	public String getJavaClassToExecute() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getJavaClassToExecute();
	}

	/**
	 * Path placed in SUDO_ASKPASS for the chmod runs. Null or empty falls back to a built-in path.
	 */
	public void setChangeFilePermissionsExecutable(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setChangeFilePermissionsExecutable(value);
	}

	public String getChangeFilePermissionsExecutable() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getChangeFilePermissionsExecutable();
	}


	/**
	 * Passed as the showFrame flag to ConsoleProcessPanel.executeProgram.
	 */
	public boolean getShowConsoleProgramOutput() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getShowConsoleProgramOutput();
	}

	public void setShowConsoleProgramOutput(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setShowConsoleProgramOutput(value);
	}

	/**
	 * This method returns the boolean value used to indicate whether or not the 
	 * files from the engine should be stored locally.
	 *
	 * @return boolean value used to indicate whether or not the 
	 *              files from the engine should be stored locally
	 */
	public boolean getStoreFilesLocally() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getStoreFilesLocally();
	}

	/**
	 * This method sets the boolean value used to indicate whether or not the
	 * files from the engine should be stored locally.
	 * 
	 * @param value boolean value used to indicate whether or not the 
	 *              files from the engine should be stored locally
	 */
	public void setStoreFilesLocally(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setStoreFilesLocally(value);
	}

	/**
	 * Matched case-insensitively against ImageFormat.getFormats(). Null falls back to "tiff", and
	 * an unmatched name makes the import throw. "pdf", the multi-page TIFF name and the animated
	 * GIF name each produce one combined output; any other name produces one output per input
	 * image or PDF page.
	 */
	public void setEncodeFormat(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setEncodeFormat(value);
	}

	public String getEncodeFormat() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getEncodeFormat();
	}

	/**
	 * Used as the default by the two shorter importFiles overloads. False skips all encoding and
	 * returns the parent importer's result.
	 */
	public void setEncodeImages(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setEncodeImages(value);
	}

	public boolean getEncodeImages() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getEncodeImages();
	}

	/**
	 * When true, the max size is clamped to at least 10 before use. When false, 0 is passed to the
	 * encoders in place of a size.
	 */
	public boolean getForceImageSize() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getForceImageSize();
	}

	public void setForceImageSize(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setForceImageSize(value);
	}

	public int getMaxImageSize() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getMaxImageSize();
	}

	public void setMaxImageSize(int value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setMaxImageSize(value);
	}

	/**
	 * This setting and the two compression settings below are passed to JAIEncoderUtility's static
	 * setters at the start of every encoding import, not per encode call.
	 */
	public String getBinaryTiffCompression() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getBinaryTiffCompression();
	}

	public void setBinaryTiffCompression(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setBinaryTiffCompression(value);
	}

	public String getColorTiffCompression() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getColorTiffCompression();
	}

	public void setColorTiffCompression(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setColorTiffCompression(value);
	}

	public float getJPEG2000Compression() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getJPEG2000Compression();
	}

	public void setJPEG2000Compression(float value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setJPEG2000Compression(value);
	}

	/**
	 * Null or "default" (any case) lets a single unprotected PDF be copied instead of re-encoded.
	 * For BMP, JPEG and PNM output, "argb_int" and "gray_ushort" are rejected with an
	 * ImageException.
	 */
	public void setColorFormat(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setColorFormat(value);
	}

	public String getColorFormat() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getColorFormat();
	}

	/**
	 * When true, all outputs of the encoding step are zipped into one archive and the separate
	 * files are deleted.
	 */
	public boolean getPackageInZipFile() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getPackageInZipFile();
	}

	public void setPackageInZipFile(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setPackageInZipFile(value);
	}

	/**
	 * The frame delay and the repeat flag go straight to the animated GIF encoders, for both PDF
	 * and image inputs.
	 */
	public int getAnimatedGifFrameDelay() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getAnimatedGifFrameDelay();
	}

	public void setAnimatedGifFrameDelay(int value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setAnimatedGifFrameDelay(value);
	}

	public boolean getAnimatedGifRepeat() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getAnimatedGifRepeat();
	}

	public void setAnimatedGifRepeat(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setAnimatedGifRepeat(value);
	}

	/**
	 * This setting and the two plugin settings are pushed into JAIDecoderUtility's static setters
	 * before any decoding in an encoding import.
	 */
	public void setPDFExtractionDPI(int value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setPDFExtractionDPI(value);
	}

	public int getPDFExtractionDPI() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getPDFExtractionDPI();
	}

	public void setPDFDecoderPlugin(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setPDFDecoderPlugin(value);
	}

	public String getPDFDecoderPlugin() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getPDFDecoderPlugin();
	}

	public void setPDFDecoderPluginPath(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setPDFDecoderPluginPath(value);
	}

	public String getPDFDecoderPluginPath() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getPDFDecoderPluginPath();
	}

	/**
	 * Any non-empty password forces a single PDF to be re-encoded rather than copied, and the
	 * password is passed to the PDF encoder.
	 */
	public void setPDFPassword(String value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setPDFPassword(value);
	}

	public String getPDFPassword() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getPDFPassword();
	}

	/**
	 * Only consulted when a single PDF is passed through unchanged: true moves it to the output
	 * path, false copies it.
	 */
	public boolean getForceMovePDFs() {
		return ((ImageDirectoryImportEngineInitializer) this.getProperties()).getForceMovePDFs();
	}

	public void setForceMovePDFs(boolean value) {
		((ImageDirectoryImportEngineInitializer) this.getProperties()).setForceMovePDFs(value);
	}

	/**
	 * This method imports the files supplied and forces them into a single document
	 * if required.  The files will be processed in the order they were
	 * supplied, and assigned page numbers in that order.<br>
	 *
	 * It is recommended to always enclose this method call in a try/catch 
	 * block to handle any exceptions that are thrown.<br>
	 *
	 *
	 * @param fileNames Array of filenames to be imported.
	 *
	 * @return Returns array of filenames where the imported documents were
	 *         stored.  Will be null if the import was cancelled.
	 *
	 * @throws DataResourceException	If any error occur during import.
	 */
	public String[] importFiles(String[] fileNames) throws DataResourceException {
		// Delegates with no OCR text files.
		return importFiles (fileNames, null);
	}


	/**
	 * This method imports the images supplied and places them into a single document
	 * if required.  The images will be processed in the order they were
	 * supplied, and assigned page numbers in that order.<br>
	 *
	 * It is recommended to always enclose this method call in a try/catch 
	 * block to handle any exceptions that are thrown.<br>
	 *
	 *
	 * @param fileNames Array of filenames of images to be imported.
	 *
	 * @param textFiles Array of filenames of OCR text files to import associated
	 *                  with each imported file.  Null can be passed if no
	 *                  OCR files exist.<br>
	 *
	 *
	 * @return Returns array of filenames where the imported documents were
	 *         stored.  Will be null if the import was cancelled.
	 *
	 * @throws DataResourceException	If any error occur during import.
	 */
	public String[] importFiles(String[] fileNames, String[] textFiles) throws DataResourceException {
		// Delegates using the configured encodeImages flag.
		return importFiles (fileNames, textFiles, this.getEncodeImages());
	}
	
	
	
	/**
	 * This method imports the images supplied and places them into a single document
	 * if required.  The images will be processed in the order they were
	 * supplied, and assigned page numbers in that order.<br>
	 *
	 * It is recommended to always enclose this method call in a try/catch 
	 * block to handle any exceptions that are thrown.<br>
	 *
	 *
	 * @param fileNames Array of filenames of images to be imported.
	 *
	 * @param textFiles Array of filenames of OCR text files to import associated
	 *                  with each imported file.  Null can be passed if no
	 *                  OCR files exist.<br>
	 *
	 * @param encodeImages boolean value used to indicate whether or not the images
	 *                     should be encoded into a new format.
	 *
	 * @return Returns array of filenames where the imported documents were
	 *         stored.  Will be null if the import was cancelled.
	 *
	 * @throws DataResourceException	If any error occur during import.
	 */
	public String[] importFiles(String[] fileNames, String[] textFiles, boolean encodeImages) throws DataResourceException {
		// A VetoException from the GUI check cancels the import and returns null before any file
		// is touched.
		try {
			checkForGUIDisplay();
		} catch (VetoException ve) {
			return null;
		}

		// In separate mode each non-null file is imported on its own, paired with the text file at
		// the same index when textFiles is long enough. All results are flattened into one list.
		// Example: with three inputs where the second fails, the result holds the outputs of the
		// first and third, and the failure is logged and shown in an error dialog. Null entries
		// are skipped silently.
		boolean processSep = this.getProcessFilesSeparately();
		if (processSep) {
			// process the files separately
			ArrayList fs = new ArrayList();
			for (int i=0;i<fileNames.length;i++) {
				if (fileNames[i] != null) {
					String[] fn = new String[1];
					fn[0] = fileNames[i];
					String[] tf = null;
					if ((textFiles != null)&&(textFiles.length > i)) {
						tf = new String[1];
						tf[0] = textFiles[i];
					}
					try {
						// checkShowGUI is false because the GUI check above has already run once
						// for the whole batch.
						String[] r = this.importFilesInternal(fn, tf, encodeImages, false);
						if ((r != null)&&(r.length > 0)) {
							for (int j=0;j<r.length;j++) {
								fs.add (r[j]);
							}
						}
					} catch (DataResourceException dre) {
						DataResourceException d = new DataResourceException ("Error processing '"+fileNames[i]+"', but continuing.  Specific error message: "+dre.getMessage(), dre);
						this.log(d);
						GUIEngine.showErrorDialog(d);
					}
				}
			}
			// Returns an empty array, not null, when every file failed or was null.
			return (String[]) fs.toArray(new String[0]);
		}
		// In combined mode the whole batch goes through one internal call.
		return this.importFilesInternal(fileNames, textFiles, encodeImages, false);
	}




	/**
	 * Does the actual import. The returned array lists the written image files, then any new .txt
	 * files; listeners may rewrite it, and entries are renamed to .esenc when encryption is on.
	 * With encoding off it returns the parent importer's result straight away, so none of the
	 * later steps here run on that path.
	 */
	private String[] importFilesInternal(String[] fileNames, String[] textFiles, boolean encodeImages, boolean checkShowGUI) throws DataResourceException {
		// Holding the instance lock keeps the numbering scan and the file writes of two calls on
		// the same engine from interleaving and picking the same number.
		synchronized (this) {
			// An empty batch is rejected before the listeners are told, so beforeImportFiles never
			// sees an empty list.
			if ((fileNames == null)||(fileNames.length <= 0)) {
				throw new DataResourceException("At least one filename must be supplied to import.");
			}

			ImportListener[] ils = this.getImportListeners();
			if (ils != null) {
				for (int i=0;i<ils.length;i++) {
					if (ils[i] != null) ils[i].beforeImportFiles(this, fileNames, textFiles);
				}
			}

			// With encoding off, the parent importer does the work after the before-import
			// listeners above have already run.
			if ((!encodeImages)) {
				// just original import engine
				return super.importFiles(fileNames, textFiles);
			}


			String outputDir = getOutputDirectory();
			if (outputDir == null) throw new DataResourceException("A valid output directory must be set to import the supplied files.");

			String[] outputFiles = null;

			outputDir = StringValue.expandString (outputDir);


			// Sized to match textFiles so the per-file branch can record each text output at its
			// input's index. The combined branches replace it with a one-entry array.
			String[] newTextFiles = null;
			if (textFiles != null) newTextFiles = new String[textFiles.length];

			boolean autoNumberFiles = true;
			boolean autoRenameFiles = true;
			boolean packageInZipFile = false;
			boolean processSep = false;
			try {


				// importFiles passes false here because it has already run the check itself.
				if (checkShowGUI) {
					try {
						checkForGUIDisplay();
					} catch (VetoException ve) {
						return null;
					}
				}
				autoNumberFiles = getAutoNumberFiles();
				autoRenameFiles = getAutoRenameFiles();
				packageInZipFile = this.getPackageInZipFile();

				processSep = getProcessFilesSeparately();


				// A missing output directory leaves oldFiles null, so numbering starts at 1. Any
				// other read error aborts the import.
				File[] oldFiles = null;

				try {
					oldFiles = FileUtility.getFiles (outputDir);
				} catch (java.io.FileNotFoundException fnfe) {
				} catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}

				// Null prefix and extension get defaults here, before both the numbering scan and
				// the name building use them.
				String prefix = getAutoRenameFileNamePrefix();
				String extension = getAutoRenameFileNameExtension();
				if (extension == null) extension = "dat";


				if (prefix == null) prefix = "imported";

				int count = 0;

				// Finds the highest number already used in names of the form prefix, one
				// separator, digits, then '.', whatever the extension. Example with prefix
				// "printed": printed_7.png gives 7 and printed_12.tiff gives 12. printed.png is
				// skipped because its dot comes before index 8, and printed_x.png fails parsing
				// and is ignored. count ends at 12 and becomes 13 below.
				if (oldFiles != null) {
					for (int i=0;i<oldFiles.length;i++) {
						if ((oldFiles[i] != null)&&(!oldFiles[i].isDirectory())) {

							String oldFileName = oldFiles[i].getName();
							if ((oldFileName.toLowerCase().startsWith(prefix))&&(oldFileName.length() > prefix.length()+1)) {
								int idx = oldFileName.indexOf(".");
								if (idx >= prefix.length()+1) {
									String numberString = oldFileName.substring(prefix.length()+1, idx);
									try {
										int inValue = Integer.parseInt(numberString);

										if (inValue > count) {
											count = inValue;
										}
									} catch (java.lang.NumberFormatException nfe) {
									}
								}
							} // if length
						} // if !null
					} // for i
				} // if oldFiles != null

				// The next free number; every numbered output in this call counts up from here.
				count += 1;

				// moveFiles deletes inputs and their text files after encoding. abortOnError
				// chooses, for each failure, between throwing and logging then continuing.
				boolean moveFiles = this.getMoveFiles();

				boolean abortOnError = this.getAbortOnError();

				String encodeFormat = this.getEncodeFormat();
				String outputFile = null;

				if (encodeFormat == null) encodeFormat = "tiff";


				// Linear lookup by name; the first match wins. The found ImageFormat supplies the
				// MIME type for PDF page extraction and for the viewer.
				ImageFormat imageFormat = null;
				ImageFormat[] imageFormats = ImageFormat.getFormats();
				if (imageFormats != null) {
					for (int i=0;i<imageFormats.length;i++) {
						if (imageFormats[i] != null) {
							String sr = imageFormats[i].toString();
							if ((sr != null)&&(sr.equalsIgnoreCase(encodeFormat))) {
								imageFormat = imageFormats[i];
								break;
							}
						}
					}
				}

				if (imageFormat == null) throw new DataResourceException("The encode format of '"+encodeFormat+"' is invalid.");


				String colorFormat = this.getColorFormat();

				// Compression and PDF decoding settings are handed to the static utilities before
				// any branch runs, so every encode and decode below uses this engine's values.
				JAIEncoderUtility.setBinaryTiffCompression(this.getBinaryTiffCompression());
				JAIEncoderUtility.setColorTiffCompression(this.getColorTiffCompression());
				JAIEncoderUtility.setJPEG2000Compression(this.getJPEG2000Compression());

				JAIDecoderUtility.setPDFExtractionDPI(this.getPDFExtractionDPI());
				JAIDecoderUtility.setPDFDecoderPlugin(this.getPDFDecoderPlugin());
				JAIDecoderUtility.setPDFDecoderPluginPath(this.getPDFDecoderPluginPath());
				String pdfPassword = this.getPDFPassword();

				// PDF branch: all inputs become one PDF. The three combined branches share this
				// naming. With auto-rename and auto-numbering the name is prefix_count.ext, e.g.
				// printed_13.pdf for prefix printed, extension pdf and count 13 after
				// expandString. With auto-rename alone it is prefix.ext. Otherwise it is the first
				// input's prefix plus '.' and the encode format.
				if (encodeFormat.equalsIgnoreCase("pdf")) {
					outputFiles = new String[1];
					if (autoRenameFiles) {
						String newPrefix = StringValue.expandString (prefix);
						String newExtension = StringValue.expandString (extension);

						if (autoNumberFiles) {
							outputFile = outputDir+File.separator+newPrefix+"_"+String.valueOf(count)+"."+newExtension;
						} else {
							outputFile = outputDir+File.separator + newPrefix+"."+newExtension;
						}
					} else {
						String fn = FileUtility.getFileName(fileNames[0]);
						String fpre = FileUtility.getPrefix(fn);

						outputFile = outputDir+File.separator + fpre + "."+encodeFormat;
					}
					outputFiles[0] = outputFile;
					try {

						byte[] encodedBytes = null;
						boolean forceImageSize = this.getForceImageSize();
						boolean skipWrite = false;

						// Forced sizing always re-encodes. Otherwise the first 15 bytes of the
						// first input are read to detect its format. A lone PDF with no password
						// and the default colour format is then moved or copied untouched, which
						// skips the write below.
						if (forceImageSize) {
							int maxSize = this.getMaxImageSize();
							if (maxSize < 10) maxSize = 10;
							encodedBytes = JAIEncoderUtility.encodePDF(fileNames, maxSize, colorFormat, pdfPassword);
						} else {
							byte[] bs = new byte[15];
							bs = FileUtility.read(fileNames[0], bs);
							ImageFormat fileFormat = JAIDecoderUtility.getImageFormat(bs);
							if ((fileNames.length == 1) && fileFormat.equals(ImageFormat.PDF) && ((pdfPassword == null)||(pdfPassword.length() <= 0)) && ((colorFormat == null)||(colorFormat != null && colorFormat.equalsIgnoreCase("DEFAULT")))) {
								skipWrite = true;
								boolean straightMove = this.getForceMovePDFs();
								if (straightMove) {
									FileUtility.move(new File(fileNames[0]), new File(outputFile), true);
								} else {
									FileCopier.copy(fileNames[0], outputFile);
								}
							} else {
								encodedBytes = JAIEncoderUtility.encodePDF(fileNames, 0, colorFormat, pdfPassword);
							}

						}
						if (!skipWrite) FileUtility.write (outputFile, encodedBytes);

						// All non-null text files are written, in input order, to the single file
						// outputFile + ".txt", which becomes the only new text output.
						if (textFiles != null) {
							String f = outputFile + ".txt";
							File of = new File(f);

							newTextFiles = new String[1];
							newTextFiles[0] = f;

							for (int i=0;i<textFiles.length;i++) {
								if (textFiles[i] == null) continue;
								byte[] fb = FileUtility.read(textFiles[i]);
								FileUtility.write(of, fb, true);
							}
						}

						// Inputs are deleted only after the PDF and text outputs were written, so
						// a failure above leaves them in place.
						if (moveFiles) {
							for (int i=0;i<fileNames.length;i++) {
								FileUtility.delete(fileNames[i]);
							}
						}
						if ((textFiles != null)&&(moveFiles)) {
							for (int i=0;i<textFiles.length;i++) {
								if (textFiles[i] == null) continue;
								FileUtility.delete(textFiles[i]);
							}
						}
					} catch (Throwable t2) {
						// With abortOnError off, the failure is only logged and outputFiles still
						// names the planned PDF.
						if (abortOnError) throw new DataResourceException(t2.getMessage(), t2);
						else log (t2, "error");
					}
				} else if (encodeFormat.equalsIgnoreCase(ImageFormat.MULTI_PAGE_TIFF.toString())) {
					outputFiles = new String[1];
					if (autoRenameFiles) {
						String newPrefix = StringValue.expandString (prefix);
						String newExtension = StringValue.expandString (extension);

						if (autoNumberFiles) {
							outputFile = outputDir+File.separator+newPrefix+"_"+String.valueOf(count)+"."+newExtension;
						} else {
							outputFile = outputDir+File.separator + newPrefix+"."+newExtension;
						}
					} else {
						String fn = FileUtility.getFileName(fileNames[0]);
						String fpre = FileUtility.getPrefix(fn);

						outputFile = outputDir+File.separator + fpre + "."+encodeFormat;
					}
					outputFiles[0] = outputFile;
					try {

						byte[] pb = null;


						byte[] bs = new byte[15];
						bs = FileUtility.read(fileNames[0], bs);
						ImageFormat fileFormat = JAIDecoderUtility.getImageFormat(bs);
						if (fileFormat.equals(ImageFormat.PDF)) {

							boolean forceImageSize = this.getForceImageSize();
							if (forceImageSize) {
								int maxSize = this.getMaxImageSize();
								if (maxSize < 10) maxSize = 10;
								JAIEncoderUtility.encodePdfToMultiPageTiff(fileNames[0], outputFile, maxSize, colorFormat, ils, this, fileNames);
							} else {
								JAIEncoderUtility.encodePdfToMultiPageTiff(fileNames[0], outputFile, 0, colorFormat, ils, this, fileNames);
							}
						} else {

							boolean forceImageSize = this.getForceImageSize();
							if (forceImageSize) {
								int maxSize = this.getMaxImageSize();
								if (maxSize < 10) maxSize = 10;
								JAIEncoderUtility.encodeMultiPageTiffToFile(fileNames, outputFile, maxSize, colorFormat);
							} else {
								JAIEncoderUtility.encodeMultiPageTiffToFile(fileNames, outputFile, 0, colorFormat);
							}
						}



						if (textFiles != null) {
							String f = outputFile + ".txt";
							File of = new File(f);
							newTextFiles = new String[1];
							newTextFiles[0] = f;
							for (int i=0;i<textFiles.length;i++) {
								if (textFiles[i] == null) continue;
								byte[] fb = FileUtility.read(textFiles[i]);

								FileUtility.write(of, fb, true);
							}
						}

						// Delete failures are swallowed here, unlike in the PDF and GIF branches,
						// so a locked input does not fail a TIFF that was already written.
						if (moveFiles) {
							for (int i=0;i<fileNames.length;i++) {
								try {
									FileUtility.delete(fileNames[i]);
								} catch (Throwable t3) {

								}
							}
						}
						if ((textFiles != null)&&(moveFiles)) {
							for (int i=0;i<textFiles.length;i++) {
								if (textFiles[i] == null) continue;
								try {
									FileUtility.delete(textFiles[i]);
								} catch (Throwable t3) {
								}
							}
						}
					} catch (Throwable t2) {
						if (abortOnError) throw new DataResourceException(t2.getMessage(), t2);
						else log (t2, "error");
					}
				} else if (encodeFormat.equalsIgnoreCase(ImageFormat.ANIMATED_GIF.toString())) {
					outputFiles = new String[1];
					if (autoRenameFiles) {
						String newPrefix = StringValue.expandString (prefix);
						String newExtension = StringValue.expandString (extension);

						if (autoNumberFiles) {
							outputFile = outputDir+File.separator+newPrefix+"_"+String.valueOf(count)+"."+newExtension;
						} else {
							outputFile = outputDir+File.separator + newPrefix+"."+newExtension;
						}
					} else {
						String fn = FileUtility.getFileName(fileNames[0]);
						String fpre = FileUtility.getPrefix(fn);

						outputFile = outputDir+File.separator + fpre + "."+encodeFormat;
					}
					outputFiles[0] = outputFile;
					try {


						// -1 marks the input as not a PDF, so the check below takes the image
						// route.
						int pdfPageCount = -1;
						byte[] pb = null;

						if (fileNames.length == 1) {
							byte[] bs = new byte[15];
							bs = FileUtility.read(fileNames[0], bs);
							ImageFormat fileFormat = JAIDecoderUtility.getImageFormat(bs);
							if (fileFormat.equals(ImageFormat.PDF)) {
								pb = FileUtility.read(fileNames[0]);
								pdfPageCount = JAIDecoderUtility.getPDFPageCount(pb);
							}

						}

						int frameDelay = this.getAnimatedGifFrameDelay();
						boolean repeat = this.getAnimatedGifRepeat();

						if (pdfPageCount > 0) {

							boolean forceImageSize = this.getForceImageSize();
							if (forceImageSize) {
								int maxSize = this.getMaxImageSize();
								if (maxSize < 10) maxSize = 10;
								JAIEncoderUtility.encodePdfToAnimatedGif(pb, outputFile, maxSize, frameDelay, repeat);
							} else {
								JAIEncoderUtility.encodePdfToAnimatedGif(pb, outputFile, 0, frameDelay, repeat);
							}
						} else {
							boolean forceImageSize = this.getForceImageSize();
							if (forceImageSize) {
								int maxSize = this.getMaxImageSize();
								if (maxSize < 10) maxSize = 10;
								JAIEncoderUtility.encodeAnimatedGifToFile(fileNames, outputFile, maxSize, frameDelay, repeat);
							} else {
								JAIEncoderUtility.encodeAnimatedGifToFile(fileNames, outputFile, 0, frameDelay, repeat);
							}
						}




						if (textFiles != null) {
							String f = outputFile + ".txt";
							File of = new File(f);
							newTextFiles = new String[1];
							newTextFiles[0] = f;
							for (int i=0;i<textFiles.length;i++) {
								if (textFiles[i] == null) continue;
								byte[] fb = FileUtility.read(textFiles[i]);

								FileUtility.write(of, fb, true);
							}
						}

						if (moveFiles) {
							for (int i=0;i<fileNames.length;i++) {
								FileUtility.delete(fileNames[i]);
							}
						}
						if ((textFiles != null)&&(moveFiles)) {
							for (int i=0;i<textFiles.length;i++) {
								if (textFiles[i] == null) continue;
								FileUtility.delete(textFiles[i]);
							}
						}
					} catch (Throwable t2) {
						if (abortOnError) throw new DataResourceException(t2.getMessage(), t2);
						else log (t2, "error");
					}
				} else {
					outputFiles = new String[fileNames.length];
					int counter = 0;
					for (int i=0;i<fileNames.length;i++) {


						if (autoRenameFiles) {
							String newPrefix = StringValue.expandString (prefix);
							String newExtension = StringValue.expandString (extension);


							if (autoNumberFiles) {
								outputFile = outputDir+File.separator+newPrefix+"_"+String.valueOf(count)+"."+newExtension;
							} else {
								outputFile = outputDir+File.separator+newPrefix+"."+newExtension;
							}
						} else {
							String fn = FileUtility.getFileName(fileNames[i]);
							String fpre = FileUtility.getPrefix(fn);

							outputFile = outputDir+File.separator + fpre + "."+encodeFormat;
						}
						// The slot is reserved before the null check, so a null input still keeps
						// an entry but is skipped without encoding.
						outputFiles[counter] = outputFile;

						try {
							if (fileNames[i] == null) {
								counter++;
								continue;
							}

							boolean dontDelete = false;



							int pdfPageCount = -1;
							byte[] pb = null;


							// Only the first 15 bytes are read to detect the format. A PDF is then
							// read whole to count its pages.
							byte[] bs = new byte[15];
							bs = FileUtility.read(fileNames[i], bs);
							ImageFormat fileFormat = JAIDecoderUtility.getImageFormat(bs);
							if (fileFormat.equals(ImageFormat.PDF)) {
								pb = FileUtility.read(fileNames[i]);
								pdfPageCount = JAIDecoderUtility.getPDFPageCount(pb);
							}

							if (!dontDelete) {


								// A PDF becomes one file per page, always with prefix_count names
								// even when auto-rename is off. Example: outputFiles has 2 slots,
								// counter is 0, count is 5, and a.pdf has 3 pages. The pages are
								// named _5, _6 and _7, and count becomes 8. The placeholder at 0
								// is replaced by the three names, giving length 4. counter goes to
								// 2 here and to 3 at the loop end, which is the next input's slot.
								if (pdfPageCount > 0) {
									String[] files = new String[pdfPageCount];


									for (int z=0;z<pdfPageCount;z++) {

										String newPrefix = StringValue.expandString (prefix);
										String newExtension = StringValue.expandString (extension);

										outputFile = outputDir+File.separator+newPrefix+"_"+String.valueOf(count)+"."+newExtension;

										files[z] = outputFile;

										count++;
									}


									boolean forceImageSize = this.getForceImageSize();
									if (forceImageSize) {
										int maxSize = this.getMaxImageSize();
										if (maxSize < 10) maxSize = 10;
										JAIDecoderUtility.PDFToFiles(pb, imageFormat.getMimeType(), files, maxSize, colorFormat);
									} else {
										JAIDecoderUtility.PDFToFiles(pb, imageFormat.getMimeType(), files, 0, colorFormat);
									}

									outputFiles = (String[]) ArrayUtility.removeFromArray(outputFiles, counter);
									outputFiles = (String[]) ArrayUtility.insertIntoArray(outputFiles, files, counter);


									counter += files.length-1;
								} else {
									// count advances before decoding, so a later decode failure
									// still uses up that number.
									count++;


									BufferedImage bi = JAIDecoderUtility.decodeAsBufferedFileStream(fileNames[i]);

									if (bi != null) {

										boolean forceImageSize = this.getForceImageSize();
										if (forceImageSize) {
											int maxSize = this.getMaxImageSize();
											if (maxSize < 10) maxSize = 10;
											// Forced size shrinks the image through makeThumbnail
											// with the clamped size, before colour conversion.
											bi = ImageUtility.makeThumbnail(maxSize, bi);
										}




										try {

											// Colour conversion runs only for a non-empty format.
											// BMP, JPEG and PNM reject the 32-bit colour and
											// 16-bit gray names up front with an ImageException,
											// which the outer catch turns into an abort or a log
											// entry.
											if ((colorFormat != null)&&(colorFormat.length() > 0)) {
												if (imageFormat == ImageFormat.BMP) {
													if (colorFormat.equalsIgnoreCase("argb_int")) throw new ImageException("32 Bit Color is not a valid color format for bitmaps.");
													
													if (colorFormat.equalsIgnoreCase("gray_ushort")) throw new ImageException("16 Bit Gray Scale is not a valid color format for bitmaps.");
												
												} else if (imageFormat == ImageFormat.JPEG) {
													if (colorFormat.equalsIgnoreCase("argb_int")) throw new ImageException("32 Bit Color is not a valid color format for jpegs.");
													
													if (colorFormat.equalsIgnoreCase("gray_ushort")) throw new ImageException("16 Bit Gray Scale is not a valid color format for jpegs.");
												
												} else if (imageFormat == ImageFormat.PNM) {
													if (colorFormat.equalsIgnoreCase("argb_int")) throw new ImageException("32 Bit Color is not a valid color format for pnms.");
													
													if (colorFormat.equalsIgnoreCase("gray_ushort")) throw new ImageException("16 Bit Gray Scale is not a valid color format for pnms.");
												
												}
												// convertColor may return the same object. The old
												// image is flushed only when a new one replaced it,
												// and the finally block flushes whichever image is
												// current.
												BufferedImage bim = ImageUtility.convertColor(bi, colorFormat);
												if (bim != bi) {
													bi.flush();
													bi = bim;
												}

											}


											JAIEncoderUtility.encodeToFile(bi, imageFormat, outputFile);


										} finally {

											if (bi != null) bi.flush();

										}



									} else {
										// An image that decodes to null is dropped from the
										// output, input and text arrays, and i steps back so the
										// next file, now shifted into this index, is not skipped.
										outputFiles = (String[]) ArrayUtility.removeFromArray(outputFiles, counter);
										fileNames = (String[]) ArrayUtility.removeFromArray(fileNames, i);
										if ((textFiles != null)&&(textFiles.length > i)) {
											textFiles = (String[]) ArrayUtility.removeFromArray(textFiles, i);
											newTextFiles = (String[]) ArrayUtility.removeFromArray(newTextFiles, i);
										}

										// counter stays as it is, because continue skips the
										// increment at the loop end, so the slot at counter now
										// belongs to the shifted file.
										i--;
										continue;
									}
								}

								// The text file goes beside the last output written for this
								// input, which for a PDF is its last page. It is recorded at index
								// i of newTextFiles.
								if ((textFiles != null)&&(textFiles[i] != null)) {
									String f = outputFile + ".txt";
									File of = new File(f);
									newTextFiles[i] = f;

									byte[] fb = FileUtility.read(textFiles[i]);

									FileUtility.write(of, fb, true);
								}

								if (moveFiles&&(!dontDelete)) {
									FileUtility.delete(fileNames[i]);
								}
								if ((textFiles != null)&&(textFiles[i] != null)&&(moveFiles)) {
									FileUtility.delete(textFiles[i]);
								}

								// afterImportFile is told the input index i and the output path.
								// For a PDF, that path is the last page only.
								if (ils != null) {
									for (int z=0;z<ils.length;z++) {
										if (ils[z] != null) {
											String tf = null;
											if ((textFiles != null)&&(textFiles[i] != null)) {
												tf = textFiles[i];
											}
											ils[z].afterImportFile(this, fileNames, i, fileNames[i], tf, outputFile);
										}
									}
								}
							}
						} catch (Throwable t2) {
							// When logging instead of aborting, a slot whose file never reached
							// disk is removed and counter steps back, so the increment below
							// reuses that index for the next input.
							if (abortOnError) throw new DataResourceException(t2.getMessage(), t2);
							else log (t2, "error");
							if (!new File(outputFiles[counter]).exists()) {
								outputFiles = (String[]) ArrayUtility.removeFromArray(outputFiles, counter);
								counter--;
							}
						}

						counter++;
					}
				}


				// Zipping rescans the directory and numbers the archive separately from the
				// images. Only names of the form prefix, separator, digits, then ".zip" count.
				// Example: with printed_4.zip and printed_13.png present, the highest is 4, so the
				// archive becomes printed_5.zip; the PNG has no ".zip" and is ignored.
				if (packageInZipFile) {
					oldFiles = null;
					try {
						oldFiles = FileUtility.getFiles (outputDir);
					} catch (java.io.FileNotFoundException fnfe) {
					} catch (java.io.IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}



					prefix = getAutoRenameFileNamePrefix();

					extension = "zip";

					if (prefix == null) prefix = "imported";

					count = 0;

					if (oldFiles != null) {
						for (int i=0;i<oldFiles.length;i++) {
							if ((oldFiles[i] != null)&&(!oldFiles[i].isDirectory())) {

								String oldFileName = oldFiles[i].getName();
								if ((oldFileName.toLowerCase().startsWith(prefix))&&(oldFileName.length() > prefix.length()+1)) {
									int idx = oldFileName.indexOf(".zip");
									if (idx >= prefix.length()+1) {
										String numberString = oldFileName.substring(prefix.length()+1, idx);
										try {
											int inValue = Integer.parseInt(numberString);

											if (inValue > count) {
												count = inValue;
											}
										} catch (java.lang.NumberFormatException nfe) {
										}
									}
								} // if length
							} // if !null
						} // for i
					} // if oldFiles != null

					count += 1;

					outputFile = null;


					if (autoRenameFiles) {
						String newPrefix = StringValue.expandString (prefix);
						String newExtension = StringValue.expandString (extension);


						if (autoNumberFiles) {
							outputFile = outputDir+File.separator+newPrefix+"_"+String.valueOf(count)+"."+newExtension;
						} else {
							outputFile = outputDir+File.separator + newPrefix+"."+newExtension;
						}
					} else {



						// Without auto-rename, the archive is named after the first input's
						// prefix.
						String fn = FileUtility.getFileName(fileNames[0]);
						String fpre = FileUtility.getPrefix(fn);

						outputFile = outputDir+File.separator+fpre+".zip";
					}

					try {
						// Each zipped file is then deleted one by one, with failures logged rather
						// than thrown, and the archive alone replaces the output list.
						CompressionUtility.zipFiles(outputFiles, outputFile);

						for (int z=0;z<outputFiles.length;z++) {
							try {
								FileUtility.delete(outputFiles[z]);
							} catch (Throwable t) {
								log(t, "error");
							}
						}

						outputFiles = new String[1];
						outputFiles[0] = outputFile;

					} catch (java.io.IOException ioe) {
						throw new DataResourceException("Error while trying to zip the image files: "+ioe.getMessage(), ioe);
					}
				}



				// The MIME type is that of the encode format, even when the output has become a
				// zip archive.
				String mimeType = imageFormat.getMimeType();
				if (this.getLaunchDefaultViewer()) {
					// os.name decides the launcher. Windows uses WindowsUtility, names containing
					// "mac" use FileManager.openURL through reflection, and any other system opens
					// nothing.
					String os = System.getProperty ("os.name");
					
					if (os.toLowerCase().indexOf("windows") >= 0) {
						if (this.getPassAllFilesToDefaultViewer()) {
							for (int i = 0; i < outputFiles.length; i++) {
								WindowsUtility.openFile(outputFiles[i], mimeType);
							}
						} else {
							WindowsUtility.openFile(outputFiles[0], mimeType);
						}
					} else if (os.toLowerCase().indexOf("mac") >= 0) {
						try {
							if (this.getPassAllFilesToDefaultViewer()) {
								for (int i = 0; i < outputFiles.length; i++) {
									// Reflection lets this class compile and load on systems
									// without com.apple.eio.FileManager. Any failure is logged and
									// the import continues.
									Class macClass = Class.forName("com.apple.eio.FileManager");
									Method openURL = macClass.getDeclaredMethod("openURL", new Class[] {String.class});
									openURL.invoke(null, new Object[] {"file://"+outputFiles[i]});
								}
							} else {
								Class macClass = Class.forName("com.apple.eio.FileManager");
								Method openURL = macClass.getDeclaredMethod("openURL", new Class[] {String.class});
								openURL.invoke(null, new Object[] {"file://"+outputFiles[0]});
							}
						} catch (Throwable t) {
							log(t, "error");
						}
					}
				}

				if (this.getChangeFilePermissions()) {

					String os = System.getProperty("os.name");
					// Only when os.name has "mac" and not "windows"; an unset executable path
					// falls back to the built-in one.
					if ((os.toLowerCase().indexOf("windows")) < 0 && (os.toLowerCase().indexOf("mac") >= 0)) {
						String askPassPath = this.getChangeFilePermissionsExecutable();
						if ((askPassPath == null)||(askPassPath.length() <= 0)) {
							askPassPath = "/Applications/es_image_printer_driver/ES Image Printer Driver.app/Contents/Resources/sudopass";
						}
						
						String askPass = null;
						
						// Runtime.exec with a non-null environment array gives the child process
						// only these variables, here just SUDO_ASKPASS.
						String[] env = new String[1];
						env[0] = "SUDO_ASKPASS="+askPassPath;
						
						for (int i=0;i<outputFiles.length;i++) {
							
							// The program is left null, so executeProgram takes "chmod" from the
							// first argument. chmod runs once per output path, recursively and
							// following links.
							String[] chmodArgs = new String[6];
							chmodArgs[0] = "chmod";
							chmodArgs[1] = "-v";
							chmodArgs[2] = "-R";
							chmodArgs[3] = "-L";
							chmodArgs[4] = "777";
							chmodArgs[5] = outputFiles[i];
							executeProgram(askPass, chmodArgs, env);
						}
					}
				}


				// Text outputs are appended after the image outputs and after zipping, so they are
				// never inside the archive.
				if ((newTextFiles != null)&&(newTextFiles.length > 0)) {
					for (int i=0;i<newTextFiles.length;i++) {
						if (newTextFiles[i] != null) outputFiles = (String[]) ArrayUtility.appendToArray(outputFiles, new String[] {newTextFiles[i]});
					}
				}
			} finally {

				// Runs on success and also when an exception is leaving the block above. Each
				// listener receives the list returned by the one before it and may replace it.
				if (ils != null) {
					for (int i=0;i<ils.length;i++) {
						if (ils[i] != null) outputFiles = ils[i].afterImportFiles(this, fileNames, textFiles, outputFiles);
					}
				}

			}

			// execute console program
			String cp = this.getConsoleProgramToExecute();
			// Runs after the listeners, so the program receives their rewritten list, and before
			// encryption, so it sees plain files.
			if ((cp != null)&&(cp.length() > 0)) {
				boolean showFrame = this.getShowConsoleProgramOutput();
				ConsoleProcessPanel.executeProgram(cp, outputFiles, showFrame, false);
			}

			// invoke java class
			String javaClass = this.getJavaClassToExecute();
			// The class must declare a static main(String[]), because invoke with a null target
			// works only for static methods. Any failure, including an exception thrown by main,
			// becomes a DataResourceException.
			if ((javaClass != null)&&(javaClass.length() > 0)) {
				try {
					Class cls = Class.forName(javaClass);
					Class[] argTypes = new Class[1];
					argTypes[0] = String[].class;

					Method method = cls.getDeclaredMethod("main", argTypes);

					Object[] mainArgs = new Object[1];
					mainArgs[0] = outputFiles;
					method.invoke(null, mainArgs);
				} catch (Throwable t) {
					throw new DataResourceException(t.getMessage(), t);
				}
			}


			// Password step: the stored value is decrypted with the key string built in ip. If
			// decryption fails or nothing is stored, promptForEncryptionPassword is asked, and a
			// non-empty answer is encrypted with the same key and saved. Both directions must use
			// the same key string.
			String pwd = null;
			boolean preEncrypt = false;
			preEncrypt = this.getEncryptFiles();
			if (preEncrypt) {
				String ep = this.getEncryptionPassword();
				StringBuilder ip = new StringBuilder();
				ip.append("ENCRYPTION_KEY_PLACEHOLDER");


				if ((ep != null)&&(ep.length() > 0)) {
					try {
						pwd = EncryptionUtility.decryptString(ep, ip.toString());
					} catch (DataResourceException dre) {
						Engine.log(dre);
					}
				}

				if (pwd == null) {
					// prompt for password
					try {
						pwd = promptForEncryptionPassword();
						if ((pwd != null)&&(pwd.length() > 0)) {
							// encrypt it
							String encp = EncryptionUtility.encryptString(pwd, ip.toString());
							// set it
							this.setEncryptionPassword(encp);
						}
					} catch (VetoException ve) {
						// no password to encrypt with
					}
				}

			}

			// encrypt any output files if requested
			if ((pwd != null)&&(outputFiles != null)) {
				for (int i=0;i<outputFiles.length;i++) {
					try {
						FileInputStream is = new FileInputStream(outputFiles[i]);
						try {
							FileOutputStream os = new FileOutputStream(outputFiles[i]+".esenc");
							try {
								EncryptionUtility.encryptDataToStreamWithESFormat(is, os, pwd, false, null);
							} finally {
								// Streams are closed in finally blocks, output first, with close
								// errors ignored, before the original is deleted.
								try {os.close();} catch (java.io.IOException ioe) {}
							}
						} finally {
							try {is.close();} catch (java.io.IOException ioe) {}
						}
						// delete original
						FileUtility.delete(outputFiles[i]);

						outputFiles[i] = outputFiles[i]+".esenc";
					} catch (java.io.FileNotFoundException fnfe) {
						throw new DataResourceException(fnfe.getMessage(), fnfe);
					} catch (java.io.IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				}
			}



			return outputFiles;
		} // synchronized
	}
	
	
	
	/**
	 * Runs a program and blocks until it exits. The exit code is not examined, and true is
	 * returned once the program ran. When program is null and parms is given, the first parameter
	 * becomes the program. Example: (null, [chmod, -v, -R, -L, 777, f]) executes chmod with the
	 * remaining five arguments.
	 */
	public static boolean executeProgram(String program, String[] parms, String[] environmentVariables) throws DataResourceException {
		try {

			if ((parms != null)&&(program == null)) {
				program = parms[0];
				parms = (String[]) ArrayUtility.removeFromArray(parms, 0);
				if (parms.length <= 0) parms = null;
			}
			
			String[] progs = new String[1];
			progs[0] = program;

			progs = (String[]) ArrayUtility.appendToArray(progs, parms);

			Process proc = Runtime.getRuntime().exec (progs, environmentVariables);

			proc.waitFor();

			String argString = "";
			if (parms != null) {
				for (int i=0;i<parms.length;i++) {
					if (i > 0) argString += "|";
					argString += parms[i];
				}
			}

			return true;
		} catch (java.lang.Throwable t) {
			// Any failure, including an interrupted wait, is wrapped in a DataResourceException.
			throw new DataResourceException(t.getMessage(), t);
		}
	}


	/**
	 * Command line program interface for the engine.
	 * @param args
	 */
	public static void main(String[] args) {
		
		try {
			// args[0] is the engine name and the remaining arguments are input paths. Fewer than
			// two arguments returns silently.
			if ((args == null)||(args.length <= 1)) return;
			LicenseEngine.mp = "idie";
			LicenseEngine.productVersion = ImageDirectoryImportEngine.getVersion();
			// A general log is set up first so engine construction can log, then Log is
			// initialized again with a file named after the engine.
			String lftmp = XMLEngine.getXMLDirectory()+File.separator+"logs"+File.separator+"main"+".log";

			Log.initialize(lftmp);
			
			ImageDirectoryImportEngine ie = new ImageDirectoryImportEngine (args[0]);
			String lf = XMLEngine.getXMLDirectory()+File.separator+"logs"+File.separator+ie.getName()+".log";

			Log.initialize(lf);

			// Paths that do not exist or are directories are dropped, and the rest keep their
			// order. Example: [eng, a.png, missing, dir] imports only a.png.
			String[] files = new String[args.length-1];
			for (int i=0;i<files.length;i++) {
				File f = new File (args[i+1]);
				if ((f.exists())&&(!f.isDirectory())) {
					files[i] = args[i+1];
				} else {
					files[i] = null;
				}
			}

			String[] newArray = new String[0];
			for (int i=0;i<files.length;i++) {
				if (files[i] != null) {
					newArray = (String[]) ArrayUtility.incrementArraySize(newArray);
					newArray[newArray.length-1] = files[i];
				}
			}

			files = newArray;
			
			try {
				Splash.hide();
			} catch (java.lang.Throwable t) {
			}

			// Any failure is logged and shown in a friendly error dialog. An example is the
			// empty-batch error in combined mode when no path survived.
			ie.importFiles(files);
			
		} catch (java.lang.Throwable t) {
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t, "the ES Image Directory Import Engine");
		}
	}


	/**
	 * Builds a default initializer from a fresh engine, forces showGUI on and returns it as XML. A
	 * construction failure returns null.
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = null;
			ei = new ImageDirectoryImportEngine().getDefaultEngineInitializer();
			ei.setShowGUI (true);

			return XMLUtility.encode(ei);
		} catch (BaseException ie) {
		}
		return null;
	}


	/**
	 * Shows the settings panel on the current properties. The engine's properties are replaced
	 * only when the panel hands back a non-null initializer.
	 */
	public void showPropertiesDialog() throws DataResourceException {
		ImageDirectoryImportEnginePanel ip = new ImageDirectoryImportEnginePanel();
		ip.setInitializer(this.getProperties());
		ip.showGUI(null, true);
		EngineInitializer ie = ip.getInitializer();
		if (ie != null) {
			this.setProperties(ie);
		}
	}


	/**
	 * Also recorded as the license product version in main.
	 */
	public static String getVersion() {
		return "1.7.0";
	}
	

	public String getLicenseName() {
		return "Image Directory Import Engine";
	}

	/**
	 * Same default initializer as getStaticInitializerString, but returned as an object. Any
	 * BaseException yields null.
	 */
	public static EngineInitializer getStaticInitializer() {
		try {
			EngineInitializer ei = null;
			ei = new ImageDirectoryImportEngine().getDefaultEngineInitializer();
			return ei;
		} catch (BaseException ie) {
		}
		return null;
	}

	

}
