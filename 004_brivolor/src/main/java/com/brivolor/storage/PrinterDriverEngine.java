/*
 * Takes the files a print job produced and pushes them through a chain of sub-engines: an image
 * directory import engine renames, moves or encodes them, and its output files then go in turn to
 * an optional Java callback class, a native library, a database import, remote storage, email,
 * FTP, an HTTP post and SOAP. Sub-engine settings live as a list of initializers inside this
 * engine's own initializer; readInnerProperties builds that list from each named engine's XML, and
 * saveInnerProperties writes it back and applies the on/off selections. printFiles runs a whole
 * job under the engine's monitor and reports each stage to a system tray tooltip, an optional
 * progress dialog and, when enabled, status files keyed by a job id. main starts either the
 * settings dialog or a print run from command-line arguments.
 */
package com.brivolor.storage;

import com.brivolor.data.BooleanValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.FileTransferProtocolEngine;
import com.brivolor.distributed.FileTransferProtocolEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.distributed.HyperTextTransferProtocolEngineInitializer;
import com.brivolor.email.EmailEngine;
import com.brivolor.email.EmailEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.SelectionEngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.NativeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.BaseLabel;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.SwingWorker;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.Log;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.nativeos.storage.PrinterDriverEngineNativeInterface;
import com.brivolor.security.LicenseEngine;
import com.brivolor.soap.SOAPEngine;
import com.brivolor.soap.SOAPEngineInitializer;
import com.brivolor.splash.Splash;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.PopupMenu;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.SwingConstants;

/**
 * Receives printed files and hands them to the configured subengines (Image Directory Import Engine, Email Engine, FTP Engine, HTTP Engine, SOAP Engine, Database Import Engine, Remote Storage Engine).
 */

public class PrinterDriverEngine extends DistributedEngine {

	/**
	 * Listeners handed to the image directory import engine on each print run; read and replaced
	 * under this engine's monitor and grown one entry at a time by addImportListener.
	 */
	ImportListener[] importListeners=null;

	public PrinterDriverEngine() {super();}

	/**
	 * Each constructor passes straight to DistributedEngine, which takes the settings from the
	 * given XML path, XML string or ready-made initializer.
	 */
	public PrinterDriverEngine(String xmlFullPathName) throws InitializeException {super(xmlFullPathName);}

	public PrinterDriverEngine(String xmlFullPathName,String engineInitializerXML) throws InitializeException {
		super(xmlFullPathName,engineInitializerXML);
	}

    public PrinterDriverEngine(String engineName,DistributedEngineInitializer engineInitializer) throws InitializeException {super(engineName,engineInitializer);}

	/**
	 * Returns the default engine initializer for this engine.
	 * Default Values: GUIClassName('com.brivolor.storage.PrinterDriverPanel'),ShowGUI('True'),NetworkEngineName('Network Engine').
	 */
    protected EngineInitializer getDefaultEngineInitializer(String engineName) throws InitializeException {
		// The concrete PrinterDriverEngineInitializer type matters: every accessor below casts
		// getProperties() to it, so an initializer of another class would fail with
		// ClassCastException on first use.
		PrinterDriverEngineInitializer nei=new PrinterDriverEngineInitializer(engineName);
        nei.setGUIClassName("com.brivolor.storage.PrinterDriverPanel");
        nei.setShowGUI(true);
        nei.setNetworkEngineName("Network Engine");
		return nei;
	}

	/**
	 * Initialization callback; nothing to do for this engine.
	 */
	protected void initializeCallback() throws InitializeException {
	}

    /**
     * Gets or sets whether to show an icon in the system tray that displays the progress.
     */
	public void setShowSystemTrayProgressIcon(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setShowSystemTrayProgressIcon(value);}

    /**
     * Checked by addToSystemTray, removeFromSystemTray and the three-argument updateSystemTray;
     * when false, addToSystemTray returns -1 and the other two skip the tray.
     */
    public boolean getShowSystemTrayProgressIcon() {return ((PrinterDriverEngineInitializer)getProperties()).getShowSystemTrayProgressIcon();}

    public void setShowProgressDialog(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setShowProgressDialog(value);}

    /**
     * Read on every updateProgressDialog call, so turning it off during a run stops new label
     * updates but does not close a dialog already shown; closeProgressDialog closes it regardless
     * of this setting.
     */
    public boolean getShowProgressDialog() {return ((PrinterDriverEngineInitializer)getProperties()).getShowProgressDialog();}

	/**
	 * Gets or sets the name of the Image Directory Import Engine to use for this engine.
	 */
	public void setImageDirectoryImportEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setImageDirectoryImportEngineName(value);}

	/**
	 * This name is both the engine name and the key of its XML settings: readInnerProperties loads
	 * the initializer stored under it, saveInnerProperties writes it back under it, and printFiles
	 * throws when it is null.
	 */
	public String getImageDirectoryImportEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getImageDirectoryImportEngineName();}

   /**
    * Gets or sets the name of the Database Import Engine to use for this engine.
    */
   public void setDatabaseImportEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setDatabaseImportEngineName(value);}

   /**
    * A null name leaves the database step out even when getUseDatabaseImportEngine is true,
    * because printFiles only builds that engine when the name is set.
    */
   public String getDatabaseImportEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getDatabaseImportEngineName();}

	/**
	 * Gets or sets the name of the Email Engine to use for this engine.
	 */
	public void setEmailEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setEmailEngineName(value);}

	/**
	 * Used as the EmailEngine's name and as the key of its XML settings; a null value skips email
	 * regardless of getUseEmailEngine.
	 */
	public String getEmailEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getEmailEngineName();}

	/**
	 * Gets or sets the name of the FTP Engine to use for this engine.
	 */
	public void setFTPEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setFTPEngineName(value);}

	/**
	 * A null value skips the FTP step regardless of getUseFTPEngine.
	 */
	public String getFTPEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getFTPEngineName();}

	/**
	 * Gets or sets the name of the HTTP Engine to use for this engine.
	 */
	public void setHTTPEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setHTTPEngineName(value);}

	/**
	 * A null value skips the HTTP step regardless of getUseHTTPEngine.
	 */
	public String getHTTPEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getHTTPEngineName();}

	/**
	 * Gets or sets the name of the SOAP Engine to use for this engine.
	 */
	public void setSOAPEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setSOAPEngineName(value);}

	/**
	 * A null value skips the SOAP step regardless of getUseSOAPEngine.
	 */
	public String getSOAPEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getSOAPEngineName();}

   /**
    * Gets or sets the name of the Remote Storage Engine to use for this engine.
    */
   public void setRemoteStorageEngineName(String value) {((PrinterDriverEngineInitializer)getProperties()).setRemoteStorageEngineName(value);}

   /**
    * A null value skips the remote storage step regardless of getUseRemoteStorageEngine.
    */
   public String getRemoteStorageEngineName() {return ((PrinterDriverEngineInitializer)getProperties()).getRemoteStorageEngineName();}

	/**
	 * Gets the http transaction event parameter name.
	 */
	public String getHTTPTransactionEventParameterName() {return ((PrinterDriverEngineInitializer)getProperties()).getHTTPTransactionEventParameterName();}

	/**
	 * Gets the http transaction guid parameter name.
	 */
	public String getHTTPTransactionGUIDParameterName() {return ((PrinterDriverEngineInitializer)getProperties()).getHTTPTransactionGUIDParameterName();}

	/**
	 * Gets the http transaction file parameter name.
	 */
	public String getHTTPTransactionFileParameterName() {return ((PrinterDriverEngineInitializer)getProperties()).getHTTPTransactionFileParameterName();}

	/**
	 * Gets the http transaction filepath parameter name.
	 */
	public String getHTTPTransactionFilePathParameterName() {return ((PrinterDriverEngineInitializer)getProperties()).getHTTPTransactionFilePathParameterName();}

	/**
	 * Gets whether to display the results of any HTTP post operation.
	 */
	public boolean getShowHTTPTransactionResults() {return ((PrinterDriverEngineInitializer)getProperties()).getShowHTTPTransactionResults();}

	/**
	 * Gets whether debug mode is on.
	 */
	public boolean getDebugMode() {return ((PrinterDriverEngineInitializer)getProperties()).getDebugMode();}

    /**
     * When non-empty, printFiles loads this class by name and creates it through its no-argument
     * constructor, so the class must be on the classpath, have an accessible no-argument
     * constructor and implement PrinterDriverEngineInterface.
     */
    public String getInterfaceClass() {return ((PrinterDriverEngineInitializer)getProperties()).getInterfaceClass();}

    /**
     * Gets or sets the name of the class that implements the com.brivolor.storage.PrinterDriverEngineInterface.
     */
    public void setInterfaceClass(String value) {((PrinterDriverEngineInitializer)getProperties()).setInterfaceClass(value);}

    /**
     * Prefix of every progress message in printFiles; when null or empty, getNamePrefix is used
     * instead.
     */
    public String getFriendlyName() {return ((PrinterDriverEngineInitializer)getProperties()).getFriendlyName();}

    public void setFriendlyName(String value) {((PrinterDriverEngineInitializer)getProperties()).setFriendlyName(value);}

    /**
     * Gets or sets the name of the native library handed to PrinterDriverEngineNativeInterface.
     */
    public String getNativeLibraryInterface() {return ((PrinterDriverEngineInitializer)getProperties()).getNativeLibraryInterface();}

    /**
     * A null or empty value makes printFiles skip the native call entirely.
     */
    public void setNativeLibraryInterface(String value) {((PrinterDriverEngineInitializer)getProperties()).setNativeLibraryInterface(value);}

    /**
     * Gets or sets whether to email the printed files with the Email Engine.
     */
    public boolean getUseEmailEngine() {return ((PrinterDriverEngineInitializer)getProperties()).getUseEmailEngine();}

    /**
     * Each Use flag is also mirrored into a SelectionEngineInitializer entry by
     * readInnerProperties, and saveInnerProperties sets the flag back from that entry, so the
     * settings dialog changes these flags through the selection entry.
     */
    public boolean getUseFTPEngine() {return ((PrinterDriverEngineInitializer)getProperties()).getUseFTPEngine();}

    public boolean getUseHTTPEngine() {return ((PrinterDriverEngineInitializer)getProperties()).getUseHTTPEngine();}

    public boolean getUseSOAPEngine() {return ((PrinterDriverEngineInitializer)getProperties()).getUseSOAPEngine();}

    public void setUseEmailEngine(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setUseEmailEngine(value);}

    public void setUseFTPEngine(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setUseFTPEngine(value);}

    public void setUseHTTPEngine(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setUseHTTPEngine(value);}

   /**
    * Gets or sets whether to process a printed file with the Database Import Engine.
    */
   public boolean getUseDatabaseImportEngine() {return ((PrinterDriverEngineInitializer)getProperties()).getUseDatabaseImportEngine();}

   public void setUseDatabaseImportEngine(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setUseDatabaseImportEngine(value);}

    public void setUseSOAPEngine(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setUseSOAPEngine(value);}

   /**
    * Gets or sets whether to process a printed file with the Remote Storage Engine.
    */
   public boolean getUseRemoteStorageEngine() {return ((PrinterDriverEngineInitializer)getProperties()).getUseRemoteStorageEngine();}

   public void setUseRemoteStorageEngine(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setUseRemoteStorageEngine(value);}

    /**
     * Gets or sets whether to output a status file of the print/processing job.
     */
    public boolean getOutputStatusFile(){return ((PrinterDriverEngineInitializer)getProperties()).getOutputStatusFile();}
    /**
     * When true, printFiles reads a job id from status.in.estmp, writes its progress text to
     * status.out.estmp and at the end lists the output files in a file named after the job id.
     */
    public void setOutputStatusFile(boolean value) {((PrinterDriverEngineInitializer)getProperties()).setOutputStatusFile(value);}

    /**
     * Gets or sets the path to output status files to.
     */
    public String getStatusFilePath() {return ((PrinterDriverEngineInitializer)getProperties()).getStatusFilePath();}
    /**
     * A null or empty path makes all three status files use the working directory instead.
     */
    public void setStatusFilePath(String value) {((PrinterDriverEngineInitializer)getProperties()).setStatusFilePath(value);}

	/**
	 * Pairs each file with a sidecar text file named by appending .txt, at the same index; e.g.
	 * {"a.tif", null, "b.tif"} where only a.tif.txt exists gives {"a.tif.txt", null, null}. The
	 * result is null when the input is null or when no sidecar exists at all, so callers get
	 * either null or an array as long as the input.
	 */
	public static final String[] getAssociatedTextFiles(String[] fileNames) {
	    if (fileNames==null) return null;
		boolean foundOne=false;
           String[] tf = new String[fileNames.length];
           for (int i = 0; i < fileNames.length; i++) {
               if (fileNames[i] != null) {
                   String t = fileNames[i] + ".txt";
                   File f = new File(t);
                   if (f.exists() && f.isFile()) {
                       tf[i] = t;
                       foundOne = true;
                   }
               }
           }
		   if (!foundOne) tf=null;
           return tf;
       }

	/**
	 * The field itself is returned, not a copy, so a caller that edits the array edits this
	 * engine's listeners.
	 */
	public ImportListener[] getImportListeners() {
		synchronized(this) {
			return importListeners;
		}
	}

	/**
	 * Replaces the whole array by reference; a null value clears all listeners.
	 */
	public void setImportListeners(ImportListener[] values) {
		synchronized(this) {
			importListeners=values;
		}
	}

	/**
	 * Adds a listener only when no equal one is present, growing the array by one; a null listener
	 * is ignored. For example adding two distinct listeners gives an array of length 2, and adding
	 * the first one again leaves it unchanged.
	 */
	public void addImportListener(ImportListener value) {
		synchronized(this) {
			if (value==null) return;
			if (importListeners!=null) {
				for (int i=0;i<importListeners.length;i++)
					if ((importListeners[i]!=null) && (importListeners[i].equals(value))) return;
				// The new listener is written into the last index after the resize, so this relies
				// on the grown array keeping the old entries in front.
				importListeners=(ImportListener[])ArrayUtility.incrementArraySize(importListeners);
			} else
				importListeners=new ImportListener[1];
			importListeners[importListeners.length-1]=value;
		}
	}

    // reads the job id from the incoming status file and deletes that file
    private String getJobId() throws DataResourceException {
        // The job id is the whole content of status.in.estmp, decoded with the platform's default
        // charset.
        String statusFilePath = getStatusFilePath();
        if ((statusFilePath == null) || (statusFilePath.length() <= 0))
            statusFilePath = getWorkingDirectory();
        String fn = statusFilePath + File.separator + "status.in.estmp";
        File f = new File(fn);
        // With no incoming status file the method returns null, and printFiles then skips writing
        // the per-job output list.
        if (f.exists()) {
            try {
                byte[] bs = FileUtility.read(f);
                String s = new String(bs);
                // The file is removed once read so a later job cannot pick up the same id; a
                // failed delete is only logged and the id is still returned, while read failures
                // become DataResourceException.
                try {FileUtility.delete(f, false, false);} catch (Exception ex) {Engine.log(ex);}
                return s;
            } catch (IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}
        }
        return null;
    }

    /**
     * Static, so one lock guards status.out.estmp across every instance, which matters when
     * several engines share a status path.
     */
    private static Object statusFileCriticalSection=new Object();

    /**
     * A non-empty message replaces the content of status.out.estmp; a null or empty message
     * removes the file instead, ignoring any delete failure.
     */
    private void updateStatusFile(String message) throws DataResourceException {
        String statusFilePath = getStatusFilePath();
        if ((statusFilePath == null) || (statusFilePath.length() <= 0))
            statusFilePath = getWorkingDirectory();
        String fn = statusFilePath + File.separator + "status.out.estmp";
        synchronized (statusFileCriticalSection) {
            if ((message != null) && (message.length() > 0)) {
                try {FileUtility.safeWrite(new File(fn), message.getBytes());} catch (Exception ex) {throw new DataResourceException(ex.getMessage(), ex);}
            } else {
                if (FileUtility.exists(fn)) {
                    try {FileUtility.delete(fn, false, false);} catch (Exception ex) {}
                }
            }
        }
    }

    // writes the output file count followed by one output file per line into <jobId>.estmp
    private void updateStatusFileOutputs(String jobId, String[] files) throws DataResourceException {
        String statusFilePath = getStatusFilePath();
        if ((statusFilePath == null) || (statusFilePath.length() <= 0))
            statusFilePath = getWorkingDirectory();
        // The file name is the job id plus .estmp, so the id read from status.in.estmp must be
        // usable as a file name; any older file of that name is deleted first.
        String fn = statusFilePath + File.separator + jobId + ".estmp";
        if (FileUtility.exists(fn)) {
            try {FileUtility.delete(fn, false, false);} catch (Exception ex) {}
        }
        // Format example: outputs {"x.pdf", "y.pdf"} give "2\nx.pdf\ny.pdf\n", while null or empty
        // outputs give just "0".
        StringBuffer sb = new StringBuffer();
        if ((files != null) && (files.length > 0)) {
            sb.append(files.length);
            sb.append("\n");
            for (int i = 0; i < files.length; i++) {
                sb.append(files[i]);
                sb.append("\n");
            }
        } else sb.append("0");
        try {FileUtility.safeWrite(new File(fn), sb.toString().getBytes());} catch (Exception ex) {throw new DataResourceException(ex.getMessage(), ex);}
    }

    /**
     * Finds the .txt sidecars itself, then runs the full pipeline with image encoding on, no
     * rename extension override and auto-rename on.
     */
    public void printFiles(String[] fileNames) throws DataResourceException {
        String[] textFiles = getAssociatedTextFiles(fileNames);
        printFiles(fileNames, textFiles);
    }

    /**
     * Runs the full pipeline with image encoding on, no rename extension override and auto-rename
     * on, using the given text files.
     */
    public void printFiles(String[] fileNames, String[] textFiles) throws DataResourceException {
        printFiles(fileNames, textFiles, true, null, true);
    }

    /**
     * Keeps the caller's encoding and extension choices, with auto-rename on.
     */
    public void printFiles(String[] fileNames, boolean encodeImages, String autoRenameExtension) throws DataResourceException {
        printFiles(fileNames, encodeImages, autoRenameExtension, true);
    }

    /**
     * Finds the .txt sidecars itself, then passes every choice through unchanged.
     */
    public void printFiles(String[] fileNames, boolean encodeImages, String autoRenameExtension, boolean autoRenameFiles) throws DataResourceException {
        String[] textFiles = getAssociatedTextFiles(fileNames);
        printFiles(fileNames, textFiles, encodeImages, autoRenameExtension, autoRenameFiles);
    }

	/**
	 * With encodeImages true the import engine's two-argument importFiles is used; with false the
	 * autoRenameFiles choice is applied and, if autoRenameExtension is null, the import engine
	 * keeps files in place and stores them locally. A non-null autoRenameExtension overrides the
	 * import engine's rename extension for this run only. Each failure is written to the status
	 * file before it is rethrown.
	 */
	public void printFiles(String[] fileNames,String[] textFiles,boolean encodeImages,String autoRenameExtension,boolean autoRenameFiles) throws DataResourceException {
        String jobId = null;
        String[] newFiles = null;
        // Read once so every stage of this run agrees on whether status files are written, even if
        // the setting changes meanwhile.
        boolean outputStatusFile = getOutputStatusFile();
        try {
            int trayId = -1;
            // -1 means no tray icon; the inner finally passes the id to removeFromSystemTray
            // whatever happens.
            trayId = addToSystemTray();
            if (outputStatusFile) {
                jobId = getJobId();
                updateStatusFile("starting output of '" + fileNames.length + "' files.");
            }
            try {
			// The monitor serializes whole print runs on one instance and is the same one
			// getImportListeners, setImportListeners and addImportListener take, so those block
			// while a job runs.
			synchronized (this) {
				//set settings
				boolean debug = getDebugMode();
				// Debug mode switches Log to log everything.
				if (debug) Log.setLogAll(true);

				if ((fileNames == null) || (fileNames.length <= 0)) {
					DataResourceException dre = new DataResourceException("At least one print filename must be supplied to handle.");
					if (outputStatusFile)
						updateStatusFile(BaseException.getStringFromThrowable(dre));
					throw dre;
				}

				String pre = getFriendlyName();
				// Example: with no friendly name, every message starts with the text from
				// getNamePrefix, as in "<prefix> initializing...".
				if ((pre == null) || (pre.length() <= 0)) pre = getNamePrefix();
				String prog = pre + " initializing...";
				updateSystemTray(trayId, prog);
				updateProgressDialog(prog);

				EngineInitializer[] es = null;

				//grab our subengine settings
				es = readInnerProperties((PrinterDriverEngineInitializer) getProperties());

				try {
					// A licence failure deletes both the print files and their text files before
					// rethrowing, so a job that cannot be processed leaves no input behind.
					useDemoLicense();
				} catch (FriendlyException fe) {
					if (outputStatusFile)
						updateStatusFile(BaseException.getStringFromThrowable(fe));

					//delete all files since we can't do anything with them
					removeFilesSafely(fileNames);
					removeFilesSafely(textFiles);
					throw fe;
				} catch (DataResourceException t) {
					if (outputStatusFile)
						updateStatusFile(BaseException.getStringFromThrowable(t));

					//delete all files since we can't do anything with them
					removeFilesSafely(fileNames);
					removeFilesSafely(textFiles);
					throw t;
				}

				try {
					prog = pre + " obtaining settings...";
					if (outputStatusFile)
						updateStatusFile(prog);
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					//a VetoException thrown here aborts the output
					checkForGUIDisplay();
				} catch (VetoException ve) {
					// After a veto, the input files are deleted only when the import engine does
					// not store files locally and encodeImages is true; otherwise they stay where
					// they are. A missing import engine name or initializer skips the deletion and
					// records the abort reason instead.
					ImageDirectoryImportEngineInitializer idi = null;
					try {
						es = ((PrinterDriverEngineInitializer) getProperties()).getEngineInitializers();

						//find image import engine settings
						idi = null;
						if (es != null)
							for (int i = 0; i < es.length; i++) {
								if (es[i] instanceof ImageDirectoryImportEngineInitializer) {
									idi = (ImageDirectoryImportEngineInitializer) es[i];
									break;
								}
							}
						String ies = getImageDirectoryImportEngineName();
						if ((ies == null) || (idi == null)) {
							if (outputStatusFile)
								updateStatusFile("output aborted because no image directory import engine name was specified.");
							return;
						} else if (!idi.getStoreFilesLocally() && encodeImages) {
							removeFilesSafely(fileNames);
							removeFilesSafely(textFiles);
						}
					} catch (Throwable t) {
						// Any error while deciding is logged rather than thrown, and the run still
						// ends as aborted.
						log(t);
						if ((idi != null) && (!idi.getStoreFilesLocally()) && encodeImages) {
							removeFilesSafely(fileNames);
							removeFilesSafely(textFiles);
						}
					}
					if (outputStatusFile)
						updateStatusFile("output aborted.");
					return;
				}

				//indicate that there are files remaining to handle
				prog = pre + " processing...";
				if (outputStatusFile)
					updateStatusFile(prog);
				updateSystemTray(trayId, prog);
				updateProgressDialog(prog);

				//check for missing files
				if (fileNames != null) {
					boolean foundOne = false;
					// The run goes on if at least one listed file still exists; e.g. with "a.ps"
					// gone and "b.ps" present it continues with both names, and only when all are
					// gone does it stop with a message.
					for (int i = 0; i < fileNames.length; i++) {
						if (fileNames[i] != null && (new File(fileNames[i])).exists()) {
							foundOne = true;
							break;
						}
					}
					if (!foundOne) {
						String msg = "The printed files have been moved.  This may be caused by another user or process handling the print job.";
						if (outputStatusFile)
							updateStatusFile(msg);
						GUIEngine.showMessage(msg);
						return;
					}
				}

				//save the subengine settings
				saveInnerProperties(es);

				//set appropriate engines
				ImageDirectoryImportEngine ide = null;
				DatabaseImportEngine dide = null;
				RemoteStorageEngine rse = null;
				EmailEngine ede = null;
				FileTransferProtocolEngine fde = null;
				HyperTextTransferProtocolEngine hde = null;
				SOAPEngine sde = null;
				// Re-read after saving, because saveInnerProperties may have changed the Use flags
				// and readInnerProperties may have stored a new list.
				es = ((PrinterDriverEngineInitializer) getProperties()).getEngineInitializers();

				//find the subengine settings
				ImageDirectoryImportEngineInitializer idi = null;
				EmailEngineInitializer eei = null;
				FileTransferProtocolEngineInitializer fei = null;
				HyperTextTransferProtocolEngineInitializer hei = null;
				SOAPEngineInitializer shei = null;
				DatabaseImportEngineInitializer diei = null;
				RemoteStorageEngineInitializer rsei = null;
				if (es != null)
					for (int i = 0; i < es.length; i++) {
						if (es[i] instanceof ImageDirectoryImportEngineInitializer) {
							idi = (ImageDirectoryImportEngineInitializer) es[i];
							// The import engine's ShowGUI can only turn this engine's ShowGUI off,
							// never on, because it is copied only while this engine's value is
							// true; the change is saved at once.
							if (getProperties().getShowGUI()) {
								getProperties().setShowGUI(idi.getShowGUI());
								saveProperties();
							}
						} else if (es[i] instanceof EmailEngineInitializer) {
							eei = (EmailEngineInitializer) es[i];
						} else if (es[i] instanceof FileTransferProtocolEngineInitializer) {
							fei = (FileTransferProtocolEngineInitializer) es[i];
						} else if (es[i] instanceof HyperTextTransferProtocolEngineInitializer) {
							hei = (HyperTextTransferProtocolEngineInitializer) es[i];
						} else if (es[i] instanceof DatabaseImportEngineInitializer) {
							diei = (DatabaseImportEngineInitializer) es[i];
						} else if (es[i] instanceof SOAPEngineInitializer) {
							shei = (SOAPEngineInitializer) es[i];
						} else if (es[i] instanceof RemoteStorageEngineInitializer) {
							rsei = (RemoteStorageEngineInitializer) es[i];
						}
					}

				//grab the image engine
				String ies = getImageDirectoryImportEngineName();
				// Only null stops the run here; an empty name still goes on to build the import
				// engine.
				if (ies == null) {
					DataResourceException dre = new DataResourceException("A valid image directory import engine name must be set.");
					if (outputStatusFile)
						updateStatusFile(BaseException.getStringFromThrowable(dre));
					throw dre;
				}

				try {
					if (idi != null) {
					    // Sub-engines built from stored settings are pointed at the network engine
					    // named "Network Engine", the same name this engine uses by default.
					    idi.setNetworkEngineName("Network Engine");
						ide = new ImageDirectoryImportEngine(ies, idi);
						// Hands this engine's listeners to the new import engine before the
						// progress listener is added further down.
						ide.setImportListeners(getImportListeners());
					} else {
						ide = new ImageDirectoryImportEngine(ies);
						ide.setImportListeners(getImportListeners());
					}
					ide.setShowGUI(false); //do not show gui
				} catch (InitializeException ie) {
					DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
					if (outputStatusFile)
						updateStatusFile(BaseException.getStringFromThrowable(dre));
					throw dre;
				}

				String ses = null;
				// With stored settings the email engine is built only when an SMTP server name is
				// set, otherwise ede stays null and email is skipped without error; with no stored
				// settings the engine loads its own by name.
				if (getUseEmailEngine()) {
					ses = getEmailEngineName();
					if (ses != null)
						try {
							if (eei != null) {
								String sn = eei.getSMTPServerName();
								if ((sn != null) && (sn.length() > 0)) {
								    eei.setNetworkEngineName("Network Engine");
									ede = new EmailEngine(ses, eei);
								}
							} else {
								ede = new EmailEngine(ses);
							}
							if (ede != null) ede.setShowGUI(false); //do not show gui
						} catch (InitializeException ie) {
							DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
				}

				// With stored settings the FTP engine is built only when a remote host name is
				// set; otherwise FTP is skipped without error.
				if (getUseFTPEngine()) {
					ses = getFTPEngineName();
					if (ses != null)
						try {
							if (fei != null) {
								String sn = fei.getRemoteHostName();
								if ((sn != null) && (sn.length() > 0)) {
									fde = new FileTransferProtocolEngine(ses, fei);
								}
							} else {
								fde = new FileTransferProtocolEngine(ses);
							}
							// Detection of existing remote names is switched on only when the
							// import engine both auto-numbers and auto-renames files.
							if (fde != null) {
								fde.setShowGUI(false); //do not show gui
								//set detection of existing names if the image engine supports it
								if ((idi != null) && (idi.getAutoNumberFiles() && idi.getAutoRenameFiles()))
									fde.setDetectExistingRemoteFileNames(true);
							}
						} catch (InitializeException ie) {
							DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
				}

				// With stored settings the HTTP engine is built only when a URL is set; otherwise
				// the HTTP post is skipped without error.
				if (getUseHTTPEngine()) {
					ses = getHTTPEngineName();
					if (ses != null)
						try {
							if (hei != null) {
								String sn = hei.getURL();
								if ((sn != null) && (sn.length() > 0)) {
									hde = new HyperTextTransferProtocolEngine(ses, hei);
								}
							} else {
								hde = new HyperTextTransferProtocolEngine(ses);
							}
							if (hde != null) hde.setShowGUI(false); //do not show gui
						} catch (InitializeException ie) {
							DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
				}

				// With stored settings the SOAP engine needs both an HTTP engine name and a host;
				// if either is empty SOAP is skipped without error.
				if (getUseSOAPEngine()) {
					ses = getSOAPEngineName();
					if (ses != null)
						try {
							if (shei != null) {
								String sn = shei.getHTTPEngineName();
								if ((sn != null) && (sn.length() > 0)) {
									sn = shei.getHost();
									if ((sn != null) && (sn.length() > 0)) {
										sde = new SOAPEngine(ses, shei);
									}
								}
							} else {
								sde = new SOAPEngine(ses);
							}
							if (sde != null) sde.setShowGUI(false); //do not show gui
						} catch (InitializeException ie) {
							DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
				}

				// With stored settings the database import engine is built only when a table name
				// is set.
				if (getUseDatabaseImportEngine()) {
					ses = getDatabaseImportEngineName();
					if (ses != null)
						try {
							if (diei != null) {
								String sn = diei.getDatabaseTableName();
								if ((sn != null) && (sn.length() > 0)) {
								    diei.setNetworkEngineName("Network Engine");
									dide = new DatabaseImportEngine(ses, diei);
								}
							} else {
								dide = new DatabaseImportEngine(ses);
							}
							if (dide != null) dide.setShowGUI(false); //do not show gui
						} catch (InitializeException ie) {
							DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
				}
				// With stored settings the remote storage engine needs a host, a capture queue and
				// a login id, all non-empty; any empty one skips remote storage without error.
				if (getUseRemoteStorageEngine()) {
					ses = getRemoteStorageEngineName();
					if (ses != null)
						try {
							if (rsei != null) {
								String sn = rsei.getHost();
								if ((sn != null) && (sn.length() > 0)) {
								    sn=rsei.getCaptureQueue();
								    if ((sn!=null) && (sn.length()>0)) {
										sn=rsei.getLoginId();
										if ((sn!=null) && (sn.length()>0)) {
										    rsei.setNetworkEngineName("Network Engine");
											rse = new RemoteStorageEngine(ses, rsei);
										}
									}
								}
							} else {
								rse = new RemoteStorageEngine(ses);
							}
							if (rse != null) rse.setShowGUI(false); //do not show gui
						} catch (InitializeException ie) {
							DataResourceException dre = new DataResourceException(ie.getMessage(), ie);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
				}

				// Example: three files give "<prefix> processing 3 files...", while a single file
				// gives "<prefix> processing page 1..." instead.
				String st = pre + " processing " + fileNames.length + " file";
				if (fileNames.length > 1)
					st += "s...";
				else
					st = pre + " processing page 1...";
				if (outputStatusFile)
					updateStatusFile(st);
				updateSystemTray(trayId, st);
				updateProgressDialog(st);

				// The Java interface class is created before the import engine runs, so an unknown
				// class name stops the run before any file is imported.
				String interfaceImpl = getInterfaceClass();
				PrinterDriverEngineInterface pe = null;
				if ((interfaceImpl != null) && (interfaceImpl.length() > 0)) {
					prog = pre + " calling Java interface '" + interfaceImpl + "'";
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					try {
						//execute the java code if it is indicated
						Class cls = Class.forName(interfaceImpl);
						pe = (PrinterDriverEngineInterface) cls.newInstance();
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t) {
						DataResourceException dre = new DataResourceException("Could not instantiate '" + interfaceImpl + "'.  Make sure it is in the classpath.  Specific error: " + t.getMessage(), t);
						if (outputStatusFile)
							updateStatusFile(BaseException.getStringFromThrowable(dre));
						throw dre;
					}
				}

				//now import the printed document(s)
				final PrinterDriverEngineInterface peFinal = pe;
				final int finalTrayId = trayId;
				final PrinterDriverEngine me = this;
				final String finalPre = pre;
				if (ide != null) {
					// The progress listener calls the Java interface before the import and after
					// each page and updates the tray and dialog; it swallows its own failures so a
					// faulty interface or display cannot stop the import.
					ide.addImportListener(new ImportListener() {

						public void beforeImportFiles(ImportEngine ie, String[] fileNames, String[] textFiles) throws DataResourceException {
							if (peFinal != null) {
								try {
									peFinal.beforeFilesPrinted(fileNames);
								} catch (Throwable t) {
								}
							}
						}

						// Passes the import engine's output list through unchanged.
						public String[] afterImportFiles(ImportEngine ie, String[] fileNames, String[] textFiles, String[] outputFiles) throws DataResourceException {
							return outputFiles;
						}

						public void afterImportFile(ImportEngine ie, String[] allFileNames, int documentIndex, String fileName, String textFile, String outputFile) throws DataResourceException {
							try {
								// documentIndex is zero-based, so index 0 of three files reads
								// "finished processing page 1 of 3...".
								String st = finalPre + " finished processing page " + String.valueOf(documentIndex + 1) + " of " + allFileNames.length + "...";
								if (peFinal != null) peFinal.afterFilePrinted(allFileNames, documentIndex, outputFile);
								me.updateSystemTray(finalTrayId, st);
								me.updateProgressDialog(st);
							} catch (Throwable t) {
							}
						}
					});
					// The import engine's rename extension is saved here and restored in finally,
					// so an override applies to this run only, even when the import throws.
					String beforeExt = ide.getAutoRenameFileNameExtension();
					try {
						if (autoRenameExtension != null)
							ide.setAutoRenameFileNameExtension(autoRenameExtension);
						// Without encoding the caller's auto-rename choice is applied; with no
						// extension override the files are also neither moved and are kept
						// locally.
						if (!encodeImages) {
							ide.setAutoRenameFiles(autoRenameFiles);
							if (autoRenameExtension == null) {
								ide.setMoveFiles(false);
								ide.setStoreFilesLocally(true);
							}
							newFiles = ide.importFiles(fileNames, textFiles, encodeImages);
						} else
							newFiles = ide.importFiles(fileNames, textFiles);
					} finally {
						ide.setAutoRenameFileNameExtension(beforeExt);
					}
					// A null result ends the run as complete without any later stage; the finally
					// blocks still run their cleanup.
					if (newFiles == null) {
						if (outputStatusFile)
							updateStatusFile("output complete.");
						return;
					}
				}

				//call the Java interface if indicated
				if (peFinal != null) {
					prog = pre + " calling Java interface '" + interfaceImpl + "'";
					if (outputStatusFile)
						updateStatusFile(prog);
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					// Receives the import engine's output files, not the original print files;
					// every later stage works on these outputs too.
					peFinal.filesPrinted(newFiles);
				}

				//indicate that there are files remaining to handle
				prog = pre + " processing...";
				if (outputStatusFile)
					updateStatusFile(prog);
				updateSystemTray(trayId, prog);
				updateProgressDialog(prog);

				String nativeLibrary = getNativeLibraryInterface();
				// A native failure is reported and rethrown, so the database, storage, email, FTP,
				// HTTP and SOAP stages do not run.
				if ((nativeLibrary != null) && (nativeLibrary.length() > 0)) {
					try {
						prog = pre + " calling native interface '" + nativeLibrary + "'";
						updateSystemTray(trayId, prog);
						updateProgressDialog(prog);

						//execute the native code
						PrinterDriverEngineNativeInterface.filesPrinted(nativeLibrary, newFiles);
					} catch (NativeException ne) {
						DataResourceException dre = new DataResourceException(ne.getMessage(), ne);
						if (outputStatusFile)
							updateStatusFile(BaseException.getStringFromThrowable(dre));
						throw dre;
					}
				}

				prog = pre + " processing...";
				updateSystemTray(trayId, prog);
				updateProgressDialog(prog);
				if (outputStatusFile)
					updateStatusFile(prog);

				//put into database if indicated
				if (dide != null) {
					try {
						// The database import runs before remote storage, email, FTP, HTTP and
						// SOAP, so a database error stops all of those.
						prog = pre + " importing " + newFiles.length + " files into database...";
						if (outputStatusFile)
							updateStatusFile(prog);
						updateSystemTray(trayId, prog);
						updateProgressDialog(prog);

						dide.importFiles(newFiles);
					} catch (DataResourceException dre2) {
						DataResourceException dre = new DataResourceException("An error occurred while trying to save the printed files into the database: " + dre2.getMessage(), dre2);
						if (outputStatusFile)
							updateStatusFile(BaseException.getStringFromThrowable(dre));
						throw dre;
					}
				}

				prog = pre + " processing...";
				if (outputStatusFile)
					updateStatusFile(prog);
				updateSystemTray(trayId, prog);
				updateProgressDialog(prog);

				//put into remote storage repository if indicated
				if (rse != null) {
					try {
						// Remote storage failures are wrapped with a message naming the step,
						// reported and rethrown.
						prog = pre + " uploading " + newFiles.length + " files to the remote storage engine...";
						if (outputStatusFile)
							updateStatusFile(prog);
						updateSystemTray(trayId, prog);
						updateProgressDialog(prog);

						rse.importFiles(newFiles);
					} catch (DataResourceException dre2) {
						DataResourceException dre = new DataResourceException("An error occurred while trying to upload the printed files into the remote storage engine: " + dre2.getMessage(), dre2);
						if (outputStatusFile)
							updateStatusFile(BaseException.getStringFromThrowable(dre));
						throw dre;
					}
				}

				prog = pre + " processing...";
				if (outputStatusFile)
					updateStatusFile(prog);
				updateSystemTray(trayId, prog);
				updateProgressDialog(prog);

				try {
					if (ede != null) {
						// The outputs are set as default attachments only for this send and
						// cleared in finally, even when sending fails.
						ede.setDefaultAttachments(newFiles);
						try {
							prog = pre + " emailing " + newFiles.length + " files...";
							if (outputStatusFile)
								updateStatusFile(prog);
							updateSystemTray(trayId, prog);
							updateProgressDialog(prog);

							ede.sendEmail();
						} catch (DataResourceException dre2) {
							DataResourceException dre = new DataResourceException("An error occurred while trying to email the printed files: " + dre2.getMessage(), dre2);
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						} finally {
							ede.setDefaultAttachments(null);
						}
					}

					prog = pre + " processing...";
					if (outputStatusFile)
						updateStatusFile(prog);
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					try {
						if (fde != null) {
							try {
								// FTP sends the whole output list in one call.
								prog = pre + " transferring " + newFiles.length + " files to FTP server...";
								if (outputStatusFile)
									updateStatusFile(prog);
								updateSystemTray(trayId, prog);
								updateProgressDialog(prog);

								fde.sendFiles(newFiles);
							} catch (DataResourceException dre2) {
								DataResourceException dre = new DataResourceException("An error occurred while trying to upload the printed files using FTP: " + dre2.getMessage(), dre2);
								if (outputStatusFile)
									updateStatusFile(BaseException.getStringFromThrowable(dre));
								throw dre;
							}
						}
					} catch (Throwable e) {
						throw e;
					}

					prog = pre + " processing...";
					if (outputStatusFile)
						updateStatusFile(prog);
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					if (hde != null) {
						// The HTTP upload is one transaction under a new GUID: a "before" event
						// post, one post per output file, then an "after" event post in finally,
						// so the server gets the closing event even when a file upload fails.
						String tran = GUIDUtility.generateGUIDString();
						String[] names = new String[2];
						names[0] = getHTTPTransactionGUIDParameterName();
						names[1] = getHTTPTransactionEventParameterName();

						// Both event parameter names must be set before anything is posted.
						if (names[0] == null) {
							DataResourceException dre = new DataResourceException("A valid HTTP transaction guid parameter name must be set to do an HTTP post.");
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}
						if (names[1] == null) {
							DataResourceException dre = new DataResourceException("A valid HTTP transaction event parameter name must be set to do an HTTP post.");
							if (outputStatusFile)
								updateStatusFile(BaseException.getStringFromThrowable(dre));
							throw dre;
						}

						String[] values = new String[2];
						values[0] = tran;
						values[1] = "before";

						prog = pre + " posting " + newFiles.length + " files to HTTP server...";
						if (outputStatusFile)
							updateStatusFile(prog);
						updateSystemTray(trayId, prog);
						updateProgressDialog(prog);

						hde.doPost(names, values);
						try {
							for (int i = 0; i < newFiles.length; i++) {
								// The file path and file parameter names are checked again for
								// each file; a missing one stops the loop, and the "after" post in
								// finally still runs.
								names = new String[3];
								names[0] = getHTTPTransactionFilePathParameterName();
								names[1] = getHTTPTransactionFileParameterName();
								names[2] = getHTTPTransactionGUIDParameterName();
								if (names[0] == null) {
									DataResourceException dre = new DataResourceException("A valid HTTP transaction file path parameter name must be set to do an HTTP post.");
									if (outputStatusFile)
										updateStatusFile(BaseException.getStringFromThrowable(dre));
									throw dre;
								}
								if (names[1] == null) {
									DataResourceException dre = new DataResourceException("A valid HTTP transaction file parameter name must be set to do an HTTP post.");
									if (outputStatusFile)
										updateStatusFile(BaseException.getStringFromThrowable(dre));
									throw dre;
								}
								values = new String[3];
								try {
									// Each post sends the value from FileUtility.getFileName under
									// the file path parameter, the file content under the file
									// parameter and the transaction GUID.
									byte[] bytes = FileUtility.read(newFiles[i]);
									values[0] = FileUtility.getFileName(newFiles[i]);
									// The file bytes are turned into text one character per
									// byte (ISO-8859-1), so a binary file posts whole.
									String ss = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
									values[1] = ss;
									values[2] = tran;

									try {
										byte[] res = null;
										try {
											res = hde.doPost(names, values);
											// The server reply is shown only when result display
											// is on and the reply is non-empty.
											if (getShowHTTPTransactionResults() && (res != null) && (res.length > 0))
												GUIEngine.showMessage(res, "HTTP Post Result");
										} catch (DataResourceException dre2) {
											DataResourceException dre = new DataResourceException("An error occurred while trying to uploaded the printed files using HTTP: " + dre2.getMessage(), dre2);
											if (outputStatusFile)
												updateStatusFile(BaseException.getStringFromThrowable(dre));
											throw dre;
										}
									} catch (Throwable e) {
										throw e;
									}
								} catch (IOException ioe) {
									DataResourceException dre = new DataResourceException(ioe.getMessage(), ioe);
									if (outputStatusFile)
										updateStatusFile(BaseException.getStringFromThrowable(dre));
									throw dre;
								}
							}
						} finally {
							// The "after" event reuses the same GUID; if this post throws, that
							// exception is the one that leaves the block.
							names = new String[2];
							names[0] = getHTTPTransactionGUIDParameterName();
							names[1] = getHTTPTransactionEventParameterName();
							values = new String[2];
							values[0] = tran;
							values[1] = "after";
							hde.doPost(names, values);
						}
					}

					prog = pre + " processing...";
					if (outputStatusFile)
						updateStatusFile(prog);
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					try {
						if (sde != null) {
							try {
								// SOAP is the last delivery stage and sends the whole output list
								// in one call.
								prog = pre + " sending " + newFiles.length + " files with SOAP call...";
								if (outputStatusFile)
									updateStatusFile(prog);
								updateSystemTray(trayId, prog);
								updateProgressDialog(prog);

								sde.sendFiles(newFiles);
							} catch (DataResourceException dre2) {
								DataResourceException dre = new DataResourceException("An error occurred while trying to send a SOAP message: " + dre2.getMessage(), dre2);
								if (outputStatusFile)
									updateStatusFile(BaseException.getStringFromThrowable(dre));
								throw dre;
							}
						}
					} catch (Throwable e) {
						throw e;
					}
				} finally {
					//delete if necessary
					prog = pre + " finishing processing...";
					if (outputStatusFile)
						updateStatusFile(prog);
					updateSystemTray(trayId, prog);
					updateProgressDialog(prog);

					// Outputs are deleted at the end when the import engine does not store files
					// locally or is set to move files; with local storage and no move they are
					// kept.
					boolean rem = ide.getStoreFilesLocally();
					if ((!rem) || (ide.getMoveFiles())) {
						removeFilesSafely(newFiles);
					}
				}
			}
			} finally {
                //handles system tray at this point
				removeFromSystemTray(trayId);
				// Runs after the locked block ends, even on error, so the dialog is closed and
				// "output complete." is written for failed runs too.
				closeProgressDialog();
                if (outputStatusFile) updateStatusFile("output complete.");
            }
        } finally {
            // The output list is written last, after "output complete.", and only when a job id
            // was read; a run that produced no outputs writes "0".
            if (outputStatusFile && (jobId != null)) {
                updateStatusFileOutputs(jobId, newFiles);
            }
        }
	}

	/**
	 * Any failure setting the tooltip is ignored, so tray problems never stop a print run; unlike
	 * the three-argument form, this one does not check getShowSystemTrayProgressIcon.
	 */
	public final void updateSystemTray(int trayId,String toolTip) {
		try {
			SystemTrayUtility.setToolTip(trayId,toolTip);
		} catch (Throwable t) {
		}
	}

	/**
	 * Created on the first updateProgressDialog and cleared by closeProgressDialog; both read and
	 * write them only while holding progressDialogLock.
	 */
	JDialog progressDialog=null;
	BaseLabel progressDialogLabel=null;
	private final Object progressDialogLock=new Object();
	/**
	 * Bumped by each closeProgressDialog; an update captured under an older generation is dropped.
	 * Example: an update captures 0, a close makes it 1, and the update's worker then sees 1 and
	 * returns without creating a dialog.
	 */
	private volatile int progressDialogGeneration=0;

	public final void updateProgressDialog(final String value) {
		try {
			if ((!GUIUtility.isHeadless()) && (getShowProgressDialog())) {
				// The generation is captured at call time, not when the worker runs, so a close
				// issued in between cancels this update.
				final int generation=progressDialogGeneration;
				SwingWorker sw = new SwingWorker() {
					public Object construct() {
						synchronized (progressDialogLock) {
						if (generation!=progressDialogGeneration) return null;
						try {
							// The dialog is built once and reused; later updates only change the
							// label text.
							if (progressDialog==null) {
								progressDialog=new JDialog();
								progressDialogLabel=new BaseLabel();
								Font font=new Font("MacRoman",Font.BOLD,16);
								progressDialogLabel.setFont(font);
								progressDialogLabel.setHorizontalTextPosition(SwingConstants.CENTER);
								progressDialogLabel.setVerticalTextPosition(SwingConstants.CENTER);
								progressDialogLabel.setPreferredSize(new Dimension(500,100));
								progressDialogLabel.setAutoscrolls(true);
								progressDialogLabel.setSize(500,100);
								progressDialog.getContentPane().setLayout(new BorderLayout());
								progressDialog.getContentPane().add(progressDialogLabel,BorderLayout.CENTER);
								progressDialog.pack();
								// Kept on top and centred so the progress stays visible.
								GUIUtility.setAlwaysOnTop(progressDialog,true);
								GUIUtility.center(progressDialog);
								progressDialog.setVisible(true);
							}
							progressDialogLabel.setText(value);
						} catch (Throwable t) {
							// Display errors are logged as warnings rather than thrown.
							PrinterDriverEngine.this.log(t,"warning");
						}
						}
						return null;
					}
				};
				sw.start();
			}
		} catch (Throwable t) {
		}
	}

	public final void closeProgressDialog() {
		try {
			// The generation is bumped before the close worker starts, so updates queued earlier
			// are discarded even if they run after the close.
			synchronized (progressDialogLock) {progressDialogGeneration++;}
			if (!GUIUtility.isHeadless()) {
				SwingWorker sw = new SwingWorker() {
					public Object construct() {
						synchronized (progressDialogLock) {
						if (progressDialog!=null) {
							try {
								progressDialog.dispose();
								progressDialogLabel=null;
								progressDialog=null;
							} catch (Throwable t) {
							}
						}
						}
						return null;
					}
				};
				sw.start();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Fallback prefix when no friendly name is set, also used in the tooltip when the tray icon is
	 * first added.
	 */
	private static final String getNamePrefix() {return "ES Printer Driver Engine";}

	/**
	 * Shows a tray message only when the tray icon setting is on; any error is ignored.
	 */
	public final void updateSystemTray(int trayId,String caption,String text) {
		try {
			if (getShowSystemTrayProgressIcon()) {
				SystemTrayUtility.setMessage(trayId,caption,text,1);
			}
		} catch (Throwable t) {}
	}

	/**
	 * Returns -1 when the tray is not supported, the classpath image /images/printer.png cannot be
	 * read, or anything throws; otherwise the id from SystemTrayUtility. The icon has no popup
	 * menu.
	 */
	private static final int addToSystemTrayStatic() {
		try {
			if (!SystemTrayUtility.isSupported()) return -1;
			Image img=null;
			PopupMenu pm=null;
			ResourceReader rr=new ResourceReader("/images/printer.png");
			byte[] bs=rr.getBytes();
			if (bs==null) return -1;
			img=JAIDecoderUtility.decodeAsBuffered(bs);
			int trayId=SystemTrayUtility.addToSystemTray(img,getNamePrefix()+" processing...",pm);
			return trayId;
		} catch (Throwable t) {}
		return -1;
	}

	public final int addToSystemTray()
	{
		if (getShowSystemTrayProgressIcon()) {
			return addToSystemTrayStatic();
		} else return -1;
	}

	/**
	 * Skips the tray entirely when the tray icon setting is off.
	 */
	public final void removeFromSystemTray(int trayId) {if (getShowSystemTrayProgressIcon()) removeFromSystemTrayStatic(trayId);}

	private static final void removeFromSystemTrayStatic(int trayId)
	{
		try {
			// Negative ids, which mean no icon was added, are skipped.
			if (trayId>=0) SystemTrayUtility.removeFromSystemTray(trayId);
		} catch (Throwable t) {}
	}

	/**
	 * Deletes each existing non-null file, logging and skipping any failure so one file that
	 * cannot be deleted does not keep the rest; a null array is ignored.
	 */
	private void removeFilesSafely(String[] fileNames) {
		if (fileNames!=null)
			for (int i=0;i<fileNames.length;i++)
				if ((fileNames[i]!=null) && (FileUtility.exists(fileNames[i])))
					try {
						FileUtility.delete(fileNames[i]);
					} catch (Throwable t) {
						log(t);
					}
	}

	/**
	 * Returns the initializer parameters.
	 */
	public static String getStaticInitializerString() {
		// Builds a throwaway engine only to get its default initializer and encode it as XML;
		// returns null on any BaseException.
		try {
			EngineInitializer ei=null;
			ei=(EngineInitializer)(new PrinterDriverEngine()).getDefaultEngineInitializer();
			return XMLUtility.encode(ei);
		} catch (BaseException ie) {return null;}
	}

	/**
	 * Returns the stored list as it is when it is non-empty, and null when pi is null. Otherwise
	 * it adds, for each sub-engine whose name is set, the initializer stored under that name, or
	 * an empty one of the right type with a warning when the stored one has another type, then
	 * always a selection entry with the six Use flags, and stores the list. With all names null
	 * the list holds only the selection entry.
	 */
	private EngineInitializer[] readInnerProperties(PrinterDriverEngineInitializer pi) throws DataResourceException {
		EngineInitializer[] es=null;

		if (pi!=null) {
			es=pi.getEngineInitializers();
			if ((es==null) || (es.length<=0)) {
				es=new EngineInitializer[0];
				//read the image directory import settings if present
				String in = getImageDirectoryImportEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					// instanceof is false for null as well, so a null result from the XML lookup
					// also gets an empty initializer.
					if (!(newEs instanceof ImageDirectoryImportEngineInitializer)) {
						newEs = new ImageDirectoryImportEngineInitializer();
						log("Settings for '" + in + "' is not an Image Directory Import Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//read the email settings if present
				in = getEmailEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					if (!(newEs instanceof EmailEngineInitializer)) {
						newEs = new EmailEngineInitializer();
						log("Settings for '" + in + "' is not an Email Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//read the FTP settings if present
				in = getFTPEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					if (!(newEs instanceof FileTransferProtocolEngineInitializer)) {
						newEs = new FileTransferProtocolEngineInitializer();
						log("Settings for '" + in + "' is not a FTP Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//read the HTTP settings if present
				in = getHTTPEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					if (!(newEs instanceof HyperTextTransferProtocolEngineInitializer)) {
						newEs = new HyperTextTransferProtocolEngineInitializer();
						log("Settings for '" + in + "' is not an HTTP Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//read the database import settings if present
				in = getDatabaseImportEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					if (!(newEs instanceof DatabaseImportEngineInitializer)) {
						newEs = new DatabaseImportEngineInitializer();
						log("Settings for '" + in + "' is not a Database Import Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//read the SOAP settings if present
				in = getSOAPEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					if (!(newEs instanceof SOAPEngineInitializer)) {
						newEs = new SOAPEngineInitializer();
						log("Settings for '" + in + "' is not a SOAP Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//read the remote storage settings if present
				in = getRemoteStorageEngineName();
				if (in != null) {
					EngineInitializer newEs = null;
					//read and add to es
					newEs = XMLEngine.getEngineInitializerFromXML(in);
					if (!(newEs instanceof RemoteStorageEngineInitializer)) {
						newEs = new RemoteStorageEngineInitializer();
						log("Settings for '" + in + "' is not a Remote Storage Engine Initializer.  Creating empty initializer.", "warning");
					}
					es = (EngineInitializer[])
							ArrayUtility.incrementArraySize(es);
					es[es.length - 1] = newEs;
				}
				//add selection settings
				SelectionEngineInitializer newEs = new SelectionEngineInitializer();
				// These six names must match the strings saveInnerProperties compares against,
				// ignoring case; an entry with another name would no longer set its Use flag.
				BooleanValue[] bs = new BooleanValue[6];
				bs[0] = new BooleanValue("Email Engine",
										 getUseEmailEngine());
				bs[1] = new BooleanValue("FTP Engine",
										 getUseFTPEngine());
				bs[2] = new BooleanValue("HTTP Engine",
										 getUseHTTPEngine());
				bs[3] = new BooleanValue("Database Import Engine",
										 getUseDatabaseImportEngine());
				bs[4] = new BooleanValue("SOAP Engine",
										 getUseSOAPEngine());
				bs[5] = new BooleanValue("Remote Storage Engine",
										 getUseRemoteStorageEngine());
				newEs.setEngines(bs);
				es = (EngineInitializer[])
						ArrayUtility.incrementArraySize(es);
				es[es.length - 1] = newEs;

				// Stored as the engine's sub-engine list, so later calls take the stored-list
				// path.
				if (es.length > 0) ((PrinterDriverEngineInitializer)getProperties()).setProtectedEngineInitializers(es);
			}

		}
		return es;
	}

	/**
	 * The copy leaves out the sub-engines' settings (transient): the screen before a print gets
	 * them as showPropertiesDialog hands them.
	 */
	protected EngineInitializer copyPropertiesForGUI() throws IOException {
		PrinterDriverEngineInitializer pi = (PrinterDriverEngineInitializer) super.copyPropertiesForGUI();
		pi.setProtectedEngineInitializers(((PrinterDriverEngineInitializer) getProperties()).getEngineInitializers());
		return pi;
	}

	/**
	 * Loads the sub-engine list as printFiles does and shows PrinterDriverPanel with the current
	 * properties. When the panel returns an initializer it is adopted and saved, and then the
	 * sub-engine list is written back and its selections applied; a veto from the panel discards
	 * the changes.
	 */
	public void showPropertiesDialog() throws DataResourceException {
		//grab our subengine settings
		EngineInitializer[] es=null;
		es=readInnerProperties((PrinterDriverEngineInitializer)getProperties());
		// This branch runs only when readInnerProperties gives null or an empty list; unlike that
		// method it adds each stored initializer whatever its type.
		if ((es==null) || (es.length<=0)) {
			es= new EngineInitializer[0];
			//read the image directory import settings if present
			String in = getImageDirectoryImportEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//read the email settings if present
			in = getEmailEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//read the FTP settings if present
			in = getFTPEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//read the HTTP settings if present
			in = getHTTPEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//read the database import settings if present
			in = getDatabaseImportEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//read the SOAP settings if present
			in = getSOAPEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//read the remote storage settings if present
			in = getRemoteStorageEngineName();
			if (in != null) {
				EngineInitializer newEs = null;
				//read and add to es
				newEs = XMLEngine.getEngineInitializerFromXML(in);
				es = (EngineInitializer[])
					ArrayUtility.incrementArraySize(es);
				es[es.length-1]=newEs;
			}
			//add selection settings
			SelectionEngineInitializer newEs=new SelectionEngineInitializer();
			BooleanValue[] bs = new BooleanValue[6];
			bs[0]=new BooleanValue("Email Engine",
								   getUseEmailEngine());
			bs[1]=new BooleanValue("FTP Engine",
								   getUseFTPEngine());
			bs[2]=new BooleanValue("HTTP Engine",
								   getUseHTTPEngine());
			bs[3]=new BooleanValue("Database Import Engine",
								   getUseDatabaseImportEngine());
			bs[4]=new BooleanValue("SOAP Engine",
								   getUseSOAPEngine());
			bs[5]=new BooleanValue("Remote Storage Engine",
								   getUseRemoteStorageEngine());
			newEs.setEngines(bs);
			es = (EngineInitializer[])
				ArrayUtility.incrementArraySize(es);
			es[es.length-1]=newEs;

			if (es.length>0) ((PrinterDriverEngineInitializer)getProperties()).setProtectedEngineInitializers(es);
		}

		PrinterDriverPanel ip=new PrinterDriverPanel();
		ip.setInitializer(getProperties());
		try {
			ip.showGUI(null,true);
			EngineInitializer ie=ip.getInitializer();
			if (ie!=null) {
				setProperties(ie);
				saveProperties();
				// saveInnerProperties looks up each sub-engine name from the properties just
				// adopted, so the settings are written under the names now in effect.
				saveInnerProperties(es);
			}
		} catch (VetoException ve) {}
	}

	/**
	 * Writes each sub-engine initializer to XML under the name currently set for its type, and
	 * turns the selection entry back into the Use flags and saves the engine properties. Entries
	 * of other types are ignored; a null list does nothing.
	 */
	private void saveInnerProperties(EngineInitializer[] es) throws DataResourceException {
		if (es!=null)
			for (int i=0;i<es.length;i++) {
				if (es[i] instanceof ImageDirectoryImportEngineInitializer) {
					//write the image directory engine settings
					String in = getImageDirectoryImportEngineName();
					ImageDirectoryImportEngineInitializer idi = (ImageDirectoryImportEngineInitializer) es[i];
					XMLEngine.writeEngineInitializer(in, idi);
				} else if (es[i] instanceof DatabaseImportEngineInitializer) {
					//write the database import engine settings
					String in = getDatabaseImportEngineName();
					DatabaseImportEngineInitializer idi = (DatabaseImportEngineInitializer) es[i];
					XMLEngine.writeEngineInitializer(in, idi);
				} else if (es[i] instanceof EmailEngineInitializer) {
					//write the email engine settings
					String in = getEmailEngineName();
					EmailEngineInitializer eei = (EmailEngineInitializer) es[i];
					XMLEngine.writeEngineInitializer(in, eei);
				} else if (es[i] instanceof FileTransferProtocolEngineInitializer) {
					//write the FTP engine settings
					String in = getFTPEngineName();
					FileTransferProtocolEngineInitializer fei = (FileTransferProtocolEngineInitializer) es[i];
					XMLEngine.writeEngineInitializer(in, fei);
				} else if (es[i] instanceof HyperTextTransferProtocolEngineInitializer) {
					//write the HTTP engine settings
					String in = getHTTPEngineName();
					HyperTextTransferProtocolEngineInitializer hei = (HyperTextTransferProtocolEngineInitializer) es[i];
					XMLEngine.writeEngineInitializer(in, hei);
				} else if (es[i] instanceof SOAPEngineInitializer) {
					//write the SOAP engine settings
					String in = getSOAPEngineName();
					SOAPEngineInitializer hei = (SOAPEngineInitializer) es[i];
					XMLEngine.writeEngineInitializer(in, hei);
				} else if (es[i] instanceof RemoteStorageEngineInitializer) {
					//write the remote storage engine settings
					String in = getRemoteStorageEngineName();
					RemoteStorageEngineInitializer hei = (RemoteStorageEngineInitializer) es[i];
					// The remote storage password is encrypted on the initializer object before it
					// is written.
					hei.encryptPassword();
					XMLEngine.writeEngineInitializer(in, hei);
				} else if (es[i] instanceof SelectionEngineInitializer) {
					//apply the engine selection settings
					SelectionEngineInitializer se = (SelectionEngineInitializer) es[i];
					BooleanValue[] bs = se.getEngines();
					if (bs != null)
						for (int j = 0; j < bs.length; j++)
							if (bs[j] != null) {
								String n = bs[j].getName();
								boolean val = bs[j].getValue();
								if (n != null) {
									// Names are matched ignoring case; an unknown name or a null
									// entry is skipped.
									if (n.equalsIgnoreCase("Email Engine")) {
										setUseEmailEngine(val);
									} else if (n.equalsIgnoreCase("FTP Engine")) {
										setUseFTPEngine(val);
									} else if (n.equalsIgnoreCase("HTTP Engine")) {
										setUseHTTPEngine(val);
									} else if (n.equalsIgnoreCase("Database Import Engine")) {
										setUseDatabaseImportEngine(val);
									} else if (n.equalsIgnoreCase("SOAP Engine")) {
										setUseSOAPEngine(val);
									} else if (n.equalsIgnoreCase("Remote Storage Engine")) {
										setUseRemoteStorageEngine(val);
									}
								}
							}
					// The properties are saved once per selection entry, after all its flags are
					// applied.
					saveProperties();
				}
			}
	}

	public static EngineInitializer getStaticInitializer() {
		try {
			EngineInitializer ei=null;
			// Builds a throwaway engine only to return its default initializer; null on any
			// BaseException.
			ei=(EngineInitializer)(new PrinterDriverEngine()).getDefaultEngineInitializer();
			return ei;
		} catch (BaseException ie) {return null;}
	}

	public static String getVersion() {
		return "1.6.9";
	}

	public String getLicenseName() {
		return "Printer Driver Engine";
	}

	/**
	 * Command-line entry point; without file arguments the settings dialog is shown.
	 */
	public static void main(String[] args) {
		// With no arguments, main calls itself with the engine name "Printer Driver Engine" and
		// -settings, then exits. Otherwise args[0] is the engine name, an optional -settings flag
		// may follow anywhere, and the remaining arguments that name existing non-directory files
		// are printed; if no arguments remain, the settings dialog is shown. Any error is logged
		// and shown to the user.
		try {
			// XML settings are first read from the working directory; the engine name may move
			// them below.
			XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
			SkinLookAndFeelObject.init();

			if ((args==null) || (args.length<1)) {
				String[] defaultName = new String[2];
				defaultName[0] = "Printer Driver Engine";
				defaultName[1] = "-settings";
				main(defaultName);
				System.exit(0);
			}

			LicenseEngine.mp="pde";
			LicenseEngine.productVersion=PrinterDriverEngine.getVersion();

			//grab override settings if sent
			String np = XMLEngine.getEngineXMLFullPathName(args[0]);
			if (np != null)
				XMLEngine.setXMLDirectory(np);
			// Logging starts in logs/main.log under the XML directory and switches to a log named
			// after the engine once the engine is built.
			String lftmp=XMLEngine.getXMLDirectory()+File.separator+"logs"+File.separator+"main"+".log";
			Log.initialize(lftmp);

			SkinLookAndFeelObject.init();
			try {Splash.hide();} catch (Throwable t) {}
			PrinterDriverEngine ie=new PrinterDriverEngine(args[0]);
			String lf=XMLEngine.getXMLDirectory()+File.separator+"logs"+File.separator+ie.getName()+".log";
			Log.initialize(lf);
			// The engine name is removed so only flags and file names remain.
			args = (String[])ArrayUtility.removeFromArray(args, 0);

			boolean showSettings = false;
			for (int i = 0; i < args.length; i++) {
				String v = args[i];
				if ((v != null) && (v.equalsIgnoreCase("-settings"))) {
					showSettings = true;
					// Only the first -settings is removed; any later one would be treated as a
					// file name and dropped below.
					args = (String[])ArrayUtility.removeFromArray(args, i);
					break;
				}
			}

			//if still there is more args then the user most likely sent in filenames to process.  Process them if so.
			if (args.length>0) {
				String[] files=new String[args.length];
				for (int i=0;i<files.length;i++) {
					File f=new File(args[i]);
					// Missing files and directories become null and are then dropped in order;
					// e.g. {"a.ps", "missing", "b.ps"} becomes {"a.ps", "b.ps"}.
					if (f.exists() && (!f.isDirectory())) files[i]=args[i];
					else files[i]=null;
				}
				String[] newArray=new String[0];
				for (int i=0;i<files.length;i++)
					if (files[i]!=null) {
						newArray=(String[])
								ArrayUtility.incrementArraySize(newArray);
						newArray[newArray.length-1]=files[i];
					}
				files=newArray;
				// -settings together with files turns the engine's ShowGUI on before printing.
				if (showSettings) ie.setShowGUI(true);
				ie.printFiles(files);
			} else {
				ie.showPropertiesDialog();
			}
		} catch (Throwable t) {
			// Every failure ends here: it is logged and shown in a friendly error dialog.
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t,"the ES Printer Driver Engine");
		}
	}
}
