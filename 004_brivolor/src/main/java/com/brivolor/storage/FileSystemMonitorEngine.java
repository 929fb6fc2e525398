/*
 * Watches a document index directory for folders that are marked ready. It collects the image
 * files in those folders and hands them to a printer driver engine or a launcher engine looked up
 * by name, then optionally deletes them. Settings live in a FileSystemMonitorEngineInitializer
 * reached through getProperties, and every accessor here casts to that type.
 * startFileSystemMonitor creates a FileSystemMonitorThread, and checkFileSystem does one full
 * scan-and-dispatch pass while holding the engine's lock. A tray icon is added during
 * initialization and cleared on shutdown; its menu commands reach actionPerformed, and
 * mousePressed opens the driver's settings on a left click. main parses flags, can convert a spool
 * file first, configures a one-shot or continuous run, and then halts the JVM.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.nativeos.windows.WindowsUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.Component;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Implements ActionListener and MouseListener itself, so the tray menu items built in
 * addToSystemTrayStatic can be wired straight back to this engine instance.
 */
public class FileSystemMonitorEngine extends DistributedEngine implements ActionListener, MouseListener {
	
	boolean owner = false;
	/**
	 * Holds the monitor thread made by the latest startFileSystemMonitor call; each call replaces
	 * it with a new thread.
	 */
	FileSystemMonitorThread cmt = null;
	
	/**
	 * No-argument form used by getStaticInitializer and getStaticInitializerString to build a
	 * throwaway instance just to reach the default initializer.
	 */
	public FileSystemMonitorEngine() {
		super();
	}
	
    /**
     * main builds the engine through this constructor, using the engine name taken from the first
     * remaining command-line argument.
     */
    public FileSystemMonitorEngine(final String name) throws InitializeException {
        super(name);
    }

    public FileSystemMonitorEngine(final String name, final String xmlString) throws InitializeException {
        super(name, xmlString);
    }
    
    public FileSystemMonitorEngine(final String name, final DistributedEngineInitializer dei) throws InitializeException {
        super(name, dei);
    }
    
    /**
     * Default settings: no GUI class is set, and subdirectory scanning is on, so each child folder
     * of the index directory is treated as a separate batch.
     */
    @Override
    protected EngineInitializer getDefaultEngineInitializer(final String name) throws InitializeException {
        final FileSystemMonitorEngineInitializer nei = new FileSystemMonitorEngineInitializer(name);
        nei.setGUIClassName(null);
        nei.setUseSubDirectories(true);
        return nei;
    }

	@Override
	public void mouseReleased(final MouseEvent e) {
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	/**
	 * Only the primary button opens the settings dialog. Any Throwable is logged here rather than
	 * propagating out of the AWT event dispatch.
	 */
	@Override
	public void mousePressed(final MouseEvent e) {
	    if (e.getButton()==MouseEvent.BUTTON1) {
	        try {
        	    showPropertiesDialog();
	        } catch (final Throwable t) {
	            log(t, "error");
	        }
	    }		
	}

   @Override
    public void actionPerformed(final ActionEvent e) {
        // Commands come from the two tray menu items and are matched ignoring case. A null command
        // or any other text does nothing.
        final String command = e.getActionCommand();
        if (command != null) {
            if (command.equalsIgnoreCase("settings")) {
                try {
                    showPropertiesDialog();
                } catch (final Throwable t) {
                    log(t, "error");
                }
            } else if (command.equalsIgnoreCase("shutdown")) {
                try {
                    shutDown();
                } catch (DataResourceException des) {
                    log(des, "error");
                } finally {
                    // Runs in finally, so the process exits with status 1 whether shutDown
                    // succeeds, fails with a logged DataResourceException, or throws anything
                    // else.
                    System.exit(1);
                }
            }
        }
    }
   
   	/**
   	 * The tray icon is added during engine initialization. addToSystemTray reports problems as -1
   	 * instead of throwing, so a missing tray never fails initialization.
   	 */
   	@Override
	protected void initializeCallback() throws InitializeException {
		addToSystemTray();
	}
   
   	@Override
	protected void shutDownCallback() throws DataResourceException {
		// Any error from clearing the tray is swallowed, so super.shutDownCallback always runs.
		try {
			clearSystemTray();
		} catch (Throwable t) {
			
		}
		super.shutDownCallback();
	}
   
    /**
     * Puts a message on the tray icon identified by trayId, but only when the tray option is on.
     * Any Throwable from the tray utility is swallowed.
     */
    public final void updateSystemTray(final int trayId, final String caption, final String text) {
        try {
            if (getShowSystemTrayIcon()) {
                SystemTrayUtility.setMessage(trayId, caption, text, 1);
            }
        } catch (final Throwable t) {
            
        }
    }

    /**
     * Builds a popup menu with a settings item and a shutdown item, loads the icon and registers
     * it with SystemTrayUtility. Returns the tray id on success. Returns -1 when AWT reports no
     * tray support, when the icon bytes are null, or when anything throws.
     */
    private static final int addToSystemTrayStatic(final FileSystemMonitorEngine engine) {
        try {
            if (!SystemTray.isSupported()) {
                return -1;
            }
            Image img = null;
            final PopupMenu pm = new PopupMenu();
            final MenuItem settings = new MenuItem();
            // The action command strings must match the ones actionPerformed tests for; otherwise
            // clicking the menu item has no effect.
            settings.setActionCommand("settings");
            settings.addActionListener(engine);
            settings.setLabel("Settings");
            pm.add(settings);
            final MenuItem stop = new MenuItem();
            stop.setActionCommand("shutdown");
            stop.addActionListener(engine);
            stop.setLabel("Shutdown");
            pm.add(stop);
            // The icon comes from a classpath resource. If getBytes yields null, the method
            // returns -1 and no icon is added.
            final ResourceReader rr = new ResourceReader("/images/filesystemmonitor.png");
            final byte[] bs = rr.getBytes();
            if (bs == null) {
                return -1;
            }
            img = decodeAsBuffered(bs);
            // The engine is passed along with the image and menu, and the returned id is used
            // right away to set the tooltip.
            final int trayId = SystemTrayUtility.addToSystemTray(img, "ES Image Printer Driver", pm, engine);
            SystemTrayUtility.setToolTip(trayId, "ES Image Printer Driver");
            return trayId;
        } catch (Throwable t) {
            // We should never get here, but if we do, just ignore it...
            return -1;
        }
    }
    
    /**
     * Wraps the bytes in a stream and decodes them with ImageIO. ImageIO.read returns null when no
     * installed reader recognizes the data, so callers can receive null. IOException is rewrapped
     * as ImageException.
     */
    private static final BufferedImage decodeAsBuffered(final byte[] bs) throws ImageException {
        try {
            final InputStream is = ArrayUtility.byteArrayToInputStream(bs);
            return ImageIO.read(is);
        } catch (IOException e) {
            throw new ImageException(e.getMessage(), e);
        }
    }
    
    /**
     * Returns the tray id, or -1 when the tray option is off, in which case nothing is created.
     */
    public final int addToSystemTray() {
        if (getShowSystemTrayIcon()) {
            return addToSystemTrayStatic(this);
        } else {
            return -1;
        }
    }
    
    /**
     * Clears only when the tray option is on. SystemTrayUtility.clear takes no id, and any failure
     * from it is swallowed.
     */
    public final void clearSystemTray() {
        if (getShowSystemTrayIcon()) {
            clearSystemTrayStatic();
        }
    }
    
    private static final void clearSystemTrayStatic() {
        try {
            SystemTrayUtility.clear();
        } catch (final Throwable t) {
            
        }
    }
    
    /**
     * Opens the settings of the configured driver engine. If the engine is not registered, it is
     * built from its XML configuration just for this call, and an auto-license for the name covers
     * construction and the dialog. Registered engines are dispatched by type; engines of any other
     * type get no dialog.
     */
    public void showPropertiesDialog() throws DataResourceException {
        final FileSystemMonitorEngineInitializer ii = (FileSystemMonitorEngineInitializer) getProperties();
        final String pe = ii.getPrinterDriverEngineName();
        // No driver engine name configured means there is nothing to show, so the method returns
        // quietly.
        if (pe == null) {
            return;
        }
        // A null registry result means the engine must be constructed here from its stored
        // configuration.
        Engine en = EngineRegistry.getEngine(pe);
        if (en == null) {
            try {
                // The auto-license is added before construction and removed in each branch's
                // finally, so it is in force only while the engine is built and its dialog is
                // shown.
                LicenseEngine.addAutoLicense(pe);
                String ec = null;
                try {
                    // Any failure reading the class name leaves ec null, which sends control to
                    // the PrinterDriverEngine branch.
                    ec = XMLEngine.getEngineClassFromXML(pe);
                } catch (Throwable t) {
                
                }
                final String pc = PrinterDriverLauncherEngine.class.getName();
                boolean printerDriver = true;
                // A case-insensitive match against the launcher class's fully qualified name
                // selects the launcher. Any other name, or a missing one, is treated as a plain
                // printer driver.
                if ((ec != null) && (ec.equalsIgnoreCase(pc))) {
                    try {
                        en = new PrinterDriverLauncherEngine(pe);
                        final PrinterDriverLauncherEngine pee = (PrinterDriverLauncherEngine) en;
                        try {
                        	// A veto raised from the settings dialog is ignored, and the method
                        	// still returns normally.
                        	pee.showSettings();
                        } catch (final VetoException ve) {
                            // Ignore
                        }
                        return;
                    } finally {
                        LicenseEngine.removeAutoLicense(pe);
                    }
                } else {
                    try {
                        en = new PrinterDriverEngine(pe);
                        final PrinterDriverEngine pee = (PrinterDriverEngine) en;
                        pee.showPropertiesDialog();
                    } finally {
                        LicenseEngine.removeAutoLicense(pe);
                    }
                    return;
                }
            } catch (final InitializeException ie) {
                // Construction failures surface as DataResourceException, the only checked type
                // this method declares.
                throw new DataResourceException(ie.getMessage(), ie);
            }
        }
        // Check if this is a PrinterDriver
        if (en instanceof PrinterDriverEngine) {
            // For a registered engine, the auto-license is added under the engine's own name
            // before its dialog opens.
            LicenseEngine.addAutoLicense(en.getName());
            try {
                final PrinterDriverEngine pee = (PrinterDriverEngine) en;
                pee.showPropertiesDialog();
            } finally {
                LicenseEngine.removeAutoLicense(pe);
            }
        } else if (en instanceof PrinterDriverLauncherEngine) {
            LicenseEngine.addAutoLicense(en.getName());
            try {
                final PrinterDriverLauncherEngine pee = (PrinterDriverLauncherEngine) en;
                try {
                	pee.showSettings();
                } catch (final VetoException ve) {
                    // Ignore
                }
            } finally {
                LicenseEngine.removeAutoLicense(pe);
            }
        }

    }
    
    /**
     * Resolves the directory that checkFileSystem scans. A non-empty configured path other than
     * the literal %temp% (in any case) is returned unchanged. Otherwise the result is the temp
     * directory, a separator and the configured subdirectory, or a fixed default name when none is
     * set. Example: with path "%TEMP%" and subdir "batch", the result is the temp directory
     * followed by a separator and batch.
     */
    public String getDocumentIndexDirectory() {
        final String ifp = getDocumentIndexFilePath();
        if ((ifp != null) && (ifp.length() > 0) && (!ifp.equalsIgnoreCase("%temp%"))) {
            final String s = ifp;
            return s;
        }
        String subDir = getDocumentIndexSubDir();
        if (subDir == null) {
            subDir = "es_image_printer_driver";
        }
        final String s = WindowsUtility.getTempDirectory() + File.separator + subDir;
        return s;
    }
    
    /**
     * This accessor and those below read and write fields of the
     * FileSystemMonitorEngineInitializer returned by getProperties. Each one throws
     * ClassCastException if the properties are of another type.
     */
    public void setDocumentIndexSubDir(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setDocumentIndexSubDir(value);
    }

    public String getDocumentIndexSubDir() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getDocumentIndexSubDir();
    }
    
    public void setProcessString(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setProcessString(value);
    }

    /**
     * Text that an index file must contain for its directory to be processed. It is compared with
     * the whole file content, ignoring case.
     */
    public String getProcessString() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getProcessString();
    }

    public void setDocumentIndexFileName(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setDocumentIndexFileName(value);
    }

    /**
     * Name of the marker file looked for in each candidate directory. It is matched ignoring case
     * and is never added to the image list.
     */
    public String getDocumentIndexFileName() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getDocumentIndexFileName();
    }
    
    /**
     * When true, checkFileSystem keeps any candidate directory that has at least one entry, and it
     * neither reads nor writes an index file.
     */
    public boolean getIgnoreDocumentIndexFile() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getIgnoreDocumentIndexFile();
    }
    
    public void setDocumentIndexFilePath(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setDocumentIndexFilePath(value);
    }

    public String getDocumentIndexFilePath() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getDocumentIndexFilePath();
    }

    public void setSpoolFilePath(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setSpoolFilePath(value);
    }

    /**
     * Directory that main scans for spool files in spool mode. main fills in a default when this
     * is empty.
     */
    public String getSpoolFilePath() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getSpoolFilePath();
    }

    public void setOpenFileCopyAppPath(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setOpenFileCopyAppPath(value);
    }

    /**
     * Passed to FileUtility.setOpenFileCopyAppPath at the start of every checkFileSystem pass.
     */
    public String getOpenFileCopyAppPath() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getOpenFileCopyAppPath();
    }

    public void setSpoolProcessor(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setSpoolProcessor(value);
    }

    /**
     * Program that main runs to convert a found spool file. main fills in a default when this is
     * empty.
     */
    public String getSpoolProcessor() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getSpoolProcessor();
    }

    public void setPrinterDriverEngineName(final String value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setPrinterDriverEngineName(value);
    }

    /**
     * Registry name of the engine that receives the image files. When it is null, both
     * showPropertiesDialog and the dispatch step in checkFileSystem stop early.
     */
    public String getPrinterDriverEngineName() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getPrinterDriverEngineName();
    }

    public void setConfirmFileSystemCapture(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setConfirmFileSystemCapture(value);
    }

    /**
     * When true, checkFileSystem asks for OK before handing each directory that holds images to
     * the driver.
     */
    public boolean getConfirmFileSystemCapture() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getConfirmFileSystemCapture();
    }

    public void setSleepTime(final long value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setSleepTime(value);
    }

    /**
     * Read each time startFileSystemMonitor runs and passed to the new FileSystemMonitorThread.
     */
    public long getSleepTime() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getSleepTime();
    }

    public void setDeleteParentDirectory(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setDeleteParentDirectory(value);
    }
    
    /**
     * Writes the same property that getDeleteDocumentIndexSubDir reads, despite the shorter method
     * name.
     */
    public void setDeleteDocumentIndexDir(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setDeleteDocumentIndexSubDir(value);
    }
    
    /**
     * Used only when deleteDocumentIndexSubDir is off. In that case the processed image files are
     * deleted one by one, and after a complete pass the parent directory is also removed.
     */
    public boolean getDeleteParentDirectory() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getDeleteParentDirectory();
    }

    public void setUseSubDirectories(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setUseSubDirectories(value);
    }

    /**
     * When false, the index directory itself is the only candidate directory, instead of each of
     * its children.
     */
    public boolean getUseSubDirectories() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getUseSubDirectories();
    }

    public void setIgnoreDocumentIndexFile(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setIgnoreDocumentIndexFile(value);
    }
    
    public void setQuitAfterProcess(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setQuitAfterProcess(value);
    }

    public boolean getQuitAfterProcess() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getQuitAfterProcess();
    }

    public boolean getDeleteDocumentIndexSubDir() {
        // When true, each directory is deleted recursively after its files are handed over,
        // whether the handover succeeded, was vetoed or threw.
        return ((FileSystemMonitorEngineInitializer) getProperties()).getDeleteDocumentIndexSubDir();
    }

    public void setShowSystemTrayIcon(final boolean value) {
        ((FileSystemMonitorEngineInitializer) getProperties()).setShowSystemTrayIcon(value);
    }

    /**
     * This flag gates adding, updating and clearing the tray icon.
     */
    public boolean getShowSystemTrayIcon() {
        return ((FileSystemMonitorEngineInitializer) getProperties()).getShowSystemTrayIcon();
    }
   
    /**
     * Shorthand that always asks the monitor thread to loop.
     */
    public void startFileSystemMonitor(final boolean synchronous) throws DataResourceException {
        startFileSystemMonitor(synchronous, true);
    }
    
    /**
     * Each call creates a new thread with the current sleep time and stores it in cmt. A
     * synchronous run calls run(loop) on the caller's thread and blocks until it returns. An
     * asynchronous run calls start(), and the loop flag is not passed on.
     */
    public void startFileSystemMonitor(final boolean synchronous, final boolean loop) throws DataResourceException {
    	cmt = new FileSystemMonitorThread(this, getSleepTime());
        if (synchronous) {
            cmt.run(loop);
        } else {
            cmt.start();
        }
    }
    
    /**
     * One scan-and-dispatch pass, run in two phases. The first phase collects ready directories
     * and their image files. The second phase confirms each directory, hands its files to the
     * driver engine and cleans up. It returns true once a PrinterDriverEngine has printed at least
     * one directory. With a launcher engine, it returns the launcher's result for the first
     * directory that reaches it and ends the pass there.
     */
    public boolean checkFileSystem() throws DataResourceException {
        // The whole pass holds this engine's monitor. The inner synchronized block re-enters the
        // same lock, so it adds no extra blocking.
        synchronized(this) {
            boolean processed = false;
            final String openPath = getOpenFileCopyAppPath();
            // Pushes the configured path into FileUtility's static setting at the start of each
            // pass.
            FileUtility.setOpenFileCopyAppPath(openPath);
            final String id = getDocumentIndexDirectory();
            final File f = new File(id);
            boolean ok = false;
            if ((f.exists()) && (f.isDirectory())) {
                ok = true;
            }
            
            final boolean ignoreDocumentIndexFile = getIgnoreDocumentIndexFile();
            
            String ifn = null;
            
            // An index file name is required unless the index file is ignored. With no name, the
            // pass returns false before any directory is listed.
            if (!ignoreDocumentIndexFile) {
                ifn = getDocumentIndexFileName();
                if (ifn == null) {
                    return processed;
                }
            }
            if (!ok) {
                return processed;
            }
            final String processString = getProcessString();
            String[] fs = null;
            File[] subs = f.listFiles();
            // With subdirectories off, the index directory itself is the only candidate, so its
            // own index file and images form a single batch.
            if (getUseSubDirectories() == false) {
                subs = new File[1];
                subs[0] = f;
            }
            
            // Maps a kept directory's canonical path to an ArrayList of canonical image paths. A
            // directory with no images gets no entry at all.
            final HashMap filesByDir = new HashMap();
            
            try {
                if ((subs != null) && (subs.length > 0)) {
                    // fs is sized for every candidate and trimmed to the kept count once the loop
                    // ends.
                    fs = new String[subs.length];
                    int fsCount = 0;
                    for (int d=0; d<subs.length; d++) {
                        boolean keep = false;
                        boolean found = false;
                        // Plain files among the candidates, and null entries, are skipped. Only
                        // directories can be kept.
                        if ((subs[d] != null) && (subs[d].isDirectory())) {
                            final File[] ssf = subs[d].listFiles();
                            if (ssf != null) {
                                for (int k=0; k<ssf.length; k++) {
                                    if (ssf[k] != null) {
                                        final String subFileName = ssf[k].getName();
                                        if (subFileName != null) {
                                            // When the index file is ignored, the first entry with
                                            // a name keeps the directory, even if the directory
                                            // holds no images.
                                            if (ignoreDocumentIndexFile) {
                                                // Process every file in the directory...
                                                keep = true;
                                                break;
                                            }
                                            if (ifn.equalsIgnoreCase(subFileName)) {
                                                // Is the index file readable?
                                                if (ssf[k].canRead()) {
                                                    // Yes, check it...
                                                    found = true;
                                                    byte[] fd = null;
                                                    try {
                                                        fd = FileUtility.read(ssf[k]);
                                                        if (fd != null) {
                                                            final String content = new String(fd);
                                                            // The whole content must equal processString,
                                                            // ignoring case. Example: if processString is ready,
                                                            // a file containing ready followed by a newline does
                                                            // not match.
                                                            if (content.equalsIgnoreCase(processString)) {
                                                                keep = true;
                                                            }
                                                        }
                                                        // Scanning stops at the first readable index file,
                                                        // whether or not it matched. An unreadable index
                                                        // file is passed over and the scan continues.
                                                        break;
                                                    } catch (final FileNotFoundException fne) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (keep) {
                            // Kept directories are listed again through FileUtility.getFiles, and
                            // the index file is excluded by name. When ifn is null, no file is
                            // excluded.
                            final File[] ssf = FileUtility.getFiles(subs[d], (byte) 1);
                            if (ssf != null) {
                                for (int k=0; k<ssf.length; k++) {
                                    if (ssf[k] != null) {
                                        final String subFileName = ssf[k].getName();
                                        if ((subFileName != null) && ((ifn == null) || (!ifn.equalsIgnoreCase(subFileName)))) {
                                            // Only the first 15 bytes are read and passed to the
                                            // format check, so files are classified by their
                                            // header bytes, not by their extension.
                                            byte[] buf = new byte[15];
                                            buf = FileUtility.readFillBuffer(ssf[k], buf);
                                            final boolean img = JAIDecoderUtility.isValidImageFormat(buf);
                                            if (img) {
                                                // Entries are keyed by the directory's canonical
                                                // path, the same string stored in fs below, so the
                                                // second phase can find them again.
                                                final Object existing = filesByDir.get(subs[d].getCanonicalPath());
                                                ArrayList names = null;
                                                if (existing instanceof ArrayList) {
                                                    names = (ArrayList) existing;
                                                } else {
                                                    names = new ArrayList();
                                                    filesByDir.put(subs[d].getCanonicalPath(), names);
                                                }
                                                names.add(ssf[k].getCanonicalPath());
                                            }
                                        } 
                                    }
                                }
                            }
                            // The directory is recorded in fs even when it held no images; the
                            // second phase then finds no list for it.
                            fs[fsCount] = subs[d].getCanonicalPath();
                            fsCount++;
                        }
                    }
                    // Trims fs to the kept entries. Example: five candidates with two kept leaves
                    // fs at length 2.
                    if (fsCount < fs.length) {
                        fs = (String[])ArrayUtility.changeArraySizeTo(fs, fsCount);
                    }
                }
            } catch (final IOException ioe) {
                // Canonical-path and listing IOExceptions are rethrown as DataResourceException.
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            if ((fs != null) && (fs.length > 0)) {
                int done = 0;
                for (int d=0; d<fs.length; d++) {
                    String capDir = null;
                    boolean skip = false;
                    // A null list means no images were found. Such a directory is not confirmed,
                    // not dispatched and not counted in done, which also prevents the parent
                    // deletion at the end.
                    final Object existing = filesByDir.get(fs[d]);
                    ArrayList names = null;
                    if (existing instanceof ArrayList) {
                        names = (ArrayList) existing;
                    }
                    if (names != null) {
                        // The dialog is modal and always on top, and the scan waits here for an
                        // answer while still holding the engine lock.
                        if (getConfirmFileSystemCapture()) {
                            final Object[] options = { "OK", "CANCEL" };
                            final Component parent = null;
                            final JLabel panel = new JLabel("Do you want to process the images written to '" + fs[d] + "'?");
                            final JOptionPane jpz = new JOptionPane(panel);
                            jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
                            jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
                            jpz.setOptions(options);
                            jpz.setInitialValue(options[0]);
                            final JDialog jd = jpz.createDialog(null, "ES File System Monitor Engine");
                            GUIUtility.setAlwaysOnTop(jd, true);
                            jd.setVisible(true);
                            // Closing the dialog or choosing CANCEL leaves reply unequal to OK, so
                            // both count as a refusal.
                            final Object reply = jpz.getValue();
                            int result = JOptionPane.NO_OPTION;
                            if (reply != null) {
                                if (reply.equals(options[0])) {
                                    result = JOptionPane.OK_OPTION;
                                }
                            }
                            if (result != JOptionPane.OK_OPTION) {
                                // Write ignore to the file...
                                skip = true;
                                // A refusal overwrites the index file with the text ignore. On
                                // later passes its content then fails the processString match,
                                // unless processString is itself ignore. When the index file is
                                // ignored, ifn is null and nothing is written.
                                final String newF = fs[d] + File.separator + ifn;
                                final String ignoreMarker = "ignore";
                                final byte[] ignoreBytes = ignoreMarker.getBytes();
                                try {
                                    if (ifn != null) {
                                        FileUtility.write(newF, ignoreBytes);
                                    }
                                } catch (final IOException ioe) {
                                    log(ioe, "error");
                                }
                            }
                        }
                        if (!skip) {
                            synchronized(this) {
                                final String pe = getPrinterDriverEngineName();
                                // A missing driver name ends the whole pass and returns whatever
                                // earlier directories achieved.
                                if (pe == null) {
                                    return processed;
                                }
                                Engine en = EngineRegistry.getEngine(pe);
                                if (en == null) {
                                    try {
                                        // As in showPropertiesDialog, an unregistered engine is
                                        // built from its XML configuration while a temporary
                                        // auto-license is in force, and its class name decides
                                        // between the launcher and the plain driver.
                                        LicenseEngine.addAutoLicense(pe);
                                        String ec = null;
                                        try {
                                            ec = XMLEngine.getEngineClassFromXML(pe);
                                        } catch (Throwable t) {
                                        
                                        }
                                        final String pc = PrinterDriverLauncherEngine.class.getName();
                                        boolean printerDriver = true;
                                        if ((ec != null) && (ec.equalsIgnoreCase(pc))) {
                                            try {
                                                // A freshly built launcher handles this directory
                                                // alone. Its sorted image paths are launched,
                                                // cleanup follows the delete flags, and the method
                                                // returns at once, so later directories wait for the
                                                // next pass.
                                                en =  new PrinterDriverLauncherEngine(pe);
                                                Object[] fns = names.toArray();
                                                if ((fns != null) && (fns.length > 0)) {
                                                    // Sorting with ArrayUtility.sortArray fixes the
                                                    // order of the files handed over; the list itself
                                                    // holds paths in listing order.
                                                    fns = ArrayUtility.sortArray(fns);
                                                    final String[] fileNames = new String[fns.length];
                                                    for (int n=0; n<fns.length; n++) {
                                                        fileNames[n] = (String) fns[n];
                                                    }
                                                    final boolean launched;
                                                    try {
                                                        launched = ((PrinterDriverLauncherEngine) en).launch(fileNames);
                                                    } catch (final VetoException ve) {
                                                        // A veto still runs the same cleanup and then
                                                        // reports false to the caller.
                                                        if (getDeleteDocumentIndexSubDir()) {
                                                            try {
                                                                FileUtility.delete(fs[d], true);
                                                            } catch (final Throwable t) {
                                                                log(t);
                                                            }
                                                        } else if (getDeleteParentDirectory()) {
                                                            removeFilesSafely(fileNames);
                                                        }
                                                        return false;
                                                    } catch (final Throwable e) {
                                                        if (getDeleteDocumentIndexSubDir()) {
                                                            try {
                                                                FileUtility.delete(fs[d], true);
                                                            } catch (final Throwable t) {
                                                                log(t);
                                                            }
                                                        } else if (getDeleteParentDirectory()) {
                                                            removeFilesSafely(fileNames);
                                                        }
                                                        // Any other failure runs the same cleanup and then
                                                        // propagates out of the pass.
                                                        throw e;
                                                    }
                                                    // Cleanup rule used throughout: recursive deletion
                                                    // of the whole directory takes precedence.
                                                    // Otherwise, with deleteParentDirectory on, only the
                                                    // listed image files are removed and the index file
                                                    // stays.
                                                    if (getDeleteDocumentIndexSubDir()) {
                                                        try {
                                                            FileUtility.delete(fs[d], true);
                                                        } catch (final Throwable t) {
                                                            log(t);
                                                        }
                                                    } else if (getDeleteParentDirectory()) {
                                                        removeFilesSafely(fileNames);
                                                    }
                                                    return launched;
                                                }
                                            } finally {
                                                LicenseEngine.removeAutoLicense(pe);
                                            }
                                        } else {
                                            try {
                                                // A freshly built PrinterDriverEngine is not used
                                                // here; it goes on to the print step below.
                                                en = new PrinterDriverEngine(pe);
                                            } finally {
                                                LicenseEngine.removeAutoLicense(pe);
                                            }
                                        }
                                    } catch (final InitializeException ie) {
                                        // Construction failures are rethrown as
                                        // DataResourceException, ending the pass.
                                        throw new DataResourceException(ie.getMessage(), ie);
                                    }
                                } else {
                                    // Check if this is a PrinterDriver
                                    if (en instanceof PrinterDriverEngine) {
                                        // A registered driver engine is restarted under a
                                        // temporary license and then used by the print step below.
                                        LicenseEngine.addAutoLicense(en.getName());
                                        try {
                                            final PrinterDriverEngine pee = (PrinterDriverEngine) en;
                                            pee.restart();
                                        } finally {
                                            LicenseEngine.removeAutoLicense(pe);
                                        }
                                    } else if (en instanceof PrinterDriverLauncherEngine) {
                                        LicenseEngine.addAutoLicense(en.getName());
                                        try {
                                            final PrinterDriverLauncherEngine pee = (PrinterDriverLauncherEngine) en;
                                            // The registered launcher follows the same path as a
                                            // new one: restart, launch the sorted files, clean up
                                            // and return.
                                            pee.restart();
                                            Object[] fns = names.toArray();
                                            if ((fns != null) && (fns.length > 0)) {
                                                fns = ArrayUtility.sortArray(fns);
                                                final String[] fileNames = new String[fns.length];
                                                for (int n=0; n<fns.length; n++) {
                                                    fileNames[n] = (String) fns[n];
                                                }
                                                final boolean launched;
                                                try {
                                                    launched = pee.launch(fileNames);
                                                } catch (final VetoException ve) {
                                                    if (getDeleteDocumentIndexSubDir()) {
                                                        try {
                                                            FileUtility.delete(fs[d], true);
                                                        } catch (final Throwable t) {
                                                            log(t);
                                                        }
                                                    } else if (getDeleteParentDirectory()) {
                                                        removeFilesSafely(fileNames);
                                                    }
                                                    return false;
                                                } catch (final Throwable e) {
                                                    if (getDeleteDocumentIndexSubDir()) {
                                                        try {
                                                            FileUtility.delete(fs[d], true);
                                                        } catch (final Throwable t) {
                                                            log(t);
                                                        }
                                                    } else if (getDeleteParentDirectory()) {
                                                        removeFilesSafely(fileNames);
                                                    } 
                                                    throw e;
                                                }
                                                if (getDeleteDocumentIndexSubDir()) {
                                                    try {
                                                        FileUtility.delete(fs[d], true);
                                                    } catch (final Throwable t) {
                                                        log(t);
                                                    }
                                                } else if (getDeleteParentDirectory()) {
                                                    removeFilesSafely(fileNames);
                                                }
                                                return launched;
                                            }
                                        } finally {
                                            LicenseEngine.removeAutoLicense(pe);
                                        }
                                    }
                                }
                                // Reached with PrinterDriverEngine instances, whether new or
                                // registered. The sorted paths are printed in one call, and
                                // cleanup sits in finally so it runs even when printing throws.
                                try {
                                    Object[] fns = names.toArray();
                                    if ((fns != null) && (fns.length > 0)) {
                                        fns = ArrayUtility.sortArray(fns);
                                        final String[] fileNames = new String[fns.length];
                                        for (int n=0; n<fns.length; n++) {
                                            fileNames[n] = (String) fns[n];
                                        }
                                        try {
                                            final PrinterDriverEngine pde = (PrinterDriverEngine) en;
                                            pde.printFiles(fileNames);
                                        } finally {
                                            if (getDeleteDocumentIndexSubDir()) {
                                                try {
                                                    FileUtility.delete(fs[d], true);
                                                } catch (final Throwable t) {
                                                    log(t);
                                                }
                                            } else if (getDeleteParentDirectory()) {
                                                removeFilesSafely(fileNames);
                                            }
                                        }
                                    }
                                } catch (final Throwable e) {
                                    throw e;
                                }
                                // Only a completed print marks the pass as processed. done counts
                                // these directories for the parent deletion check.
                                processed = true;
                                done++;
                            }
                        }
                    }
                }
                // Reached only when no launcher returned early. It deletes the parent of the first
                // kept directory once every kept directory was printed. With subdirectories on,
                // that is the document index directory; with them off, it is the directory above it.
                if (getDeleteParentDirectory() && (done == fs.length)) {
                    // fs[0] is the first kept directory in listing order, so its parent stands in
                    // for all of them.
                    final File firstDir = new File(fs[0]);
                    final File parent = firstDir.getParentFile();
                    if (parent.isDirectory()) {
                        try {
                            FileUtility.delete(parent, true);
                        } catch (IOException ioe) {
                            throw new DataResourceException(ioe.getMessage(), ioe);
                        }
                    }
                }
            }
            return processed;
        }
    }
    
    /**
     * Deletes each listed path that still exists. Nulls are skipped, and each failure is logged so
     * the remaining files are still tried.
     */
    private void removeFilesSafely(final String[] fileNames) {
        for (int i=0; i<fileNames.length; i++) {
            if ((fileNames[i] != null) && (FileUtility.exists(fileNames[i]))) {
                try {
                    FileUtility.delete(fileNames[i]);
                } catch (Throwable t) {
                    log(t);
                }
            }
        }
    }
    
    /**
     * Builds a throwaway engine and returns its default initializer encoded as XML. A
     * BaseException yields null.
     */
    public static String getStaticInitializerString() {
        try {
            EngineInitializer ei = null;
            ei = new FileSystemMonitorEngine().getDefaultEngineInitializer();
            return XMLUtility.encode(ei);
        } catch (final BaseException ie) {
            return null;
        }
    }
    
    /**
     * Same as getStaticInitializerString, but returns the initializer object instead of its XML.
     */
    public static EngineInitializer getStaticInitializer() {
        try {
            EngineInitializer ei = null;
            ei = new FileSystemMonitorEngine().getDefaultEngineInitializer();
            return ei;
        } catch (final BaseException ie) {
            return null;
        }
    }

    public static String getVersion() {
        return "1.6.8";
    }
    
    @Override
	public String getLicenseName() {
		// Name this engine reports for licensing.
		return "File System Monitor Engine";
	}

    /**
     * Command-line entry point. With no arguments it reruns itself with the default engine name.
     * Flags are removed from args before the first remaining argument is used as the engine name.
     * Every normal path ends in halt(0) or an explicit exit.
     */
    public static void main(String[] args) {
        try {
            // Text antialiasing is requested on every platform. Headless mode is forced off when
            // os.name contains mac os, and also when reading os.name throws.
            System.setProperty("apple.awt.textantialiasing", "on");
            try {
                final String os = System.getProperty("os.name");
                if (os != null) {
                    if (os.toLowerCase().indexOf("mac os") >= 0) {
                        System.setProperty("java.awt.headless", "false");
                    }
                }                    
            } catch (final Exception ex ) {
                System.setProperty("java.awt.headless", "false");
            }
            // The XML directory starts as the working directory and may be replaced below once the
            // engine's XML path is known.
            XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
            SkinLookAndFeelObject.init();
            // With no arguments, main calls itself with the default engine name, then exits with 0
            // if that call returns.
            if ((args == null) || (args.length < 1)) {
                final String[] defaultName = new String[1];
                defaultName[0] = "File System Monitor Engine";
                FileSystemMonitorEngine.main(defaultName);
                System.exit(0);
            }
            
            boolean quitAfter = false;
            boolean processSpool = false;
            boolean stayAlive = false;
            String outputDir = null;
            
            boolean importDialog = false;
            
            if (args.length > 0) {
                // Example: args Cfg -process /out. At i=1, -process and then /out are removed,
                // leaving Cfg, with quitAfter true and outputDir /out. The shrink steps i back to
                // 0, the loop moves to 1 and ends.
                for (int i=0; i<args.length; i++) {
                    final int before = args.length;
                    if (args[i] != null) {
                        if (args[i].equalsIgnoreCase("-process")) {
                            args = (String[])ArrayUtility.removeFromArray(args, i);
                            quitAfter = true;
                            // -process takes the next argument, if there is one, as outputDir.
                            // When -process is the last argument, outputDir stays null.
                            if (args.length > i) {
                                outputDir = args[i];
                                args = (String[])ArrayUtility.removeFromArray(args, i);
                            }
                        }
                        // Each later check guards i against the shortened array, because the
                        // earlier removals may have emptied slot i.
                        if ((i < args.length) && args[i].equalsIgnoreCase("-processdialog")) {
                            args = (String[])ArrayUtility.removeFromArray(args, i);
                            importDialog = true;
                        }
                        if ((i < args.length) && args[i].equalsIgnoreCase("-processspool")) {
                            args = (String[])ArrayUtility.removeFromArray(args, i);
                            processSpool = true;
                        }
                        if ((i < args.length) && args[i].equalsIgnoreCase("-stayalive")) {
                            args = (String[])ArrayUtility.removeFromArray(args, i);
                            stayAlive = true;
                        }
                        // When anything was removed, i is stepped back so the element that shifted
                        // into slot i is examined on the next iteration.
                        if (args.length < before) {
                            i--;
                        }
                    }
                }
            }
            // If only flags were given, the default engine name is used.
            if (args.length < 1) {
                args = new String[] { "File System Monitor Engine" };
            }
            if (importDialog) {
                try {
                    Splash.hide();
                } catch (final Throwable t) {
                
                }
                final String[] newArgs = new String[2];
                final JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Select a directory to process");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                chooser.setApproveButtonText("Process");
                // Cancelling the chooser, getting a null selection or failing to resolve the
                // canonical path all exit with 0.
                final int returnVal = chooser.showOpenDialog(null);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    final File f = chooser.getSelectedFile();
                    if (f == null) {
                        System.exit(0);
                    }
                    try {
                        outputDir = f.getCanonicalPath();
                    } catch (final Throwable ioe) {
                        GUIEngine.showErrorDialog(ioe);
                        System.exit(0);
                    }
                } else {
                    System.exit(0);
                }
                newArgs[0] = "-process";
                newArgs[1] = outputDir;
                // Re-enters main with the remaining args plus -process and the chosen path, so the
                // run continues as a one-shot process of that directory.
                args = (String[]) ArrayUtility.appendToArray(args, newArgs);
                FileSystemMonitorEngine.main(args);
                System.exit(0);
            }
            String spoolFile = null;
            String spoolOutputFile = null;
            // Sets LicenseEngine's static product fields before any engine is licensed below.
            LicenseEngine.mp = "pde";
            LicenseEngine.productVersion = PrinterDriverEngine.getVersion();
            // If the engine's XML file has a full path, its directory becomes the XML directory,
            // and the log files below are placed under it.
            final String np = XMLEngine.getEngineXMLFullPathName(args[0]);
            if (np != null) {
                XMLEngine.setXMLDirectory(np);
            }
            // Startup logging goes to logs/main.log under the XML directory until the engine's own
            // log is set up below.
            final String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
            Log.initialize(lftmp);
            SkinLookAndFeelObject.init();
            try {
                try {
                    Splash.hide();
                } catch (final Throwable t) {
                
                }
                // The auto-license for the engine name covers construction and the property
                // updates. It is removed in finally before monitoring starts.
                LicenseEngine.addAutoLicense(args[0]);
                final FileSystemMonitorEngine ie;
                try {
                    ie = new FileSystemMonitorEngine(args[0]);
                    String spoolDir = ie.getSpoolFilePath();
                    // An empty spool path or spool processor is replaced with a fixed default, and
                    // each change is saved through saveProperties right away.
                    if ((spoolDir == null) || (spoolDir.length() <= 0)) {
                        spoolDir = "/Applications/es_image_printer_driver/tmp";
                        ie.setSpoolFilePath(spoolDir);
                        ie.saveProperties();
                    }
                    String spoolProc = ie.getSpoolProcessor();
                    if ((spoolProc == null) || (spoolProc.length() <= 0)) {
                        spoolProc = "/Applications/es_image_printer_driver/pstopdf";
                        ie.setSpoolProcessor(spoolProc);
                        ie.saveProperties();
                    }
                    if (processSpool) {
                        Engine.log("Looking for spoolfile...");
                        // Spool mode quits after one pass unless -stayalive was given.
                        quitAfter = !stayAlive;
                        while (true) {
                            // Each scan picks the first file whose name contains the fixed marker
                            // text, ignoring case.
                            final File[] fs = FileUtility.getFiles(spoolDir);
                            if ((fs != null) && (fs.length > 0)) {
                                for (int i=0; i<fs.length; i++) {
                                    final String nm = fs[i].getName();
                                    if (nm.toLowerCase().indexOf("cups2pdf") >= 0) {
                                        spoolFile = fs[i].getCanonicalPath();
                                        break;
                                    }
                                }
                            }    
                            if (spoolFile != null) {
                                Engine.log("Executing pstopdf on '" + spoolFile + "'");
                                final String docImagePath = ie.getDocumentIndexDirectory();
                                // The output file is placed in the document index directory as
                                // resolved at this point, before any -process directory replaces
                                // the index path below.
                                spoolOutputFile = docImagePath + File.separator + "output.pdf";
                                final String pstopdf = spoolProc;
                                // The argument vector is the processor, -o, the output file and
                                // then the input spool file.
                                final String[] processArgs = {
                                                                pstopdf,
                                                                "-o",
                                                                spoolOutputFile,
                                                                spoolFile
                                };
                                final String[] processEnv = {
                                        "SUDO_ASKPASS=/Applications/es_image_printer_driver/ES Image Printer Driver.app/Contents/Resources/es_askpass"
                                };
                                ImageDirectoryImportEngine.executeProgram(null, processArgs, processEnv);
                                Engine.log("Finished pstopdf.");
                                // A single conversion per run; the loop ends after the processor
                                // returns.
                                break;   
                            } else {
                                // Without -stayalive, an empty scan ends the loop at once. With
                                // it, the spool directory is rescanned every 3 seconds until a
                                // matching file appears.
                                if (!stayAlive) {
                                    break;
                                }
                                Thread.sleep(3000);
                            }
                        }
                    }
                    if (quitAfter) {
                        // One-shot settings: the monitor deletes nothing, and the index directory
                        // itself is the only candidate. Every entry in it counts without an index
                        // file. The -process directory, if given, replaces the index path.
                        ie.setDeleteParentDirectory(false);
                        ie.setDeleteDocumentIndexDir(false);
                        ie.setQuitAfterProcess(true);
                        ie.setIgnoreDocumentIndexFile(true);
                        ie.setUseSubDirectories(false);
                        if (spoolFile == null) {
                            // When no spool file was converted, FileUtility deletion is disabled
                            // globally for the run; the outer finally re-enables it.
                            FileUtility.setDeleteDisabled(true);
                        }
                        if (outputDir != null) {
                            ie.setDocumentIndexFilePath(outputDir);
                        }
                    }
                } finally {
                    LicenseEngine.removeAutoLicense(args[0]);
                }
                // From here on, logging switches to a file named after the engine under the same
                // logs directory.
                final String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + ie.getName() + ".log";
                Log.initialize(lf);                
                // Both branches run the monitor on this thread. A one-shot run passes loop as
                // false.
                if (quitAfter) {
                    ie.startFileSystemMonitor(true, false);
                } else {
                    ie.startFileSystemMonitor(true);
                }
            } catch (final FriendlyException fe) {
                // FriendlyException is rethrown unchanged to the outer handler, after the finally
                // cleanup has run.
                throw fe;
            } finally {
                // Deletion is re-enabled before the spool file and the converted output are
                // removed, which happens in spool mode only.
                FileUtility.setDeleteDisabled(false);
                if (processSpool) {
                    if (spoolFile != null) {
                        try {
                            if (FileUtility.exists(spoolFile)) {
                                FileUtility.delete(spoolFile);
                            }
                        } catch (final ThreadDeath tdd) {
                            throw tdd;
                        } catch (final Throwable td) {
                            Engine.log(td);
                        }
                    }
                } 
                try {
                    if ((processSpool) && (spoolOutputFile != null)) {
                        if (FileUtility.exists(spoolOutputFile)) {
                            FileUtility.delete(spoolOutputFile);
                        }
                    }
                } catch (final ThreadDeath tdd) {
                    throw tdd;
                } catch (final Throwable td) {
                    Engine.log(td);
                }
            }
            // halt ends the JVM immediately without running shutdown hooks, even when the monitor
            // returns normally.
            Runtime.getRuntime().halt(0);
        } catch (final Throwable t) {
            Engine.log(t);
            GUIEngine.showFriendlyErrorDialog(t, "the ES File System Monitor Engine");
            System.exit(1);
        }
    }
    
}
