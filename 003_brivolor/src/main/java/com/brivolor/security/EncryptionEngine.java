package com.brivolor.security;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.DialogVirtualKeyboardReal;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIKeyboard;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.WindowlessWindow;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.FileUtilityListenerInterface;
import com.brivolor.io.Log;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.memory.ClipboardUtility;
import com.brivolor.io.xml.XMLUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class EncryptionEngine extends DistributedEngine implements ActionListener,MouseListener,FileUtilityListenerInterface,MouseMotionListener {

	/**
	 * Set and cleared by the tray menu's Pause and Resume items through actionPerformed; read back
	 * only through isPaused.
	 */
	private boolean paused;
	/**
	 * Tray id returned by addToSystemTrayStatic. It is positive once an icon is registered, -1
	 * when the tray is unsupported, disabled or failed, and 0 after clearSystemTray; the update
	 * methods act only while it is above 0.
	 */
	private int systemTrayIcon;
	
	/**
	 * True while an operation runs. setStopped(false) sets it before each batch in main, the tray
	 * Stop item clears it, and isStopped reports its inverse. cleanFreeSpace refuses to start
	 * while it is set.
	 */
	private boolean running;
	/**
	 * Last value stored by setProgress; cleanFreeSpace returns it as its result when the
	 * free-space pass is aborted.
	 */
	private long progress;
	/**
	 * Offset just past the previous find match, fed back as the start of the next search.
	 * showFindDialog returns -1 after a miss, and String.indexOf treats a negative start as 0, so
	 * the next search starts again from the top.
	 */
	private int lastFindIndex = 0;
	/**
	 * Holder for the last searched phrase, created lazily by the Find and Find Again actions and
	 * shared by both editors so F3 can repeat a search without asking.
	 */
	private StringValue lastPhrase = null;
	private long firstTimestamp = 0;
	
	/**
	 * Static monitor shared by every engine instance. Masking, unmasking and the final read-back
	 * of the password editor run inside it, so the caret listener, the key listeners and the
	 * closing code never rewrite the text area or the phrase lists at the same time.
	 */
	public static Object critialSection = new Object();

	/**
	 * The no-argument form is what getStaticInitializerString uses to obtain a default
	 * initializer. The named forms pass the engine name, and optionally an XML settings string or
	 * a prepared initializer, to DistributedEngine, which may reject them with
	 * InitializeException.
	 */
	public EncryptionEngine() {
		super();
	}

	public EncryptionEngine(String name) throws InitializeException {
		super(name);
	}

	public EncryptionEngine(String name, String xmlString)
			throws InitializeException {
		super(name, xmlString);
	}

	public EncryptionEngine(String name, DistributedEngineInitializer dei)
			throws InitializeException {
		super(name, dei);
	}

	/**
	 * Runs the update check only when the configured interval has passed. With a last check at
	 * 1,000 ms and a frequency of 86,400,000 ms, the check fires once the clock passes 86,401,000.
	 * A DataResourceException is logged instead of thrown, so such a failure does not stop
	 * initialization.
	 */
	protected void initializeCallback() throws InitializeException {
		try {
			long lastCheck = getLastUpdateCheck();
			long now = System.currentTimeMillis();
			
			if (now > (lastCheck + getUpdateCheckFrequency())) {
				checkForNewVersion();
			}
		
		} catch (DataResourceException dre) {
			log(dre);
		}
	}
	
	/**
	 * Supplies the initializer type that every settings accessor casts getProperties() to; the
	 * network engine name is fixed here.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		EncryptionEngineInitializer nei = new EncryptionEngineInitializer(name);
		nei.setNetworkEngineName("Network Engine");
		return nei;
	}

	/**
	 * main passes this to removeExpiredSessions and, when sessions are on, hands it as the expiry
	 * to each password prompt.
	 */
	public final long getSessionExpiration() {
		return ((EncryptionEngineInitializer) getProperties())
				.getSessionExpiration();
	}

	public final void setSessionExpiration(long value) {
		((EncryptionEngineInitializer) getProperties())
				.setSessionExpiration(value);
	}

	public boolean isRunning() {
		return running;
	}

	public long getProgress() {
		return progress;
	}

	/**
	 * The stored value is what cleanFreeSpace returns when the free-space pass is aborted.
	 */
	public void setProgress(long value) {
		progress = value;
	}
	
	public void mouseReleased(MouseEvent e) {
		
	}
	
	public void mouseClicked(MouseEvent e) {
		Object s = e.getSource();
		
		if (s instanceof JTextArea) {
			JTextArea jt = (JTextArea) s;
			
			int pos = jt.viewToModel(e.getPoint());
			String hl = getHyperlinkBeneath(jt,pos);
			
			if (hl != null && e.getClickCount()>=2 && !e.isConsumed()) {
				e.consume();
				
				try {
					if (hl.indexOf("://")<0) {
						hl = "http://" + hl;
					}
					Desktop.getDesktop().browse(URI.create(hl));
				} catch (IOException ioe) {
					GUIEngine.showErrorDialog(ioe);
				}
			}
		}
	}
	

	
	public void mouseDragged(MouseEvent e) {
		 
	}

	
	/**
	 * Shows a hand cursor while the mouse is over a recognised link and the text cursor elsewhere,
	 * using the same lookup as mouseClicked.
	 */
	public void mouseMoved(MouseEvent e) {
		Object s = e.getSource();
		
		if (s instanceof JTextArea) {
			JTextArea jt = (JTextArea) s;
			
			int pos = jt.viewToModel(e.getPoint());
			String hl = getHyperlinkBeneath(jt,pos);
			
			if (hl != null) {
				jt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else {
				jt.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		}
	}
	
	private String getHyperlinkBeneath(JTextArea jt,int pos) {
		// Offset 0 becomes 1 so a point on the first character still passes the pos>=1 check
		// below; the negative result viewToModel gives for no position stays rejected.
		if (pos==0) pos = 1;
		
		if (pos>=1) {
			String str = jt.getText();
			// Newlines become spaces so a word also ends at a line break. Offsets found in teststr
			// are then applied to str, which holds only as long as the replacement keeps the
			// length unchanged.
			String teststr = StringValue.replaceAll(str,"\n"," ");
			// The word ends at the first space at or after pos; -1 (no space) or 0 ends the lookup
			// with null.
			int endidx = teststr.indexOf(" ",pos);
			int startidx = 0;
			
			if (endidx>0) {
				// Walks left from the character before pos to the nearest space; with none, the
				// word starts at index 0.
				for (int i=pos-1;i>=0;i--) {
					char c = teststr.charAt(i);
					if (c==' ') {
						startidx = i + 1;
						break;
					}
				}
				
				if (endidx>startidx) {
					String sub = str.substring(startidx,endidx);
					
					if (sub.toLowerCase().indexOf("http://")==0
							|| sub.toLowerCase().indexOf("https://")==0
							|| sub.toLowerCase().indexOf("www.")==0
							|| sub.toLowerCase().indexOf("www2.")==0
							|| sub.toLowerCase().indexOf("ftp://")==0) {
						return sub;
					}
					
					if (sub.toLowerCase().endsWith(".com")
							|| sub.toLowerCase().endsWith(".org")
							|| sub.toLowerCase().endsWith(".biz")
							|| sub.toLowerCase().endsWith(".gov")
							|| sub.toLowerCase().endsWith(".net")
							|| sub.toLowerCase().endsWith(".edu")
							|| sub.toLowerCase().endsWith(".mil")
							|| sub.toLowerCase().endsWith(".us")) {
						return sub;
					}
					
					if (sub.toLowerCase().endsWith(".com/")
							|| sub.toLowerCase().endsWith(".org/")
							|| sub.toLowerCase().endsWith(".biz/")
							|| sub.toLowerCase().endsWith(".gov/")
							|| sub.toLowerCase().endsWith(".net/")
							|| sub.toLowerCase().endsWith(".edu/")
							|| sub.toLowerCase().endsWith(".mil/")
							|| sub.toLowerCase().endsWith(".us/")) {
						return sub;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		
		return null;
	}
 
	public void mouseEntered(MouseEvent e) {
	}


	public void mouseExited(MouseEvent e) {
	}


	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Handles the tray menu's commands on a new daemon thread, so the caller's event thread
	 * returns at once. Stop clears the running flag only if an operation is in progress. Pause and
	 * Resume set the paused flag and rewrite the clicked MenuItem's command and label, so one menu
	 * item keeps toggling between the two. Commands are compared ignoring case; unknown or null
	 * commands do nothing.
	 */
	public void actionPerformed(final ActionEvent e) {
		final String com1 = e.getActionCommand();
		final EncryptionEngine me = this;
		Thread td = new Thread() {
			public void run() {
				if (com1 != null) {
					if (com1.equalsIgnoreCase("stop")) {
						if (me.isRunning()) {
							me.setStopped(true);
						}
					} else if (com1.equalsIgnoreCase("pause")) {
						me.setPaused(true);
						
						Object source = e.getSource();
						
						if (source instanceof MenuItem) {
							MenuItem mi = (MenuItem) source;
							mi.setActionCommand("resume");
							mi.setLabel("Resume");
						}
					} else if (com1.equalsIgnoreCase("resume")) {
						me.setPaused(false);
						
						Object source = e.getSource();
						
						if (source instanceof MenuItem) {
							MenuItem mi = (MenuItem) source;
							mi.setActionCommand("pause");
							mi.setLabel("Pause");
						}
					}
				}
			}
		};
		// Daemon status keeps this short-lived thread from holding the JVM open at exit.
		td.setDaemon(true);
		td.start();
	}

	/**
	 * Number of overwrite passes. main reads it once and hands it to encryptFile, reencryptFile
	 * and FileUtility.shred. When it is above 0, the shred step in main warns about files that
	 * still exist afterwards.
	 */
	public int getShredPasses() {
		return ((EncryptionEngineInitializer) getProperties())
						.getShredPasses();
	}
	
	public void setShredPasses(int value) {
		((EncryptionEngineInitializer) getProperties()).setShredPasses(value);
	}
	
	/**
	 * Every accessor pair from here on casts getProperties() to EncryptionEngineInitializer, so
	 * the engine must have been built with that initializer, as getDefaultEngineInitializer
	 * provides. Setters change only the in-memory settings. main calls saveProperties after
	 * copying a prompt's choices back, and checkForNewVersion and register do the same.
	 */
	public boolean getDeleteAfterEncryptionDefault() {
		return ((EncryptionEngineInitializer) getProperties())
						.getDeleteAfterEncryptionDefault();
	}
	
	public void setDeleteAfterEncryptionDefault(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setDeleteAfterEncryptionDefault(value);
	}
	
	public boolean getOverwriteEncryptionDefault() {
		return ((EncryptionEngineInitializer) getProperties())
						.getOverwriteEncryptionDefault();
	}
	
	public void setOverwriteEncryptionDefault(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setOverwriteEncryptionDefault(value);
	}
	
	public boolean getMemoryEncryption() {
		return ((EncryptionEngineInitializer) getProperties())
						.getMemoryEncryption();
	}
	
	public void setMemoryEncryption(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setMemoryEncryption(value);
	}
	
	public boolean getShowEncryptionCompleteDialog() {
		return ((EncryptionEngineInitializer) getProperties())
						.getShowEncryptionCompleteDialog();
	}
	
	public void setShowEncryptionCompleteDialog(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setShowEncryptionCompleteDialog(value);
	}
	
	public boolean getShowDecryptionCompleteDialog() {
		return ((EncryptionEngineInitializer) getProperties())
						.getShowDecryptionCompleteDialog();
	}
	
	public void setCheckForPasswordSyncOnStart(boolean value) {
		((EncryptionEngineInitializer) getProperties())
			.setCheckForPasswordSyncOnStart(value);
	}
	
	public boolean getCheckForPasswordSyncOnStart() {
		return ((EncryptionEngineInitializer) getProperties()).getCheckForPasswordSyncOnStart();
	}
	
	/**
	 * Idle time in milliseconds before the password editor closes itself; showPasswordText treats
	 * any value of 5000 or less as 300,000 (five minutes).
	 */
	public void setPasswordTimeout(long value) {
		((EncryptionEngineInitializer) getProperties())
			.setPasswordTimeout(value);
	}
	
	public long getPasswordTimeout() {
		return ((EncryptionEngineInitializer) getProperties()).getPasswordTimeout();
	}
		
	public void setShowDecryptionCompleteDialog(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setShowDecryptionCompleteDialog(value);
	}
	
	public boolean getRecursiveDefault() {
		return ((EncryptionEngineInitializer) getProperties())
						.getRecursiveDefault();
	}
	
	public void setRecursiveDefault(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setRecursiveDefault(value);
	}
	
	public void setShowSystemTrayIcon(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setShowSystemTrayIcon(value);
	}
	
	public boolean getShowSystemTrayIcon() {
		return ((EncryptionEngineInitializer) getProperties()).getShowSystemTrayIcon();
	}
	
	public void setOpenFileAfterDecryption(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setOpenFileAfterDecryption(value);
	}
	
	public boolean getOpenFileAfterDecryption() {
		return ((EncryptionEngineInitializer) getProperties()).getOpenFileAfterDecryption();
	}
	
	/**
	 * Interval in milliseconds that initializeCallback adds to getLastUpdateCheck before checking
	 * again.
	 */
	public void setUpdateCheckFrequency(long value) {
		((EncryptionEngineInitializer) getProperties()).setUpdateCheckFrequency(value);
	}
	
	public long getUpdateCheckFrequency() {
		return ((EncryptionEngineInitializer) getProperties()).getUpdateCheckFrequency();
	}
	
	/**
	 * checkForNewVersion writes this after a completed or declined check but not after an
	 * unexpected failure, so a failed check is retried at the next start.
	 */
	public void setLastUpdateCheck(long value) {
		((EncryptionEngineInitializer) getProperties()).setLastUpdateCheck(value);
	}
	
	public long getLastUpdateCheck() {
		return ((EncryptionEngineInitializer) getProperties()).getLastUpdateCheck();
	}
	
	/**
	 * When false, checkForNewVersion does nothing and returns false.
	 */
	public void setCheckForUpdates(boolean value) {
		((EncryptionEngineInitializer) getProperties()).setCheckForUpdates(value);
	}
	
	public boolean getCheckForUpdates() {
		return ((EncryptionEngineInitializer) getProperties()).getCheckForUpdates();
	}
	
	/**
	 * URL whose body hasNewVersion parses as the remote version number.
	 */
	public void setRemoteVersionFileURL(String value) {
		((EncryptionEngineInitializer) getProperties()).setRemoteVersionFileURL(value);
	}
	
	public String getRemoteVersionFileURL() {
		return ((EncryptionEngineInitializer) getProperties()).getRemoteVersionFileURL();
	}
	
	/**
	 * Installer URL; a null or empty value stops checkForNewVersion before it contacts the version
	 * URL.
	 */
	public void setRemoteInstallerFileURL(String value) {
		((EncryptionEngineInitializer) getProperties()).setRemoteInstallerFileURL(value);
	}
	
	public String getRemoteInstallerFileURL() {
		return ((EncryptionEngineInitializer) getProperties()).getRemoteInstallerFileURL();
	}
	
	/**
	 * Output directory override, saved from the decryption prompt's options and seeded back into
	 * them as overrideoutputpathdefault on the next run.
	 */
	public void setOverrideOutputPath(String value) {
		((EncryptionEngineInitializer) getProperties()).setOverrideOutputPath(value);
	}
	
	public String getOverrideOutputPath() {
		return ((EncryptionEngineInitializer) getProperties()).getOverrideOutputPath();
	}
	
	/**
	 * Registration id and stored key. isRegistered recomputes the key from the id and compares it
	 * with getRegistered, and register writes both.
	 */
	public void setRegistrationId(String value) {
		((EncryptionEngineInitializer) getProperties()).setRegistrationId(value);
	}
	
	public String getRegistrationId() {
		return ((EncryptionEngineInitializer) getProperties()).getRegistrationId();
	}
	
	public void setRegistered(String value) {
		((EncryptionEngineInitializer) getProperties()).setRegistered(value);
	}
	
	public String getRegistered() {
		return ((EncryptionEngineInitializer) getProperties()).getRegistered();
	}
	
	/**
	 * Builds a throwaway engine with the no-argument constructor, takes its default initializer
	 * and returns it encoded as XML; any BaseException yields null.
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = null;
			
			ei = new EncryptionEngine().getDefaultEngineInitializer();
			return XMLUtility.encode(ei);
		} catch (BaseException ie) {
			return null;
		}
	}
	
	
	/**
	 * Multi-select chooser with no parent, title or filter.
	 */
	public static File[] chooseFile() {
		return chooseFile(null,null,null,true);
	}
	
	public static File[] chooseFile(Component c,String title,String filter) {
		return chooseFile(c,title,filter,true);
	}
	
	/**
	 * Multi-selection allows both files and directories; single selection allows directories only.
	 */
	public static File[] chooseFile(Component c,String title,String filter,boolean multi) {
		int dialogType = JFileChooser.DIRECTORIES_ONLY;
		
		if (multi) {
			dialogType = JFileChooser.FILES_AND_DIRECTORIES;
		}
		
		return chooseFile(c,title,filter,multi,dialogType);
	}
	
	/**
	 * Opens a modal chooser rooted at the XML directory and returns its selection. The return
	 * value of showDialog is not consulted. In single mode the result is an array of length 1
	 * whose entry is null when nothing is selected. In multi mode it is getSelectedFiles, which
	 * Swing returns as an empty array when nothing is selected.
	 */
	public static File[] chooseFile(Component c,String title,final String filter, boolean multi,int dialogType) {
		JFileChooser jf = null;
		
		try {
			jf = new JFileChooser(new File(XMLEngine.getXMLDirectory()));
		} catch (Throwable t) {
			Engine.log(t);
		}
		
		jf.setFileSelectionMode(dialogType);
		if (multi) {
			jf.setMultiSelectionEnabled(true);		
		} else {
			jf.setMultiSelectionEnabled(false);			
		}
		
		if (filter != null) {
			// Accepts every directory so the user can still navigate, plus files whose name ends
			// with the given text, compared case-sensitively: ".esenc" matches a.esenc but not
			// A.ESENC.
			FileFilter ff = new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) return true;
					
					return (f.getName().endsWith(filter));
				}
				
				public String getDescription() {
					return filter;
				}
			};
			jf.setFileFilter(ff);
		}
		
		jf.showDialog(c,title);
		
		if (!multi) {
			File f[] = new File[1];
			f[0] = jf.getSelectedFile();
			return f;
		} else {
			File f[] = jf.getSelectedFiles();
			return f;
		}
	}
	
	/**
	 * Removes the tray icon before the base shutdown. Failures other than ThreadDeath are ignored,
	 * so a tray problem does not prevent super.shutDownCallback.
	 */
	protected void shutDownCallback() throws DataResourceException {
		try {
			clearSystemTray();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			
		}
		
		super.shutDownCallback();
	}

	/**
	 * No-op until addToSystemTray has stored a positive id, which also makes calls after
	 * clearSystemTray harmless.
	 */
	public final void updateSystemTray(String caption,String text) {
		if (systemTrayIcon > 0) {
			updateSystemTray(systemTrayIcon,caption,text);
		}
	}
	
	public final void updateSystemTrayToolTip(String text) {
		if (systemTrayIcon > 0) {
			try {
				SystemTrayUtility.setToolTip(systemTrayIcon,text);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				
			}
		}
	}
	
	/**
	 * Shows a tray message only while the tray setting is on. Errors other than ThreadDeath are
	 * dropped, so reporting cannot abort the operation that calls it.
	 */
	public final void updateSystemTray(int trayId,String caption,String text) {
		try {
			if (getShowSystemTrayIcon()) {
				SystemTrayUtility.setMessage(trayId,caption,text,1);
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			
		}
	}
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean value) {
		this.paused = value;
	}
	
	/**
	 * Inverse of running: setStopped(true) clears running and setStopped(false) sets it.
	 */
	public boolean isStopped() {
		if (running) {
			return false;
		} else {
			return true;
		}
	}

	public void setStopped(boolean value) {
		if (!value) {
			running = true;
		} else {
			running = false;
		}
	}
	
	/**
	 * Offers to download and launch a newer installer; nothing happens unless update checks are on
	 * and an installer URL is set. A version-check error whose text mentions filenotfound records
	 * the check and returns false. Any other version-check error is logged and leaves the
	 * timestamp alone, so the next start retries. When a newer version exists and the installer
	 * reports a positive content length, a modal Ok/Cancel dialog appears. Returns true only when
	 * Ok was chosen. On Cancel, a missing installer or no newer version, the time is recorded and
	 * false is returned.
	 */
	public boolean checkForNewVersion() throws DataResourceException {
		if (getCheckForUpdates()) {
			boolean updateCheck = true;
			
			String installerFile = getRemoteInstallerFileURL();
			
			if (installerFile != null && installerFile.length()>0) {
				boolean newVersion = false;
				
				try {
					newVersion = hasNewVersion();
				} catch (Exception ex) {
					String m = BaseException.getStringFromThrowable(ex);
					if (m != null && m.toLowerCase().indexOf("filenotfound".toLowerCase())>=0) {
						setLastUpdateCheck(System.currentTimeMillis());
						saveProperties();
						return false;
					} else {
						updateCheck = false;
						Engine.log(ex);
					}
				}
				
				if (newVersion) {
					HyperTextTransferProtocol hp = new HyperTextTransferProtocol(installerFile,installerFile);
					
					boolean installerExists = false;
					int con = 0;
					
					try {
						// A 404 in the error text leaves con at 0, which counts as no installer;
						// other errors propagate.
						con = hp.getContentLength(installerFile,null,null);
					} catch (DataResourceException ex) {
						String m = ex.getMessage();
						if (m != null && m.toLowerCase().indexOf("404".toLowerCase())>=0) {
							//Cannot find file.
						} else {
							throw ex;
						}
					}
			      
					if (con > 0) {
						installerExists = true;
					}
					
					if (installerExists) {
						JPanel msg = new JPanel();
						msg.setLayout(new java.awt.BorderLayout());
						JLabel ip2 = new JLabel("A new version of ES Encrypt exists.  Do you want to download and install the new version?");
						msg.add("Center", ip2);
						
						JPanel msg3 = new JPanel();
						msg3.setLayout(new java.awt.BorderLayout());
						msg3.add("South", msg);
						
						final WindowlessWindow ww2 = new WindowlessWindow("ES Encrypt Update");
						JOptionPane c = new JOptionPane(msg3);
						String buttons2[] = {"Ok", "Cancel"};
						c.setOptions(buttons2);
						final JDialog jd2 = c.createDialog(ww2, "ES Encrypt Update");
						jd2.setModal(true);
						jd2.setVisible(true);
						Object o = c.getValue();
						jd2.dispose();
						
						try {
							// updateCheck is cleared because the Ok path records the timestamp
							// itself just before opening the installer.
							if (o != null && o.equals(buttons2[0])) {
								updateCheck = false;
								
								byte[] bs = hp.doGet();
								
								if (bs != null && bs.length > 0) {
									String tf = FileUtility.getTempDirectory();
									
									try {
										int last = installerFile.lastIndexOf('/');
										
										// Names the temporary file after the URL's last path
										// segment, so .../setup.exe becomes setup.exe in the temp
										// directory. A URL ending in '/', or with no slash past
										// index 0, falls back to a fixed name.
										if (last>0 && last<(installerFile.length()-1)) {
											String fileName = installerFile.substring(last+1);
											tf = tf + File.separator + fileName;
										} else {
											tf = tf + File.separator + "es_encrypt_update";
										}
										
										try {
											FileUtility.write(tf,bs);
											try {
												setLastUpdateCheck(System.currentTimeMillis());
												saveProperties();
												
												Desktop.getDesktop().open(new File(tf));
											} catch (Exception ex) {
												Engine.log(ex);
											}
											
										} finally {
											// The downloaded installer is deleted in this finally
											// block as soon as Desktop.open returns, whether or
											// not opening succeeded.
											FileUtility.delete(new File(tf),false,false);
										}
										
									} catch (IOException ioe) {
										throw new DataResourceException(ioe.getMessage(),ioe);
									}
								}
								
								// Reached after Ok even when the download body was empty, so true
								// means the user accepted the update, not that an installer ran.
								return true;
							}
						} finally {
							ww2.dispose();
						}
					}
				}
			}
			
			if (updateCheck) {
				setLastUpdateCheck(System.currentTimeMillis());
				saveProperties();
			}
		}
		
		return false;
	}
	
	/**
	 * Fetches the remote version text and compares it with getVersion as major.minor.patch. Both
	 * strings first lose every 'v', space, 'a' and 'b'. Parts are compared in order and the first
	 * larger remote part decides: remote 1.5.0 against local 1.4.2 gives 1=1, then 5>4, so true;
	 * equal or older gives false. A part that is not a plain integer, or fewer than three parts,
	 * makes the lookup or parse throw, and the swallowed exception also yields false.
	 */
	public boolean hasNewVersion() throws DataResourceException {
		String versionFile = getRemoteVersionFileURL();
		
		if (versionFile != null && versionFile.length()>0) {
			HyperTextTransferProtocol hp = new HyperTextTransferProtocol(versionFile,versionFile);
			
			byte[] bs = hp.doGet();
			
			if (bs != null && bs.length > 0) {
				String s = new String(bs);
				
				String thisVersion = getVersion();
				thisVersion = StringValue.replaceAll(thisVersion,"v","");
				thisVersion = StringValue.replaceAll(thisVersion," ","");
				thisVersion = StringValue.replaceAll(thisVersion,"a","");
				thisVersion = StringValue.replaceAll(thisVersion,"b","");
				thisVersion = StringValue.replaceAll(thisVersion,"beta","");
				thisVersion = StringValue.replaceAll(thisVersion,"alpha","");
				
				s = StringValue.replaceAll(s,"v","");
				s = StringValue.replaceAll(s," ","");
				s = StringValue.replaceAll(s,"a","");
				s = StringValue.replaceAll(s,"b","");
				s = StringValue.replaceAll(s,"beta","");
				s = StringValue.replaceAll(s,"alpha","");
				
				String[] split = StringValue.splitIntoSubstrings(s,"."); //Remote.
				String[] thisSplit = StringValue.splitIntoSubstrings(thisVersion,"."); //This.
				
				int thisMajor = 1;
				int thisMinor = 1;
				int thisMinorMinor = 1;
				
				int remoteMajor = 0;
				int remoteMinor = 0;
				int remoteMinorMinor = 0;
				
				try {
					thisMajor = Integer.parseInt(thisSplit[0]);
					thisMinor = Integer.parseInt(thisSplit[1]);
					thisMinorMinor = Integer.parseInt(thisSplit[2]);
					
					remoteMajor = Integer.parseInt(split[0]);
					remoteMinor = Integer.parseInt(split[1]);
					remoteMinorMinor = Integer.parseInt(split[2]);
					
					if (remoteMajor>thisMajor) {
						return true;
					} else if (remoteMajor==thisMajor) {
						if (remoteMinor>thisMinor) {
							return true;
						} else if (remoteMinor==thisMinor) {
							if (remoteMinorMinor>thisMinorMinor) {
								return true;
							}
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Builds the tray popup with Stop and Pause items wired to the engine's actionPerformed, loads
	 * the icon from the classpath and registers it with SystemTrayUtility, using the title as
	 * tooltip. Returns the tray id. Returns -1, and logs where an exception occurs, when the
	 * platform has no system tray, the icon resource is missing or anything else fails;
	 * ThreadDeath is rethrown.
	 */
	private static final int addToSystemTrayStatic(String title,EncryptionEngine engine) {
		try {
			
			if (!SystemTray.isSupported()) {
				return -1;
			}
			
			final Image img;
			PopupMenu pm = new PopupMenu();
			MenuItem stop = null;
			
			// The same local variable is reused for both items; each is added to the menu before
			// it is replaced, so both remain.
			stop = new MenuItem();
			stop.setActionCommand("stop");
			stop.addActionListener(engine);
			stop.setLabel("Stop");
			pm.add(stop);
			
			stop = new MenuItem();
			stop.setActionCommand("pause");
			stop.addActionListener(engine);
			stop.setLabel("Pause");
			pm.add(stop);
			
			ResourceReader rr = new ResourceReader("/images/storage.png");
			byte[] bs = rr.getBytes();
			
			if (bs != null) {
				img = decodeAsBuffered(bs);
			} else {
				return -1;
			}
			
			int trayId = SystemTrayUtility.addToSystemTray(img,title,pm,engine);
			SystemTrayUtility.setToolTip(trayId,title);
			return trayId;
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			Engine.log(t);
			return -1;
		}
	}

	/**
	 * Wraps every decoding failure in ImageException. ImageIO.read returns null rather than
	 * throwing for an unrecognised format, so a null image can also come back.
	 */
	private static final BufferedImage decodeAsBuffered(byte[] bs) throws ImageException {
		try {
			InputStream is = ArrayUtility.byteArrayToInputStream(bs);
			return ImageIO.read(is);
		} catch (Exception e) {
			throw new ImageException(e.getMessage(),e);
		}
	}

	/**
	 * Registers the tray icon only when the setting is on and remembers the id for the update
	 * methods. When the setting is off, returns -1 without touching the tray.
	 */
	public final int addToSystemTray(String title) {
		if (getShowSystemTrayIcon()) {
			systemTrayIcon = addToSystemTrayStatic(title,this);
			return systemTrayIcon;
		} else {
			return -1;
		}
	}

	/**
	 * Zeroes the id first, so later update calls are ignored even when the setting is off and the
	 * icon is not actually cleared.
	 */
	public final void clearSystemTray() {
		systemTrayIcon = 0;
		
		if (getShowSystemTrayIcon()) {
			clearSystemTrayStatic();
		}
	}

	private static final void clearSystemTrayStatic() {
		try {
			SystemTrayUtility.clear();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Overwrites a drive's free space through FileUtility.cleanFreeSpace, with this engine as
	 * listener. Returns 0 at once if an operation is already running. Otherwise it explains the
	 * process and has the user pick a folder on the target drive, starting from the first
	 * file-system root; it then shows a tray icon, runs the pass and returns its result. Choosing
	 * no folder throws VetoException. An IOException whose message equals the abort text, ignoring
	 * case, shows an abort dialog and returns the stored progress; other IOExceptions become
	 * DataResourceException.
	 */
	public long cleanFreeSpace() throws DataResourceException,VetoException {
		if (isRunning()) {
			return 0;
		} else {
			File folder = null;
			
			GUIEngine.showMessageDialog("You must choose a folder from the drive you wish to sanitize (including network attached drives).  You must have 'write' permission for the folder.  It can take hours to sanitize large drives, so please be patient.  During the process, a temporary file called 'esclean.tmp' will be created in order to sanitize the drive.  It will be automatically removed after the process completes.  You may receive warnings from your Operating System informing you the drive is running out of space.  This is normal.", "Sanitation", null, 300, 200, true);
			
			// Set before the chooser opens, so another call of this method in the meantime returns
			// 0.
			running = true;
			
			try {
				//Choose drive.
				JFileChooser jf = null;
				
				try {
					File[] roots = FileUtility.getRoots();
					
					if (roots.length>0) {
						jf = new JFileChooser(new File(roots[0].getCanonicalPath()));
					} else {
						jf = new JFileChooser();
					}
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					Engine.log(t);
				}
				
				jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jf.setMultiSelectionEnabled(false);

				jf.showDialog(null,"Select folder");

				folder = jf.getSelectedFile();
				
				if (folder==null) {
					throw new VetoException("Sanitation aborted.");
				}
				
				// addToSystemTray already stores the id itself; this assignment stores the same
				// value.
				systemTrayIcon = addToSystemTray("ES Encrypt Sanitizing Free Space");
				
				long res = FileUtility.cleanFreeSpace(folder,this);

				running = false;
				
				GUIEngine.showMessageDialog("Free space sanitized for '" + folder.getCanonicalPath() + "'.", "Sanitation Complete", null, 300, 200, true);
				
				return res;
			} catch (IOException ioe) {
				running = false;
				
				String m = ioe.getMessage();
				
				// Only this exact message counts as a user abort; any other I/O failure is
				// rethrown as DataResourceException.
				if (m != null && m.toLowerCase().equalsIgnoreCase("Cleaning of free space aborted.")) {
					GUIEngine.showMessageDialog(m, "Sanitation Aborted", null, 300, 200, true);
					return getProgress();
				}
				
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
	}
	
	/**
	 * Asks for a phrase and selects its next case-insensitive occurrence in control, searching
	 * from lastIndex. Returns the offset just past the match, so the next call continues after it;
	 * a miss or a cancel shows "Finding complete." and returns -1. Example: in "Alpha beta alpha",
	 * searching alpha from 0 selects 0 to 5 and returns 5. The next call selects 11 to 16 and
	 * returns 16, the third misses and returns -1, and a fourth starts again at 0. With showDialog
	 * false the dialog is never shown, and the prefilled phrase is searched as if Ok was pressed.
	 */
	private int showFindDialog(final Component parent,final JTextArea control,final StringValue lastPhrase,final int lastIndex,boolean showDialog) {
		JPanel msg = new JPanel();
		msg.setLayout(new java.awt.BorderLayout());
		JLabel ip2 = new JLabel("Phrase to Find:           ");
		msg.add("West", ip2);
		
		JTextField jt = new JTextField();
		jt.setAutoscrolls(true);
		jt.setColumns(80);
		
		// Prefills the field with the previous phrase, so F3 or a repeated Find can rerun it.
		if (lastPhrase != null && lastPhrase.getValue() != null && lastPhrase.getValue().length()>0) {
			jt.setText(lastPhrase.getValue());
		}
		
		JScrollPane jsp = new JScrollPane(jt);
		msg.add("East", jsp);
		
		JPanel msg3 = new JPanel();
		msg3.setLayout(new java.awt.BorderLayout());
		msg3.add("South", msg);
		
		JPanel outerfull = new JPanel();
		outerfull.setLayout(new java.awt.BorderLayout());
		outerfull.add("North", msg3);
		
		// Embeds the virtual keyboard's content pane in this dialog, hidden until the checkbox is
		// ticked; focusing the field points the keyboard at it.
		final GUIKeyboard kb = new GUIKeyboard();
		kb.setTextComponent(jt);
		final DialogVirtualKeyboardReal dlg = kb.getKeyboard(null);
		outerfull.add("Center",new JLabel(" "));
		
		JPanel np1 = new JPanel();
		
		final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
		jcb.setSelected(false);
		final Container cp1 = dlg.getContentPane();
		cp1.setVisible(false);
		np1.setLayout(new java.awt.BorderLayout());
		np1.add("North",jcb);
		np1.add("South",cp1);
		
		outerfull.add("South",np1);
		
		jt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				dlg.setTextComponent(jt);
			}

			public void focusLost(FocusEvent arg0) {
				
			}
		});
		
		JOptionPane c = new JOptionPane(outerfull);
		String buttons[] = {"Ok", "Cancel"};
		c.setOptions(buttons);
		WindowlessWindow ww = new WindowlessWindow("ES Encrypt Master Password List - Find");
		final JDialog jd2 = c.createDialog(ww, "ES Encrypt Master Password List - Type in a phrase to find");
		
		final BooleanValue enter = new BooleanValue(false);
		
		// Enter closes the dialog directly; the flag lets the result count as Ok even though no
		// button set the option pane's value.
		jt.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent arg0) {
				if (arg0.getKeyCode()==KeyEvent.VK_ENTER) {
					enter.setValue(true);
					jd2.dispose();
				}
			}

			public void keyReleased(KeyEvent arg0) {
				
			}

			public void keyTyped(KeyEvent arg0) {
				
			}
		});
		
		jcb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (jcb.isSelected()) {
					cp1.setVisible(true);
					jd2.getContentPane().validate();
					jd2.getContentPane().repaint();
					jd2.pack();
				} else {
					cp1.setVisible(false);
					jd2.getContentPane().validate();
					jd2.getContentPane().repaint();
					jd2.pack();
				}
			}
		});
		Object o = null;
		
		if (showDialog) {
			jd2.setModal(true);
			jd2.setVisible(true);
			o = c.getValue();
		} else {
			o = "Ok";
		}
		
		jd2.dispose();
		ww.dispose();
		
		// Either Ok or Enter leads to the search. The phrase is stored in its original case before
		// both strings are lowered for comparison.
		if (o != null && (enter.getValue() || o.equals(buttons[0]))) {
			String s = control.getText();
			String phrase = jt.getText();
			
			if (phrase != null && phrase.length()>0) {
				
				if (lastPhrase != null) {
					lastPhrase.setValue(phrase);
				}
				
				phrase = phrase.toLowerCase();
				
				if (s != null) {
					s = s.toLowerCase();
					// lastIndex is the start; a negative value left by an earlier miss searches
					// from 0.
					int idx = s.indexOf(phrase,lastIndex);
					
					if (idx>=0) {
						control.setSelectionStart(idx);
						control.setSelectionEnd(idx + phrase.length());
						
						return idx + phrase.length();
					}
				}
			}
		}
		
		GUIEngine.showMessageDialog("Finding complete.", "Finished", null, 150, 100, true);
		return -1;
	}
	
	/**
	 * Builds the display form of the password text, one output character per input character, so
	 * caret and selection offsets stay valid. Each phrase between a pair of tildes on one line
	 * goes into replacePhrases in plain form, with its opening tilde's offset in replacePos. In
	 * the output its characters become '*' when a closing tilde lies ahead before the next line
	 * feed. One phrase can stay in clear from the cursor on: the first reached at or after
	 * cursorPosition whose opening tilde is at or before the cursor. A cursor of -1 masks every
	 * such phrase.
	 */
	final String obfuscateTildes(String text,ArrayList replacePhrases,ArrayList replacePos,int cursorPosition) {
		if (text==null) return null;
		
		// Read once per call. When memory encryption is on, the recorded list is replaced at the
		// end by one encrypted byte array.
		boolean mem = getMemoryEncryption();
		
		StringBuffer sb = new StringBuffer();
		boolean inside = false;
		StringBuffer rf = null;
		int startPosition = -1;
		boolean skip = false;
		int startTilde = -1;
		
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			
			// A tilde is always copied through unchanged; whether it closes or opens a phrase
			// depends on inside.
			if (c == '~') {
				sb.append(c);
				
				if (inside) {
					inside = false;
					//Closing tilde: record the enclosed phrase.
					skip = false;
					String ut = rf.toString();
					
					// The first recorded phrase fixes the key string for the in-memory encryption;
					// later calls keep the same value, so lists encrypted earlier can still be
					// decrypted.
					if (firstTimestamp <= 0) {
						firstTimestamp = System.currentTimeMillis();
					}
					
					String et = null;
					
					// Four asterisks inside a phrase mean masked output came back as plain input,
					// and recording it would replace the secret with stars. The RuntimeException
					// stops the call; keyReleased catches it and leaves the text unmasked.
					if (ut.indexOf("****")>=0) {
						throw new RuntimeException("Warning: You cannot have multiple * characters inside tildes!  If you didn't do this, the memory has become corrupted.  Please reload the password file.");
					}
					
					et = ut;
						
					replacePhrases.add(et);
					replacePos.add(new IntValue(startTilde));
				} else {
					//Opening tilde.
					startTilde = i;
					inside = true;
					
					// A tilde directly followed by a line break does not open a phrase; the check
					// is skipped for the last two characters of the text.
					if (i<(text.length()-2)) {
						char next = text.charAt(i+1);
						
						if (next == '\r' || next == '\n') {
							inside = false;
						}
					}
					
					rf = new StringBuffer();
				}
			} else if (c == '\r' || c == '\n') {
				sb.append(c);
				
				if (inside) {
					int nextLineBreak = text.indexOf('\n',i+1);
					int nextTilde = text.indexOf('~',i+1);
					
					if (nextTilde>0 && nextTilde < nextLineBreak) {
						String ut = rf.toString();
						
						if (firstTimestamp <= 0) {
							firstTimestamp = System.currentTimeMillis();
						}
						
						String et = null;
						
						if (ut.indexOf("****")>=0) {
							throw new RuntimeException("Warning: You cannot have multiple * characters inside tildes!  If you didn't do this, the memory has become corrupted.  Please reload the password file.");
						}
						
						et = ut;
						
						replacePhrases.add(et);
						replacePos.add(new IntValue(startTilde));
					}
				}
				
				inside = false;
				skip = false;
			} else {
				// Inside a phrase: decides whether this character is revealed or masked.
				if (inside) {
					int nextLineBreak = text.indexOf('\n',i+1);
					int nextTilde = text.indexOf('~',i+1);
					boolean skipIt = false;
					
					//If the text range is in front, always obfuscate.
					//If the range is behind, and it contains the current position,
					//    don't skip.  Otherwise reveal the text if in range.
					
					if (i>=cursorPosition) {
						// Example: in "a ~pw~\n" with the cursor at 4, 'p' at index 3 lies before
						// the cursor and becomes '*'. At 'w' the scan back finds the tilde at 2,
						// which is not after the cursor, so revealing starts and the output is "a
						// ~*w~\n".
						if (i>0) {
							for (int z=i-1;z>=0;z--) {
								char c2 = text.charAt(z);
								
								if (c2 == '~') {
									//Next tilde before current position.
									if (!(cursorPosition<z)) {
										skipIt = false;
									} else {
										skipIt = true;
									}
									
									break;
								}
							}
						}
						
						if (!skipIt) {
							// startPosition is set only once per call, so at most one phrase is
							// revealed; skip then stays true until that phrase's closing tilde or
							// a line break.
							if (startPosition < 0) {
								startPosition = i;
								skip = true;
							}
						}
					}
					
					// A character is masked only when a closing tilde lies ahead before the next
					// line feed; an unclosed phrase and the revealed one are copied as they are.
					if (skip || nextTilde <= 0 || nextTilde > nextLineBreak) {
						sb.append(c);
					} else {
						sb.append("*");
					}
				} else {
					sb.append(c);
				}
			}
			
			// rf collects the plain characters of the open phrase; tildes never become part of a
			// phrase.
			if (inside) {
				if (c!='~') {
					rf.append(c);
				}
			}
		}
		
		if (mem) {
			try {
				byte[] bs = SerialUtility.serialize(replacePhrases);
				bs = EncryptionUtility.encryptData(bs,String.valueOf(firstTimestamp));
				replacePhrases.clear();
				replacePhrases.add(bs);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}
		}
		
		return sb.toString();
	}
	
	private String unobfuscateTildes(String text,ArrayList replacePhrases,ArrayList replacePos) {
		if (text==null) return null;
		
		// A single byte[] element is the list encrypted under memory encryption. It is decrypted
		// with the same firstTimestamp key and deserialized into a local list, leaving the
		// caller's list unchanged.
		if (replacePhrases.size()==1) {
			Object o = replacePhrases.get(0);
			
			if (o instanceof byte[]) {
				ByteArrayInputStream is = new ByteArrayInputStream((byte[]) o);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				boolean good = false;
				try {
					EncryptionUtility.decryptDataToStream(is,os,String.valueOf(firstTimestamp),1);
					good = true;
				} catch (Exception dre) {
					throw new RuntimeException(dre.getMessage());
				}
				
				if (good) {
					try {
						byte[] decbytes = os.toByteArray();
						replacePhrases = (ArrayList) SerialUtility.deserialize(decbytes);
                        
						os.close();
					} catch (Exception dre) {
						throw new RuntimeException(dre.getMessage());
					}
				}
			}
			
		}
		
		StringBuffer sb = new StringBuffer();
		boolean inside = false;
		int count = 0;
		
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			
			if (c == '~') {
				sb.append(c);
				
				if (inside) {
					inside = false;
				} else {
					//Opening tilde: put back the recorded phrase.
					inside = true;
					if (count<replacePhrases.size()) {
						int rp = ((IntValue) replacePos.get(count)).getValue();
						
						// Only an opening tilde at exactly the recorded offset takes the phrase.
						// This holds only while no edit has shifted the text before it since
						// masking, which is why the key listeners unmask before a keystroke
						// reaches the document.
						if (i==rp) {
							String s = (String) replacePhrases.get(count);
							
							int next = text.indexOf('~',i+1);
							
							if (next<0) {
								next = text.indexOf('\r');
								
								if (next<0) {
									next = text.indexOf('\n');
								}
							}
							
							if (next>i) {
								sb.append(s);
								i += s.length();
							} else {
								sb.append(s);
							}
							
							count++;
						}
						
						
					}
				}
			} else if (c == '\r' || c == '\n') {
				sb.append(c);
				
				
				inside = false;
			} else {
				if (inside) {
					sb.append(c);
				} else {
					sb.append(c);
				}
			}
			
			
		}
		
		return sb.toString();
	}
	
	private String updateInbetweenReplace(String text,ArrayList replacePhrases,ArrayList replacePos,int pos,String keyType) {
		if (text==null) return null;
		
		StringBuffer sb = new StringBuffer();
		boolean inside = false;
		int count = 0;
		
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			
			if (c == '~') {
				sb.append(c);
				
				if (inside) {
					inside = false;
				} else {
					//Opening tilde: put back the recorded phrase.
					inside = true;
					if (count<replacePhrases.size()) {
						int rp = ((IntValue) replacePos.get(count)).getValue();
						
						if (i==rp) {
							String s = (String) replacePhrases.get(count);
							
							int next = text.indexOf('~',i+1);
							
							if (next<0) {
								next = text.indexOf('\r');
								
								if (next<0) {
									next = text.indexOf('\n');
								}
							}
							
							if (next>i) {
								int beforei = i;
								sb.append(s);
								i += s.length();
							} else {
								sb.append(s);
							}
							
							count++;
						}
						
						
					}
				}
			} else if (c == '\r' || c == '\n') {
				sb.append(c);
				
				
				inside = false;
			} else {
				if (inside) {
					sb.append(c);
				} else {
					sb.append(c);
				}
			}
			
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Counts tildes strictly before pos; an odd count means pos sits after an opening tilde.
	 * Example: in "a~b~c", offset 2 has one tilde before it, so true; offset 4 has two, so false.
	 * Line breaks are not considered.
	 */
	public static boolean isInbetweenTilde(int pos,String text) {
		int count = 0;
		for (int i=0;i<text.length() && i<pos;i++) {
			char c = text.charAt(i);
			
			if (c == '~') {
				count++;
			}
		}
		
		if ((count % 2)==0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * An odd total means a pair is still open; the editor's handlers then leave the text unmasked.
	 */
	public static boolean hasOddTildes(String text) {
		int count = 0;
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			
			if (c == '~') {
				count++;
			}
		}
		
		if ((count % 2)==0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs the modal password-list editor and returns the edited plain text, or null when it was
	 * closed without saving or without any edit. The text is shown masked. Each caret move and
	 * keystroke unmasks it, lets the edit apply, then masks it again with the phrase at the caret
	 * in clear. A daemon thread closes the dialog after the idle timeout. replacePhrases and
	 * replacePos are kept describing the text currently in the area, and every rewrite of it
	 * happens inside critialSection.
	 */
	private String showPasswordText(String text) {
		//Use Tildes to put sensitive text in
		final StringValue originalText = new StringValue(text);
		final ArrayList replacePhrases = new ArrayList();
		final ArrayList replacePos = new ArrayList();
		synchronized(critialSection) {
			// A cursor of -1 masks every phrase for the first display.
			text = obfuscateTildes(originalText.getValue(),replacePhrases,replacePos,-1);
		}
		JPanel outerbig = new JPanel();
		JLabel instruct = new JLabel("Use '~' characters around passwords and other sensitive strings to mask them.  To Search, press Control+F.  Press F3 to repeat last search.");
		outerbig.setLayout(new java.awt.BorderLayout());
		
		JPanel msg = new JPanel();
		msg.setLayout(new java.awt.BorderLayout());
		JLabel ip2 = new JLabel("Accounts/Passwords:           ");
		msg.add("West", ip2);
		
		final JTextArea jt = new JTextArea();
		jt.setAutoscrolls(true);
		jt.setWrapStyleWord(false);
		jt.setColumns(80);
		jt.setRows(20);
		// Gives the editor this engine's link cursor and double-click-to-open behaviour.
		jt.addMouseListener(this);
		jt.addMouseMotionListener(this);
		if (text != null) {
			jt.setText(text);
		}
		final BooleanValue finished = new BooleanValue(false);
		final BooleanValue reset = new BooleanValue(false);
		
		// A timeout of 5000 ms or less, including an unset 0, becomes 5 × 60 × 1000 = 300,000 ms.
		long value = getPasswordTimeout();
		
		if (value<=5000) {
			value = 5 * 60 * 1000l;
		}
		
		final long TIMEOUT = value;
		// changed marks a real edit and decides whether the timeout closes silently or asks first;
		// forceClosed records a close by timeout.
		final BooleanValue changed = new BooleanValue(false);
		final BooleanValue forceClosed = new BooleanValue(false);
		
		JScrollPane jsp = new JScrollPane(jt);
		msg.add("East", jsp);
		
		JPanel msg3 = new JPanel();
		msg3.setLayout(new java.awt.BorderLayout());
		msg3.add("South", msg);
		
		outerbig.add("North",msg3);
		
		JPanel empty = new JPanel();
		empty.add(new JLabel());
		
		outerbig.add("Center", empty);
		outerbig.add("South",instruct);
		
		JPanel outerfull = new JPanel();
		outerfull.setLayout(new java.awt.BorderLayout());
		outerfull.add("North", outerbig);
		
		final GUIKeyboard kb = new GUIKeyboard();
		kb.setTextComponent(jt);
		final DialogVirtualKeyboardReal dlg = kb.getKeyboard(null);
		outerfull.add("Center",new JLabel(" "));
		
		JPanel np1 = new JPanel();
		
		final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
		jcb.setSelected(false);
		final Container cp1 = dlg.getContentPane();
		cp1.setVisible(false);
		np1.setLayout(new java.awt.BorderLayout());
		np1.add("North",jcb);
		np1.add("South",cp1);
		
		outerfull.add("South",np1);
		
		jt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				dlg.setTextComponent(jt);
			}

			public void focusLost(FocusEvent arg0) {
				
			}
		});
		
		final JOptionPane c = new JOptionPane(outerfull);
		String buttons[] = {"Ok", "Cancel"};
		c.setOptions(buttons);
		final WindowlessWindow ww = new WindowlessWindow("ES Encrypt Master Password List");
		final JDialog jd2 = c.createDialog(ww, "ES Encrypt Master Password List - Type in all your accounts and passwords you wish to secure");
		
		//Grow the text area along with the dialog.
		
		jd2.setResizable(true);
		// The packed size serves both as the minimum and as the baseline sw, sh for the resize
		// listener.
		jd2.setMinimumSize(jd2.getSize());
		
		final int sw = jd2.getWidth();
		final int sh = jd2.getHeight();
		
		jd2.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent arg0) {
				
			}

			public void componentMoved(ComponentEvent arg0) {
				
			}

			// Grows the text area with the dialog: one column per 10 px of extra width, and one
			// row per 15 px of extra height not counting the keyboard panel while it is shown.
			// Example: 250 px wider and 100 px taller gives 80 + 25 = 105 columns and 20 + 6 = 26
			// rows. Shrinking back resets to 80 × 20.
			public void componentResized(ComponentEvent arg0) {
				final int sw2 = jd2.getWidth();
				int sh2;
				
				if (jcb.isSelected()) {
					sh2 = jd2.getHeight()-np1.getHeight();
				} else {
					sh2 = jd2.getHeight();
				}
				
				jt.setColumns(80);
				jt.setRows(20);
				
				final int diffw = sw2 - sw;
				final int diffh = sh2 - sh;
				
				if (diffw > 0) {
					int res = diffw / 10;
					jt.setColumns(80+res);
				}
				
				if (diffh > 0) {
					int res = diffh / 15;
					jt.setRows(20+res);
				}
			}

			public void componentShown(ComponentEvent arg0) {
				
			}
		});
		
		// Only the Ok button shows at first; the key handlers reveal Cancel and relabel Ok as Save
		// once an edit happens.
		JButton okButton = GUIUtility.findButtonWithText(jd2,"Cancel");
		
		if (okButton != null) {
			okButton.setVisible(false);
		}
		
		InputMap im = jt.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = jt.getActionMap();
		// Menu-shortcut+F (Control or Command) opens Find; setting reset restarts the idle timer.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"Find");
		am.put("Find",new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (lastPhrase == null) {
					lastPhrase = new StringValue("");
				}
				
				reset.setValue(true);
				
				lastFindIndex = showFindDialog(ww,jt,lastPhrase,lastFindIndex,true);
			}
		});
		
		im = jt.getInputMap(JComponent.WHEN_FOCUSED);
		am = jt.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0),"Find Again");
		// F3 repeats the last search without a dialog; when no phrase exists yet, news is true and
		// the dialog is shown instead.
		am.put("Find Again",new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean news = false;
				
				if (lastPhrase == null) {
					lastPhrase = new StringValue("");
					news = true;
				}
				
				reset.setValue(true);
				lastFindIndex = showFindDialog(ww,jt,lastPhrase,lastFindIndex,news);
			}
		});
		
		// Raised around each programmatic setText, so the caret events it fires do not start
		// another remask.
		final BooleanValue skipCaretChange = new BooleanValue(false);
		// Every caret change queues a remask on the Swing thread. td.run() is called, not start(),
		// so the body runs on the current thread. It flags activity for the timer and, unless a
		// programmatic rewrite is in progress, posts the Runnable.
		jt.getCaret().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				
				Thread td = new Thread() {
					public void run() {
						synchronized(critialSection) {
							reset.setValue(true);
							
							if (skipCaretChange.getValue()) {
								return;
							}
							
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// Unmasks the whole text, clears the lists and masks it again,
									// with the cursor at the selection start when that lies before
									// the caret, so the phrase at the caret shows and the others
									// are masked. Nothing happens when no phrase is recorded or
									// the text is empty. With an odd tilde count the plain text is
									// kept and the lists stay empty.
									synchronized(critialSection) {
										//Checks caret position and re-masks the phrases.
										final String recreate = jt.getText();
										int pos = jt.getCaretPosition();
										boolean odd = EncryptionEngine.hasOddTildes(recreate);
										boolean dontObfuscate = false; 
										
										if (odd) {
											dontObfuscate = true;
										}
										
										if (replacePhrases.size()<=0) {
											return;
										}
										
										if (recreate.length()<=0) {
											return;
										}
										
										final String beforeKey;
										
										if (replacePhrases.size()>0) {
											beforeKey = unobfuscateTildes(recreate,replacePhrases,replacePos);
											replacePhrases.clear();
											replacePos.clear();
										} else {
											beforeKey = recreate;
										}
										
										int start = jt.getSelectionStart();
										int newpos = pos;
										
										if (start >= 0 && start < pos) {
											newpos = start;
										}
										
										final int finalnewpos = newpos;
										
										reset.setValue(true);
										String text;
										boolean odd1 = EncryptionEngine.hasOddTildes(recreate);
										boolean dontObfuscate1 = false; 
										
										if (odd1) {
											dontObfuscate1 = true;
										}
										
										if (dontObfuscate1) {
											text = beforeKey;
										} else {
											if (replacePhrases.size()<=0) {
												text = obfuscateTildes(beforeKey,replacePhrases,replacePos,finalnewpos);
											} else {
												return;
											}
										}
										
										// The area is rewritten only when the display actually
										// changes; caret, scroll position and selection are put
										// back afterwards because setText moves the caret.
										if (!text.equals(recreate)) {
											final Rectangle rect = jt.getVisibleRect();
											
											int start1 = jt.getSelectionStart();
											int end = jt.getSelectionEnd();
											int pos2 = jt.getCaretPosition();
											
											skipCaretChange.setValue(true);
											
											//Caret jumps around here.
											jt.setText(text);
											jt.setCaretPosition(pos2);
											jt.scrollRectToVisible(rect);
											
											if (start1>=0 && end >= start1) {
												jt.setSelectionStart(start1);
												jt.setSelectionEnd(end);
											}
											
											skipCaretChange.setValue(false);
										}
									}
								}
							});
						}
					}
				};
				
				td.run();
			}
		});
		
		// Mouse, focus and wheel activity only restart the idle timer.
		jt.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent arg0) {
				reset.setValue(true);
			}
			public void mouseEntered(MouseEvent arg0) {
				reset.setValue(true);
			}
			public void mouseExited(MouseEvent arg0) {
				
			}
			
			public void mousePressed(MouseEvent arg0) {
				reset.setValue(true);
			}
			
			public void mouseReleased(MouseEvent arg0) {
				reset.setValue(true);
			}
		});
		jd2.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				reset.setValue(true);
			}

			public void focusLost(FocusEvent arg0) {
				
			}
		});
		
		jt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				reset.setValue(true);
			}

			public void focusLost(FocusEvent arg0) {
				
			}
		});
		
		jsp.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent arg0) {
				reset.setValue(true);
			}
			public void mouseEntered(MouseEvent arg0) {
				reset.setValue(true);
			}
			public void mouseExited(MouseEvent arg0) {
				
			}
			
			public void mousePressed(MouseEvent arg0) {
				reset.setValue(true);
			}
			
			public void mouseReleased(MouseEvent arg0) {
				reset.setValue(true);
			}
		});
		
		jt.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent arg0) {
				reset.setValue(true);
			}

			public void mouseMoved(MouseEvent arg0) {
				reset.setValue(true);
			}
		});
		
		jt.addMouseWheelListener(new MouseWheelListener() {
			
			// Scrolls by 10 px per scroll unit: a rotation of 1 moves down, any other value up.
			// Example: a scroll amount of 3 moves 30 px.
			public void mouseWheelMoved(MouseWheelEvent arg0) {
				reset.setValue(true);
				
				int scroll = arg0.getScrollAmount();
				
				final JTextArea source = (JTextArea) arg0.getSource();
				Rectangle rc = source.getVisibleRect();
				int wr = arg0.getWheelRotation();
				
				if (wr==1) {
					rc.y += (scroll*10);
				} else {
					rc.y -= (scroll*10);
				}
				
				source.scrollRectToVisible(rc);
			}
		});
		
		jt.addKeyListener(new KeyListener() {
			
			// Swing notifies key listeners before it processes key bindings, so this runs before
			// the keystroke changes the document. It restores the plain text and clears the phrase
			// lists, so the edit applies to real text at offsets that still match; keyReleased
			// masks again. td.run() executes synchronously on the event thread.
			public void keyPressed(KeyEvent arg0) {
				Thread td = new Thread() {
					public void run() {
						synchronized(critialSection) {
							reset.setValue(true);
							
									// Key codes 33 to 40 are KeyEvent's Page Up, Page Down, End,
									// Home and the four arrows; navigation leaves the text alone
									// and the caret listener handles the remask.
									if (arg0.getKeyCode() >= 33 && arg0.getKeyCode()<=40) {
										return;
									}
									
									int pos = -1;
									final String recreate = jt.getText();
									boolean odd = EncryptionEngine.hasOddTildes(recreate);
									
									final boolean dontObfuscate;
									
									if (!odd && arg0.getKeyChar() == '~') {
										dontObfuscate = true;
									} else {
										dontObfuscate = false;
									}
									
									final KeyEvent arg0Final = arg0;
									
									boolean changekey = true;
									boolean specialKey = false;
									
									// Codes 16 to 20 are Shift, Control, Alt, Pause and Caps Lock.
									// These, the other lock and system keys, Escape, and Ctrl+C or
									// Ctrl+F do not count as edits.
									if (arg0Final.getKeyCode() >= 16 && arg0Final.getKeyCode()<=20) {
										specialKey = true;
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_CLEAR) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_INSERT) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_NUM_LOCK) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_SCROLL_LOCK) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_WINDOWS) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_CONTEXT_MENU) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_ESCAPE) {
										changekey = false;
									}
									
									if (changekey) {
										if (arg0Final.getKeyCode()==KeyEvent.VK_C || arg0Final.getKeyCode()==KeyEvent.VK_F) {
											if (arg0Final.isControlDown()) {
												//copy
												changekey = false;
											}
										}
									}
									
									// A real edit switches the dialog into save mode: Ok becomes
									// Save, Cancel appears, and changed makes the timeout ask
									// before discarding.
									if (changekey) {
										JButton okButton = null;
										okButton = GUIUtility.findButtonWithText(jd2,"Ok");
										
										if (okButton != null) {
											okButton.setText("Save");
										}
										
										okButton = GUIUtility.findButtonWithText(jd2,"Cancel");
										
										if (okButton != null) {
											okButton.setVisible(true);
										}
										
										changed.setValue(true);
									}
									
									pos = jt.getCaretPosition();
										
									final int start = jt.getSelectionStart();
									final int end = jt.getSelectionEnd();
									
									// Uses the selection start when it precedes the caret, so the
									// restored caret lands at the beginning of the selection.
									if (start >= 0 && start < pos) {
										pos = start;
									}
									
									String beforeKey = unobfuscateTildes(recreate,replacePhrases,replacePos);
									
									final Rectangle rect = jt.getVisibleRect();
									
									skipCaretChange.setValue(true);
									
									replacePhrases.clear();
									replacePos.clear();
									
									//Caret jumps around here.
									jt.setText(beforeKey);
									jt.setCaretPosition(pos);
									jt.scrollRectToVisible(rect);
									jt.setSelectionStart(start);
									jt.setSelectionEnd(end);
									
									skipCaretChange.setValue(false);
									
									if (dontObfuscate) {
										return;
									}
						}
					}
				};
				
				td.run();
			}

			// Masks again after the keystroke has changed the text. Navigation keys leave the text
			// plain, and so does an odd tilde count until the pair is closed. keyPressed has
			// already restored the text and cleared the lists, so the unmask here normally finds
			// nothing to restore. Holding Shift also skips masking.
			public void keyReleased(KeyEvent arg0) {
				
				Thread td = new Thread() {
					public void run() {
						synchronized(critialSection) {
							reset.setValue(true);
							
									if (arg0.getKeyCode() >= 33 && arg0.getKeyCode()<=40) {
										return;
									}
									
									int pos = -1;
									final String recreate = jt.getText();
									boolean odd = EncryptionEngine.hasOddTildes(recreate);
									final boolean dontObfuscate;
									
									if (odd) {
										dontObfuscate = true;
										return;
									} else {
										dontObfuscate = false;
									}
									
									final KeyEvent arg0Final = arg0;
									
									boolean changekey = true;
									boolean specialKey = false;
									
									if (arg0Final.getKeyCode() >= 16 && arg0Final.getKeyCode()<=20) {
										specialKey = true;
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_CLEAR) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_INSERT) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_NUM_LOCK) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_SCROLL_LOCK) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_WINDOWS) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_CONTEXT_MENU) {
										changekey = false;
									} else if (arg0Final.getKeyCode()==KeyEvent.VK_ESCAPE) {
										changekey = false;
									}
									
									if (changekey) {
										if (arg0Final.getKeyCode()==KeyEvent.VK_C || arg0Final.getKeyCode()==KeyEvent.VK_F) {
											if (arg0Final.isControlDown()) {
												//copy
												changekey = false;
											}
										}
									}
									
									if (changekey) {
										JButton okButton = null;
										okButton = GUIUtility.findButtonWithText(jd2,"Ok");
										
										if (okButton != null) {
											okButton.setText("Save");
										}
										
										okButton = GUIUtility.findButtonWithText(jd2,"Cancel");
										
										if (okButton != null) {
											okButton.setVisible(true);
										}
										
										changed.setValue(true);
									}
									
									pos = jt.getCaretPosition();
										
									final int start = jt.getSelectionStart();
									final int end = jt.getSelectionEnd();
									
									if (start >= 0 && start < pos) {
										pos = start;
									}
									
									String beforeKey = unobfuscateTildes(recreate,replacePhrases,replacePos);
									
									
									final Rectangle rect = jt.getVisibleRect();
									
									skipCaretChange.setValue(true);
									
									replacePhrases.clear();
									replacePos.clear();
									
									//Caret jumps around here.
									jt.setText(beforeKey);
									jt.setCaretPosition(pos);
									jt.scrollRectToVisible(rect);
									jt.setSelectionStart(start);
									jt.setSelectionEnd(end);
									
									skipCaretChange.setValue(false);
									
									if (dontObfuscate) {
										return;
									}
									
									reset.setValue(true);
									String text;
									
									if (arg0Final.isShiftDown()) {
										return;
									}
									
									if (start >= 0 && start < pos) {
										pos = start;
									}
									
									// The caret position is passed as the cursor, so the phrase
									// being typed stays in clear; a RuntimeException, such as the
									// four-asterisk check, leaves the plain text on screen.
									try {
										text = obfuscateTildes(recreate,replacePhrases,replacePos,pos);
									} catch (RuntimeException re) {
										//masking failed, leave the text unmasked
										return;
									}
									
									skipCaretChange.setValue(true);
									
									jt.setText(text);
									jt.setCaretPosition(pos);
									jt.scrollRectToVisible(rect);
									
									if (start>=0 && end >= start) {
										jt.setSelectionStart(start);
										jt.setSelectionEnd(end);
									}
									
									skipCaretChange.setValue(false);
						}
					}
				};
				
				td.run();
			}

			public void keyTyped(KeyEvent arg0) {
				
			}
		});
		
		// Idle timer: polls every 10 ms under the finished lock and restarts its clock whenever
		// reset is set. After TIMEOUT ms without activity it closes the editor: at once if nothing
		// was edited, otherwise after asking, where Cancel restarts the clock. The text is cleared
		// before the dialog is disposed.
		Thread timeout = new Thread() {
			public void run() {
				long start = System.currentTimeMillis();
				
				while (true) {
					synchronized(finished) {
						
						if (finished.getValue()) {
							break;
						}
						
						if (reset.getValue()) {
							start = System.currentTimeMillis();
							reset.setValue(false);
						}
						
						long now = System.currentTimeMillis();
						long diff = now - start;
						
						// Without any edit the list is closed right after a notice.
						if (diff >= TIMEOUT) {
							if (!changed.getValue()) {
								jt.setText("");
								forceClosed.setValue(true);
								GUIEngine.showMessageDialog("Closing passwords due to timeout.", "Timeout", ww, 300, 100, true);
								jd2.dispose();
								break;
							} else {
								JPanel msg = new JPanel();
								msg.setLayout(new java.awt.BorderLayout());
								JLabel ip2 = new JLabel("Are you sure you want to close your passwords?  Any changes will not be saved.");
								msg.add("Center", ip2);
								
								JPanel msg3 = new JPanel();
								msg3.setLayout(new java.awt.BorderLayout());
								msg3.add("South", msg);
								
								JOptionPane c = new JOptionPane(msg3);
								String buttons2[] = {"Ok", "Cancel"};
								c.setOptions(buttons2);
								final JDialog jd2a = c.createDialog(ww, "Timeout");
								jd2a.setModal(true);
								jd2a.setVisible(true);
								Object o = c.getValue();
								jd2a.dispose();
								
								// Confirming disposes the editor without a button choice, so
								// showPasswordText returns null and the edits are dropped, as the
								// prompt warns.
								if (o != null && o.equals(buttons2[0])) {
									jt.setText("");
									forceClosed.setValue(true);
									jd2.dispose();
									break;
								}
								
								//User cancelled close, so reset timer.
								start = System.currentTimeMillis();
							}
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						//Ok.
					} catch (ThreadDeath td) {
						
					} catch (Throwable t) {
						
					}
				}
			}
		};
		
		// Daemon, so the timer never keeps the JVM alive; it ends its loop once finished is set.
		timeout.setDaemon(true);
		timeout.start();
		
		jcb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (jcb.isSelected()) {
					cp1.setVisible(true);
					jd2.getContentPane().validate();
					jd2.getContentPane().repaint();
					jd2.pack();
				} else {
					cp1.setVisible(false);
					jd2.getContentPane().validate();
					jd2.getContentPane().repaint();
					jd2.pack();
				}
			}
		});
		
		// Blocks until the dialog closes by button, window close or timeout; setting finished
		// under the timer's own lock then ends the timer loop.
		jd2.setModal(true);
		jd2.setVisible(true);
		
		synchronized(finished) {
			finished.setValue(true);
		}
		
		Object o = c.getValue();
		jd2.dispose();
		ww.dispose();

		// Only Ok returns text. Without any edit it returns null, so the caller does not rewrite
		// the file. The read-back unmasks under critialSection so a queued remask cannot change
		// the area midway.
		if (o != null && o.equals(buttons[0])) {
			//Read back the edited text with the masked phrases restored.
			
			if (!changed.getValue()) {
				synchronized(finished) {
					finished.setValue(true);
				}
				return null;
			}
			
			String s;
			
			synchronized(critialSection) {
				String txt = jt.getText();
				txt = unobfuscateTildes(txt,replacePhrases,replacePos);
				s = txt;
			}
			return s;
		}
		
		return null;
	}
	
	/**
	 * Opens the encrypted password list kept as passmgr.txt in the XML directory. Without that
	 * file it asks for a new master password, lets the user write the list and encrypts it. With
	 * the file it asks for the master password and offers editing, deletion, backup, restore and,
	 * for registered users, sync. Returns true after a save, backup, restore or sync. A background
	 * thread clears the clipboard whenever it holds an image until the method ends.
	 */
	public boolean passwordManager() throws DataResourceException,VetoException {
		final BooleanValue stop = new BooleanValue(false);
		
		// Polls every 10 ms; an interrupt ends it, other sleep errors are ignored, and stop is set
		// in the method's finally block.
		Thread clipboardClearing = new Thread() {
			public void run() {
				while (!stop.getValue()) {
					try {
						Thread.sleep(10);
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (InterruptedException ie) {
						return;
					} catch (Throwable t) {
						
					}
					
					try {
						if (ClipboardUtility.containsImage()) {
							ClipboardUtility.clearClipboard();
						}
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t) {
						
					}
				}
			}
		};
		
		clipboardClearing.start();
		
		try {
			String passwordFile = XMLEngine.getXMLDirectory() + File.separator + "passmgr.txt";
			
			boolean passFileExists = false;
			
			if (FileUtility.exists(passwordFile)) {
				passFileExists = true;
			}
			
			String pwd = null;
			
			// Creation loop: repeats until the two fields match or the dialog is cancelled.
			if (!passFileExists) {
				while (true) {
				JPanel msg = new JPanel();
				msg.setLayout(new java.awt.BorderLayout());
				JLabel ip2 = new JLabel("Verify Password:           ");
				msg.add("West", ip2);
				JPasswordField jt = new JPasswordField();
				jt.setColumns(32);
				// The field labelled Verify is jt and the one labelled Password is jt3; Enter is
				// listened for on the Verify field.
				JPasswordField nf = jt;
				msg.add("East", jt);
				
				JPanel msg2 = new JPanel();
				msg2.setLayout(new java.awt.BorderLayout());
				JLabel ip3 = new JLabel("Password:           ");
				msg2.add("West", ip3);
				JPasswordField jt3 = new JPasswordField();
				jt3.setColumns(32);
				msg2.add("East", jt3);
				
				JPanel msg3 = new JPanel();
				msg3.setLayout(new java.awt.BorderLayout());
				msg3.add("North",msg2);
				
				JPanel outer = new JPanel();
				outer.setLayout(new java.awt.BorderLayout());
				
				outer.add("North",msg3);
				JLabel inst = null;
				
				inst = new JLabel("WARNING: The file will be permanently lost if you forget the password.");
				inst.setForeground(Color.RED);
				
				msg3.add("South", msg);
				outer.add("South", inst);
				
				JPanel outerfull = new JPanel();
				outerfull.setLayout(new java.awt.BorderLayout());
				outerfull.add("North", outer);
				
				final GUIKeyboard kb = new GUIKeyboard();
				kb.setTextComponent(jt);
				final DialogVirtualKeyboardReal dlg = kb.getKeyboard(null);
				outerfull.add("Center",new JLabel(" "));
				
				JPanel np1 = new JPanel();
				
				final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
				jcb.setSelected(false);
				final Container cp1 = dlg.getContentPane();
				cp1.setVisible(false);
				np1.setLayout(new java.awt.BorderLayout());
				np1.add("North",jcb);
				np1.add("South",cp1);
				
				outerfull.add("South",np1);
				
				jt.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent arg0) {
						dlg.setTextComponent(jt);
					}

					public void focusLost(FocusEvent arg0) {
						
					}
				});
				
				jt3.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent arg0) {
						dlg.setTextComponent(jt3);
					}

					public void focusLost(FocusEvent arg0) {
						
					}
				});
				
				JOptionPane c = new JOptionPane(outerfull);
				String buttons[] = {"Ok", "Cancel"};
				c.setOptions(buttons);
				final WindowlessWindow ww = new WindowlessWindow("ES Encrypt Master Password List");
				final JDialog jd2 = c.createDialog(ww, "Provide a master password");
				final BooleanValue result = new BooleanValue(false);
				// Enter checks the fields itself and on a match closes the dialog with result set,
				// which the code after the dialog treats like Ok.
				nf.addKeyListener(new KeyListener() {
					public void keyPressed(KeyEvent arg0) {
						int keyCode = arg0.getKeyCode();
						
						if (keyCode==KeyEvent.VK_ENTER) {
							String pwd = jt.getText();
							
							if (pwd==null || pwd.length()<=0) {
								GUIEngine.showMessageDialog("Encryption requires a password.", "Please Try Again", null, 300, 100, true);
								pwd = null;
							}
							
							String pwd2 = jt3.getText();
							
							if (pwd2==null || pwd2.length()<=0) {
								GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
								pwd = null;
							}
							
							if (pwd.length()>32) {
								GUIEngine.showMessageDialog("The maximum length allowed is 32 characters.", "Please Try Again", null, 300, 100, true);
								pwd = null;
							}
							
							if (pwd.equals(pwd2)) {
								result.setValue(true);
								jd2.dispose();
								ww.dispose();
							} else {
								GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
								pwd = null;
							}
						}
					}

					public void keyReleased(KeyEvent arg0) {
						
					}

					public void keyTyped(KeyEvent arg0) {
						
					}
				});
				
				jcb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						if (jcb.isSelected()) {
							cp1.setVisible(true);
							jd2.getContentPane().validate();
							jd2.getContentPane().repaint();
							jd2.pack();
						} else {
							cp1.setVisible(false);
							jd2.getContentPane().validate();
							jd2.getContentPane().repaint();
							jd2.pack();
						}
					}
				});
				
				jd2.setModal(true);
				jd2.setVisible(true);
				Object o = c.getValue();
				jd2.dispose();
				ww.dispose();
				
				// The fields are checked again after the dialog. An empty field or a password over
				// 32 characters throws VetoException and ends the manager; a mismatch only shows a
				// message and loops.
				if (o != null && (o.equals(buttons[0]) || result.getValue())) {
					pwd = jt.getText();
					
					if (pwd==null || pwd.length()<=0) {
						throw new VetoException("Encryption requires a password.");
					}
					
					String pwd2 = jt3.getText();
					
					if (pwd2==null || pwd2.length()<=0) {
						throw new VetoException("Please re-type the password.  The verify didn't match.");
					}
					
					if (pwd.length()>32) {
						throw new VetoException("The maximum length allowed is 32 characters.");
					}
					
					if (!pwd.equals(pwd2)) {
						GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Try Again", null, 300, 100, true);
					} else {
						break;
					}
				} else {
					pwd = null;
					break;
				}
				}
				
				
				// A new list starts empty; the editor returns null when nothing was typed or it
				// was cancelled, and then no file is written.
				if (pwd != null) {
					String results = showPasswordText("");
					
					if (results != null) {
						// Encrypts the plain list with the master password and writes it through
						// safeWrite, as the ciphertext string's bytes in the platform charset.
						String enc = EncryptionUtility.encryptString(results,pwd);
						FileUtility.safeWrite(new File(passwordFile),enc.getBytes());
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
					// Existing file: its text is the ciphertext, read once and reused for every
					// password attempt.
					final byte[] r = FileUtility.read(passwordFile);
					String e1 = new String(r);
					String enc = e1;
					final String finalEnc = enc;
					
					while (true) {
						JPanel msg = new JPanel();
						msg.setLayout(new java.awt.BorderLayout());
						JLabel ip2 = new JLabel("Master Password:           ");
						msg.add("West", ip2);
						JPasswordField jt = new JPasswordField();
						jt.setColumns(32);
						msg.add("East", jt);
						
						JPasswordField nf = jt;
						
						JPanel msg3 = new JPanel();
						msg3.setLayout(new java.awt.BorderLayout());
						msg3.add("South", msg);
						
						JPanel outerfull = new JPanel();
						outerfull.setLayout(new java.awt.BorderLayout());
						outerfull.add("North", msg3);
						
						final GUIKeyboard kb = new GUIKeyboard();
						kb.setTextComponent(jt);
						final DialogVirtualKeyboardReal dlg = kb.getKeyboard(null);
						outerfull.add("Center",new JLabel(" "));
						
						JPanel np1 = new JPanel();
						
						final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
						jcb.setSelected(false);
						final Container cp1 = dlg.getContentPane();
						cp1.setVisible(false);
						np1.setLayout(new java.awt.BorderLayout());
						np1.add("North",jcb);
						np1.add("South",cp1);
						
						outerfull.add("South",np1);
						
						jt.addFocusListener(new FocusListener() {
							public void focusGained(FocusEvent arg0) {
								dlg.setTextComponent(jt);
							}

							public void focusLost(FocusEvent arg0) {
								
							}
						});
						
						JOptionPane c = new JOptionPane(outerfull);
						// Button indices are fixed: 0 Ok, 1 Cancel, 2 Delete, 3 Backup, 4 Restore,
						// and 5 Sync only when registered, which is why the Sync test checks the
						// length first.
						String buttons[] = {"Ok", "Cancel", "Delete Passwords", "Backup Passwords", "Restore Passwords"};
						
						if (isRegistered()) {
							String[] ns = {"Sync Passwords"};
							buttons = (String[]) ArrayUtility.appendToArray(buttons,ns);
						}
						
						c.setOptions(buttons);
						WindowlessWindow ww = new WindowlessWindow("ES Encrypt Master Password List");
						final JDialog jd2b = c.createDialog(ww, "Provide a master password to decrypt your passwords");
						final BooleanValue result = new BooleanValue(false);
						
						// Enter tries the password against the file at once. Success closes the
						// dialog with result set; a failure shows a retry message and keeps the
						// dialog open.
						nf.addKeyListener(new KeyListener() {
							public void keyPressed(KeyEvent arg0) {
								int keyCode = arg0.getKeyCode();
								
								if (keyCode==KeyEvent.VK_ENTER) {
									String pwd = jt.getText();
									String results = null;
									
									try {
										results = EncryptionUtility.decryptString(finalEnc,pwd);
										result.setValue(true);
										jd2b.dispose();
										ww.dispose();
									} catch (DataResourceException dre) {
										//wrong password.
										GUIEngine.showMessageDialog("Incorrect password.  Please try again.", "Try Again", null, 300, 100, true);
									}
								}
							}

							public void keyReleased(KeyEvent arg0) {
								
							}

							public void keyTyped(KeyEvent arg0) {
								
							}
						});
						
						jcb.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent arg0) {
								if (jcb.isSelected()) {
									cp1.setVisible(true);
									jd2b.getContentPane().validate();
									jd2b.getContentPane().repaint();
									jd2b.pack();
								} else {
									cp1.setVisible(false);
									jd2b.getContentPane().validate();
									jd2b.getContentPane().repaint();
									jd2b.pack();
								}
							}
						});
						
						jd2b.setModal(true);
						jd2b.setVisible(true);
						Object o = c.getValue();
						jd2b.dispose();
						ww.dispose();
						
						// A null value means the window was closed without a button.
						if (o==null) {
							//Dialog closed.
							return false;
						}
						
						final WindowlessWindow ww2 = new WindowlessWindow("ES Encrypt Master Password List");
						
						try {
							if (o != null && (o.equals(buttons[0]) || result.getValue())) {
								pwd = jt.getText();
								String results = null;
								
								try {
									// Only an exception whose message contains the bad-padding
									// text is treated as a wrong password and loops back to the
									// prompt; other decryption errors propagate.
									results = EncryptionUtility.decryptString(enc,pwd);
								} catch (DataResourceException dre) {
									String emsg = dre.getMessage();
									if (emsg != null && emsg.toLowerCase().indexOf("Given final block not properly padded".toLowerCase())>=0) {
										//wrong password.
										GUIEngine.showMessageDialog("Incorrect password.  Please try again.", "Try Again", ww2, 300, 100, true);
										continue;
									} else {
										throw dre;
									}
								}
								
								// The editor returns null when there was no edit or it was
								// cancelled, and the file is then left as it was.
								results = showPasswordText(results);
								
								if (results != null) {
									// A saved list containing both ~** and **~ holds a phrase
									// written back as asterisks. The save is refused and the
									// prompt shown again, leaving the file unchanged.
									if (results.indexOf("~**")>=0 && results.indexOf("**~")>=0) {
										//entire password replaced.  This corrupts the file.  Don't encrypt it.
										GUIEngine.showMessageDialog("There was an error with the masking.  Save aborted to prevent corruption!", "Aborted", ww2, 300, 100, true);
										continue;
									}
									
									enc = EncryptionUtility.encryptString(results,pwd);
									FileUtility.safeWrite(new File(passwordFile),enc.getBytes());
									return true;
								} else {
									return false;
								}
							} else if (o != null && o.equals(buttons[2])) {
								// Delete asks for confirmation. On Ok it shreds the file and
								// restarts the manager, which checks again whether the file
								// exists; on Cancel the loop shows the password prompt again.
								msg = new JPanel();
								msg.setLayout(new java.awt.BorderLayout());
								ip2 = new JLabel("Are you sure you want to permanently delete your passwords?");
								msg.add("Center", ip2);
								
								msg3 = new JPanel();
								msg3.setLayout(new java.awt.BorderLayout());
								msg3.add("South", msg);
								
								c = new JOptionPane(msg3);
								String buttons2[] = {"Ok", "Cancel"};
								c.setOptions(buttons2);
								final JDialog jd2 = c.createDialog(ww2, "Are you sure?");
								jd2.setModal(true);
								jd2.setVisible(true);
								o = c.getValue();
								jd2.dispose();
								
								if (o != null && o.equals(buttons[0])) {
									FileUtility.shred(new File(passwordFile));
									return passwordManager();
								}
							} else if (o != null && o.equals(buttons[3])) {
								// Backup copies the encrypted file, under the same name, into a
								// chosen directory.
								File[] file = chooseFile(ww2,"Select Destination Directory",null,false);
										
								if (file != null && file.length > 0 && file[0] != null) {
									String fp = file[0].getCanonicalPath() + File.separator + "passmgr.txt";
									FileUtility.copy(passwordFile,fp);
									GUIEngine.showMessageDialog("The passmgr.txt file was copied to '" + file[0].getCanonicalPath() + "'", "Passwords Copied", ww2, 200, 100, true);
									return true;
								} 
								
								return false;
							} else if (o != null && o.equals(buttons[4])) {
								// Restore offers files ending in txt and refuses the file
								// currently in use. It checks only that the content decodes as
								// Base64 before copying it over the current list.
								File[] file = chooseFile(ww2,"Select Password File","txt",false,JFileChooser.FILES_ONLY);
								if (file != null && file.length > 0 && file[0] != null) {
									String fp = file[0].getCanonicalPath();
									File fi = new File(passwordFile);
									String fp2 = fi.getCanonicalPath();
									
									// Canonical paths are compared, so two spellings of the same
									// path are caught.
									if (fp.equals(fp2)) {
										GUIEngine.showMessageDialog("That master password file is already being used.  Please select a different one.", "Failure", ww2, 200, 100, true);
										return false;
									}
									
									byte[] bytes = FileUtility.read(fp);
									
									try {
										Base64Utility.decode(new String(bytes));
									} catch (Exception ex) {
										GUIEngine.showMessageDialog("The selected file is either corrupted or not a valid master password list file.", "Failure", ww2, 200, 100, true);
										return false;
									}
									
									FileUtility.copy(fp,passwordFile);
									GUIEngine.showMessageDialog("The master passwords file was restored from '" + file[0].getCanonicalPath() + "'", "Passwords Restored", ww2, 200, 100, true);
									return true;
								}
								
								return false;
							} else if (o != null && buttons.length > 5 && o.equals(buttons[5])) {
								sync();
								return true;
							} else {
								return false;
							}
						} finally {
							ww2.dispose();
						}
					}
			}
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		} finally {
			// Ends the clipboard thread on every exit path, including exceptions.
			stop.setValue(true);
		}
	}
	
	/**
	 * Loops a modal text editor with Done, Encrypt and Decrypt. Encrypt and Decrypt ask for a
	 * password, replace the text with the result and show the editor again with it; Done returns
	 * the current text. A wrong password on decrypt shows a retry message and reopens the editor
	 * with the unchanged ciphertext. Other failures are shown and logged, and the loop continues.
	 */
	public String showTextEncrypt() throws DataResourceException,VetoException {
		
		String txt = "";
		
		while (true) {
			JPanel outerbig = new JPanel();
			JLabel instruct = new JLabel("You can copy/paste text from other programs using Control-C and Control-V.");
			outerbig.setLayout(new java.awt.BorderLayout());
			
			JPanel msg = new JPanel();
			msg.setLayout(new java.awt.BorderLayout());
			JLabel ip2 = new JLabel("Text:           ");
			msg.add("West", ip2);
			
			final JTextArea jt = new JTextArea();
			jt.setAutoscrolls(true);
			jt.setWrapStyleWord(false);
			jt.setColumns(80);
			jt.setRows(20);
			jt.addMouseListener(this);
			jt.addMouseMotionListener(this);
			jt.setText(txt);
			
			JScrollPane jsp = new JScrollPane(jt);
			msg.add("East", jsp);
			
			JPanel msg3 = new JPanel();
			msg3.setLayout(new java.awt.BorderLayout());
			msg3.add("South", msg);
			
			outerbig.add("North",msg3);
			
			JPanel empty = new JPanel();
			empty.add(new JLabel());
			
			outerbig.add("Center", empty);
			outerbig.add("South",instruct);
			
			JPanel outerfull = new JPanel();
			outerfull.setLayout(new java.awt.BorderLayout());
			outerfull.add("North", outerbig);
			
			final GUIKeyboard kb = new GUIKeyboard();
			kb.setTextComponent(jt);
			final DialogVirtualKeyboardReal dlg = kb.getKeyboard(null);
			outerfull.add("Center",new JLabel(" "));
			
			JPanel np1 = new JPanel();
			
			final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
			jcb.setSelected(false);
			final Container cp1 = dlg.getContentPane();
			cp1.setVisible(false);
			np1.setLayout(new java.awt.BorderLayout());
			np1.add("North",jcb);
			np1.add("South",cp1);
			
			outerfull.add("South",np1);
			
			JOptionPane c = new JOptionPane(outerfull);
			String buttons[] = {"Done", "Encrypt", "Decrypt"};
			c.setOptions(buttons);
			WindowlessWindow ww = new WindowlessWindow("ES Encrypt Text");
			final JDialog jd2 = c.createDialog(ww, "ES Encrypt Text - Type in any text to encrypt or decrypt");
			
			JButton okButton = GUIUtility.findButtonWithText(jd2,"Cancel");
			
			if (okButton != null) {
				okButton.setVisible(false);
			}
			
			InputMap im = jt.getInputMap(JComponent.WHEN_FOCUSED);
			ActionMap am = jt.getActionMap();
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"Find");
			am.put("Find",new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (lastPhrase == null) {
						lastPhrase = new StringValue("");
					}
					
					lastFindIndex = showFindDialog(ww,jt,lastPhrase,lastFindIndex,true);
				}
			});
			
			im = jt.getInputMap(JComponent.WHEN_FOCUSED);
			am = jt.getActionMap();
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0),"Find Again");
			am.put("Find Again",new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					boolean news = false;
					
					if (lastPhrase == null) {
						lastPhrase = new StringValue("");
						news = true;
					}
					
					lastFindIndex = showFindDialog(ww,jt,lastPhrase,lastFindIndex,news);
				}
			});
			
			BooleanValue skipCaretChange = new BooleanValue(false);
			
			jcb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					if (jcb.isSelected()) {
						cp1.setVisible(true);
						jd2.getContentPane().validate();
						jd2.getContentPane().repaint();
						jd2.pack();
					} else {
						cp1.setVisible(false);
						jd2.getContentPane().validate();
						jd2.getContentPane().repaint();
						jd2.pack();
					}
				}
			});
			
			jd2.setModal(true);
			jd2.setVisible(true);
			Object o = c.getValue();
			jd2.dispose();
			ww.dispose();
			
			if (o != null) {
				String un = null;
				
				if (o.equals(buttons[0])) {
					txt = jt.getText();
					return txt;
				} else if (o.equals(buttons[1])) {
					//encrypt
					txt = jt.getText();
					// Encrypt asks with a verify field. The result replaces both the area and txt,
					// so the reopened editor shows the ciphertext.
					String password2 = showPromptPassword(true);
					
					try {
						un = EncryptionUtility.encryptString(txt,password2);
						
						txt = un;
						jt.setText(un);
					} catch (Exception ex) {
						GUIEngine.showErrorDialog(ex);
						Engine.log(ex);
					}
				} else if (o.equals(buttons[2])) {
					//decrypt
					txt = jt.getText();
					String password2 = showPromptPassword(false);
					
					try {
						un = EncryptionUtility.decryptString(txt,password2);
						txt = un;
						jt.setText(un);
					} catch (Exception dre) {
						String emsg = dre.getMessage();
						if (emsg != null && emsg.toLowerCase().indexOf("Given final block not properly padded".toLowerCase())>=0) {
							//wrong password.
							GUIEngine.showMessageDialog("Incorrect password.  Please try again.", "Try Again", ww, 300, 100, true);
							continue;
						} else {
							GUIEngine.showErrorDialog(dre);
							Engine.log(dre);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Prompts for a password and returns it, or null when cancelled. Encryption shows a Password
	 * field, a Verify field and a warning. Decryption shows only the Password field, jt3, and
	 * compares it with itself, so only the empty and length checks can fail there. A mismatch
	 * loops; empty input or more than 32 characters throws VetoException.
	 */
	private static String showPromptPassword(final boolean encrypt) throws VetoException {
		String pwd = null;
		
		while (true) {
			JPanel msg = new JPanel();
			msg.setLayout(new java.awt.BorderLayout());
			JLabel ip2 = new JLabel("Verify Password:           ");
			msg.add("West", ip2);
			JPasswordField jt = new JPasswordField();
			jt.setColumns(32);
			JPasswordField nf = jt;
			msg.add("East", jt);
			
			JPanel msg2 = new JPanel();
			msg2.setLayout(new java.awt.BorderLayout());
			JLabel ip3 = new JLabel("Password:           ");
			msg2.add("West", ip3);
			JPasswordField jt3 = new JPasswordField();
			jt3.setColumns(32);
			msg2.add("East", jt3);
			
			JPanel msg3 = new JPanel();
			msg3.setLayout(new java.awt.BorderLayout());
			msg3.add("North",msg2);
			
			JPanel outer = new JPanel();
			outer.setLayout(new java.awt.BorderLayout());
			
			outer.add("North",msg3);
			JLabel inst = null;
			
			inst = new JLabel("WARNING: The data will be permanently lost if you forget the password.");
			inst.setForeground(Color.RED);
			
			// For decryption the warning is hidden, the Verify row is never added, and Enter is
			// listened for on jt3 instead.
			if (!encrypt) {
				inst.setVisible(false);
				nf = jt3;
			}
			
			if (encrypt) {
				msg3.add("South", msg);
			}
			
			outer.add("South", inst);
			
			JPanel outerfull = new JPanel();
			outerfull.setLayout(new java.awt.BorderLayout());
			outerfull.add("North", outer);
			
			final GUIKeyboard kb = new GUIKeyboard();
			kb.setTextComponent(jt);
			final DialogVirtualKeyboardReal dlg = kb.getKeyboard(null);
			outerfull.add("Center",new JLabel(" "));
			
			JPanel np1 = new JPanel();
			
			final JCheckBox jcb = new JCheckBox("Virtual Keyboard");
			jcb.setSelected(false);
			final Container cp1 = dlg.getContentPane();
			cp1.setVisible(false);
			np1.setLayout(new java.awt.BorderLayout());
			np1.add("North",jcb);
			np1.add("South",cp1);
			
			outerfull.add("South",np1);
			
			jt.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent arg0) {
					dlg.setTextComponent(jt);
				}

				public void focusLost(FocusEvent arg0) {
					
				}
			});
			
			jt3.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent arg0) {
					dlg.setTextComponent(jt3);
				}

				public void focusLost(FocusEvent arg0) {
					
				}
			});
			
			JOptionPane c = new JOptionPane(outerfull);
			String buttons[] = {"Ok", "Cancel"};
			c.setOptions(buttons);
			WindowlessWindow ww = new WindowlessWindow("ES Encrypt");
			final JDialog jd2 = c.createDialog(ww, "Provide a password");
			final BooleanValue result = new BooleanValue(false);
			nf.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent arg0) {
					int keyCode = arg0.getKeyCode();
					
					if (keyCode==KeyEvent.VK_ENTER) {
						String pwd = jt3.getText();
						
						if (pwd==null || pwd.length()<=0) {
							GUIEngine.showMessageDialog("Encryption requires a password.", "Please Try Again", null, 300, 100, true);
							pwd = null;
						}
						
						//The verify field is only shown when encrypting.
						String pwd2 = encrypt ? jt.getText() : jt3.getText();
						
						if (pwd2==null || pwd2.length()<=0) {
							GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
							pwd = null;
						}
						
						if (pwd.length()>32) {
							GUIEngine.showMessageDialog("The maximum length allowed is 32 characters.", "Please Try Again", null, 300, 100, true);
							pwd = null;
						}
						
						if (pwd.equals(pwd2)) {
							result.setValue(true);
							jd2.dispose();
							ww.dispose();
						} else {
							GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
							pwd = null;
						}
					}
				}

				public void keyReleased(KeyEvent arg0) {
					
				}

				public void keyTyped(KeyEvent arg0) {
					
				}
			});
			
			jcb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					if (jcb.isSelected()) {
						cp1.setVisible(true);
						jd2.getContentPane().validate();
						jd2.getContentPane().repaint();
						jd2.pack();
					} else {
						cp1.setVisible(false);
						jd2.getContentPane().validate();
						jd2.getContentPane().repaint();
						jd2.pack();
					}
				}
			});
			
			jd2.setModal(true);
			jd2.setVisible(true);
			Object o = c.getValue();
			jd2.dispose();
			ww.dispose();
			
			if (o != null && (o.equals(buttons[0]) || result.getValue())) {
				pwd = jt3.getText();
				
				if (pwd==null || pwd.length()<=0) {
					throw new VetoException("Encryption requires a password.");
				}
				
				//The verify field is only shown when encrypting.
				String pwd2 = encrypt ? jt.getText() : jt3.getText();
				
				if (pwd2==null || pwd2.length()<=0) {
					throw new VetoException("Please re-type the password.  The verify didn't match.");
				}
				
				if (pwd.length()>32) {
					throw new VetoException("The maximum length allowed is 32 characters.");
				}
				
				if (!pwd.equals(pwd2)) {
					GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Try Again", null, 300, 100, true);
				} else {
					break;
				}
			} else {
				pwd = null;
				break;
			}
		}
		
		return pwd;
	}
	
	/**
	 * Asks to confirm permanent deletion. When the type mentions a folder, a subfolder checkbox is
	 * added, pre-ticked only if options holds recursivedefault; main removes that key first, so
	 * there it starts unticked. Ok stores recursive=true when the box is ticked and returns true;
	 * Cancel or closing returns false.
	 */
	private static boolean confirmShred(String type,HashMap options) throws VetoException,DataResourceException {
		JOptionPane c = new JOptionPane();
		String buttons[] = {"Ok", "Cancel"};
		c.setOptions(buttons);
		
		JPanel top = new JPanel();
		top.setLayout(new java.awt.BorderLayout());
		String verb = "Are you sure you want to permanently delete the selected " + type + "?";
		JLabel topi = new JLabel(verb);
		
		JCheckBox opt3 = null;
		
		if (type.toLowerCase().indexOf("folder")>=0) {
			opt3 = new JCheckBox("Process Subfolders (Be Careful!)");
			
			if (options.containsKey("recursivedefault")) {
				opt3.setSelected(true);
			} else {
				opt3.setSelected(false);
			}
			
			JPanel op3 = new JPanel();
			op3.setLayout(new java.awt.BorderLayout());
			op3.add("South", opt3);
			op3.add("North", new JLabel(" "));
			
			JPanel merge = new JPanel();
			merge.setLayout(new java.awt.BorderLayout());
			merge.add("North", topi);
			merge.add("South", op3);
			
			JPanel boti = merge;
			top.add("North", topi);
			top.add("South", boti);
		} else {
			JLabel boti = new JLabel(" ");
			top.add("North", topi);
			top.add("South", boti);
		}
		c.setMessage(top);
		final JDialog jd2 = c.createDialog(null, "Confirm Deletion");
		GUIUtility.setAlwaysOnTop(jd2, true);
		GUIUtility.center(jd2);
		jd2.setModal(true);
		jd2.setVisible(true);
		Object o = c.getValue();
		jd2.dispose();
		
		if (o != null && o.equals(buttons[0])) {
			if (opt3 != null && opt3.isSelected()) {
				options.put("recursive", "true");
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same confirmation for copying, including the subfolder checkbox and the recursive key on Ok.
	 */
	private static boolean confirmCopy(String type,HashMap options) throws VetoException,DataResourceException {
		JOptionPane c = new JOptionPane();
		String buttons[] = {"Ok", "Cancel"};
		c.setOptions(buttons);
		
		JPanel top = new JPanel();
		top.setLayout(new java.awt.BorderLayout());
		String verb = "Are you sure you want to copy the selected " + type + "?";
		JLabel topi = new JLabel(verb);
		
		JCheckBox opt3 = null;
		
		if (type.toLowerCase().indexOf("folder")>=0) {
			opt3 = new JCheckBox("Process Subfolders");
			
			if (options.containsKey("recursivedefault")) {
				opt3.setSelected(true);
			} else {
				opt3.setSelected(false);
			}
			
			JPanel op3 = new JPanel();
			op3.setLayout(new java.awt.BorderLayout());
			op3.add("South", opt3);
			op3.add("North", new JLabel(" "));
			
			JPanel merge = new JPanel();
			merge.setLayout(new java.awt.BorderLayout());
			merge.add("North", topi);
			merge.add("South", op3);
			
			JPanel boti = merge;
			top.add("North", topi);
			top.add("South", boti);
		} else {
			JLabel boti = new JLabel(" ");
			top.add("North", topi);
			top.add("South", boti);
		}
		c.setMessage(top);
		final JDialog jd2 = c.createDialog(null, "Confirm Copy");
		GUIUtility.setAlwaysOnTop(jd2, true);
		GUIUtility.center(jd2);
		jd2.setModal(true);
		jd2.setVisible(true);
		Object o = c.getValue();
		jd2.dispose();
		
		if (o != null && o.equals(buttons[0])) {
			if (opt3 != null && opt3.isSelected()) {
				options.put("recursive", "true");
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Move confirmation: for folders the subfolder box is ticked and disabled, so Ok always
	 * records recursive=true for a type that mentions folders.
	 */
	private static boolean confirmMove(String type,HashMap options) throws VetoException,DataResourceException {
		JOptionPane c = new JOptionPane();
		String buttons[] = {"Ok", "Cancel"};
		c.setOptions(buttons);
		
		JPanel top = new JPanel();
		top.setLayout(new java.awt.BorderLayout());
		String verb = "Are you sure you want to move the selected " + type + "?";
		JLabel topi = new JLabel(verb);
		
		JCheckBox opt3 = null;
		
		if (type.toLowerCase().indexOf("folder")>=0) {
			opt3 = new JCheckBox("Process Subfolders");
			opt3.setSelected(true);
			opt3.setEnabled(false);
			
			JPanel op3 = new JPanel();
			op3.setLayout(new java.awt.BorderLayout());
			op3.add("South", opt3);
			op3.add("North", new JLabel(" "));
			
			JPanel merge = new JPanel();
			merge.setLayout(new java.awt.BorderLayout());
			merge.add("North", topi);
			merge.add("South", op3);
			
			JPanel boti = merge;
			top.add("North", topi);
			top.add("South", boti);
		} else {
			JLabel boti = new JLabel(" ");
			top.add("North", topi);
			top.add("South", boti);
		}
		c.setMessage(top);
		final JDialog jd2 = c.createDialog(null, "Confirm Move");
		GUIUtility.setAlwaysOnTop(jd2, true);
		GUIUtility.center(jd2);
		jd2.setModal(true);
		jd2.setVisible(true);
		Object o = c.getValue();
		jd2.dispose();
		
		if (o != null && o.equals(buttons[0])) {
			if (opt3 != null && opt3.isSelected()) {
				options.put("recursive", "true");
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds File objects from args starting at index 1, skipping the leading mode flag, and
	 * classifies them with the File[] overload.
	 */
	private static String getFileType(String[] args) {
		File[] f = new File[args.length];
		
		for (int x=1;x<args.length;x++) {
			f[x-1] = new File(args[x]);
		}
		
		return getFileType(f);
	}
	
	/**
	 * Classifies a selection for dialog wording; anything that is not a regular file, including a
	 * missing path, counts as a folder. One file gives file, one folder folder, and one of each
	 * file and folder. Several folders and no files give folders, several files and no folders
	 * files. Every other mix, and an empty array, gives files and folders.
	 */
	private static String getFileType(File[] args) {
		String type = null;
		int fileCount = 0;
		int folderCount = 0;
		
		for (int x=0;x<args.length;x++) {
			if (args[x].isFile()) {
				fileCount++;
			} else {
				folderCount++;
			}
		}

		if (fileCount==1 && folderCount<=0) {
			type = "file";
		} else if (fileCount==1 && folderCount==1) {
			type = "file and folder";
		} else if (fileCount<=0 && folderCount==1) {
			type = "folder";
		} else if (fileCount<=0 && folderCount>1) {
			type = "folders";
		} else if (fileCount>1 && folderCount<=0) {
			type = "files";
		} else {
			type = "files and folders";
		}
		
		return type;
	}
	
	/**
	 * Registered means the stored key equals a fresh encryptString of regescryptkey plus the id,
	 * keyed by the id, which requires encryptString to give the same output for the same inputs. A
	 * missing id gives false. A missing stored key makes the comparison throw; the exception is
	 * logged and also yields false.
	 */
	public boolean isRegistered() {
		String loginId = getRegistrationId();
		
		if (loginId != null) {
			try {
				String regkey = EncryptionUtility.encryptString("regescryptkey" + loginId,loginId);
				String rs = getRegistered();
				
				if (!rs.equals(regkey)) {
					return false;
				} else {
					return true;
				}
			} catch (Exception ex) {
				Engine.log(ex);
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Runs the registration exchange through EncryptionUtility.register, which fills sv with the
	 * id. The reply false means an invalid id, and max uses exceeded means the id is used up. Any
	 * other non-null reply without exception in it counts as success, and the key derived as in
	 * isRegistered is saved with the id. A null reply or one mentioning exception is shown as the
	 * error.
	 */
	public void register() throws VetoException,DataResourceException {
		HyperTextTransferProtocol hp = new HyperTextTransferProtocol(null,"http://purchase.example/PurchaseServlet");
		StringValue sv = new StringValue();
		
		String res = EncryptionUtility.register(hp,sv);
		
		if (res != null && res.equalsIgnoreCase("false")) {
			GUIEngine.showErrorDialog("Invalid registration id.","Failure",null);
		} else if (res != null && res.equalsIgnoreCase("max uses exceeded")) {
			GUIEngine.showErrorDialog("The provided registration id has exceeded the allowed number of uses.","Failure",null);
		} else if (res != null && res.toLowerCase().indexOf("exception")<0) {
			String regkey = EncryptionUtility.encryptString("regescryptkey" + sv.getValue(),sv.getValue());
			setRegistered(regkey);
			setRegistrationId(sv.getValue());
			saveProperties();
			
			GUIEngine.showMessage("Registration Complete!", "Success");
		} else {
			GUIEngine.showErrorDialog(res,"Failure",null);
		}
	}
	
	/**
	 * Passes the registration id and the password file's path to EncryptionUtility.sync and shows
	 * any non-empty reply.
	 */
	public void sync() throws VetoException,DataResourceException {
		HyperTextTransferProtocol hp = new HyperTextTransferProtocol(null,"http://purchase.example/PurchaseServlet");
		StringValue sv = new StringValue();
		
		String tranId = getRegistrationId();
		
		String passwordFile = null;
		
		try {
			passwordFile = XMLEngine.getXMLDirectory() + File.separator + "passmgr.txt";
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		
		String res = EncryptionUtility.sync(hp,sv,tranId,passwordFile);
		
		if (res != null && res.length() > 0) {
			GUIEngine.showMessage(res, "Success");
		}
	}
	
	/**
	 * Runs only when the on-start sync setting is on and a registration id exists; a non-empty
	 * reply from EncryptionUtility.checkForSyncFile is shown.
	 */
	public void checkForSyncFile() throws VetoException,DataResourceException {
			boolean checkForSyncOnStart = getCheckForPasswordSyncOnStart();
			
			if (!checkForSyncOnStart) {
				return;
			}
		
			HyperTextTransferProtocol hp = new HyperTextTransferProtocol(null,"http://purchase.example/PurchaseServlet");
			StringValue sv = new StringValue();
			
			String tranId = getRegistrationId();
			
			if (tranId != null && tranId.length() > 0) {
				String passwordFile = null;
				
				try {
					passwordFile = XMLEngine.getXMLDirectory() + File.separator + "passmgr.txt";
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
				
				String res = EncryptionUtility.checkForSyncFile(hp,sv,tranId,passwordFile);
				
				if (res != null && res.length() > 0) {
					GUIEngine.showMessage(res, "Success");
				}
			} 
	}
	
	/**
	 * Entry point: args[0] names the engine and the rest are flags and operands. Flags are
	 * stripped first, then any missing password or path is gathered through choosers and prompts.
	 * args is rebuilt as mode, password or passwords, then canonical paths, and a final dispatch
	 * on args[0] runs the operation. Completed operations exit with 1 after shutDown, usage errors
	 * just return, and any Throwable is printed, shown and ends with exit code -1.
	 */
	public static void main(String[] args) {
			try {
				XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
				SkinLookAndFeelObject.init();
				SkinLookAndFeelObject.setSecureBrivolorSoftwareLookAndFeel();
				
				// No arguments: rerun with a default engine name, then exit 0 for any path in the
				// rerun that only returns.
				if (args==null || args.length < 1) {
					String[] defaultName = {"Encryption Engine"};
					main(defaultName);
					System.exit(0);
				}
				
				LicenseEngine.mp = "ee";
				LicenseEngine.productVersion = EncryptionEngine.getVersion();
				
				final EncryptionEngine ie = new EncryptionEngine(args[0]);
				
				String lftmp = XMLEngine.getXMLDirectory() +
							 File.separator + "logs" +
						     File.separator + "main" + ".log";
				// The log goes to logs/main.log under the XML directory.
				Log.initialize(lftmp);
				SkinLookAndFeelObject.init();
				
				// Drops the engine name, so from here on args holds only flags and operands.
				String[] newargs = new String[args.length-1];
				
				for (int x=0;x<newargs.length;x++) {
					newargs[x] = args[x+1];
				}
				
				// Expired sessions are purged before any prompt can reuse one.
				EncryptionUtility.removeExpiredSessions(ie.getWorkingDirectory(),ie.getSessionExpiration());
				
				args = newargs;

				boolean clean = false;
				int shredPasses = ie.getShredPasses();
				boolean shred = false;
				boolean header = false;
				boolean session = true;
				boolean passwordmanager = false;
				boolean text = false;
				boolean copy = false;
				boolean move = false;
				
				String headerPassword = null;
				String sessionDirectory = null;
				long expireTime = 15 * 60 * 1000;
				
				final ArrayList mt = new ArrayList();
				
				// Removes each recognised flag from args as it is found. -headerpassword also
				// removes the value after it and needs at least one more argument beyond that
				// value; otherwise usage is printed.
				for (int x=0;x<args.length;x++) {
					if (args[x].equalsIgnoreCase("-shred")) {
						shred = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-copy")) {
						copy = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-move")) {
						move = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-clean")) {
						clean = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-text")) {
						text = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-passwordmanager")) {
						passwordmanager = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-session")) {
						session = true;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-nosession")) {
						session = false;
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					} else if (args[x].equalsIgnoreCase("-headerpassword")) {
						header = true;
						
						if (args.length <= (x+2)) {
							System.out.println("Usage: EncryptionEngine -e -headerpassword %headerpassword% %password% %file1% %file2% ...");
							return;
						}
						
						headerPassword = args[x+1];
						args = (String[]) ArrayUtility.removeFromArray(args,x);
						args = (String[]) ArrayUtility.removeFromArray(args,x);
					}
				}
				
				//set these here.
				if (session && sessionDirectory==null) {
					sessionDirectory = ie.getWorkingDirectory();
					
					if (sessionDirectory==null || sessionDirectory.length()<=0) {
						sessionDirectory = FileUtility.getTempDirectory();
					}
					
					expireTime = ie.getSessionExpiration();
				}
				
				// No operation given: after an optional sync check, a menu chooses one. Register
				// and sync exit right away, -text and the file-operation choices set their flags,
				// and the encrypt or decrypt choices become args[0].
				if (args.length <= 0 && !passwordmanager && !shred && !clean && !text && !copy && !move) {
					
					ie.checkForSyncFile();
					
					
					String opt = EncryptionUtility.promptForOption(ie.isRegistered());
					
					if (opt != null) {
						if (opt.equalsIgnoreCase("-register")) {
							ie.register();
							System.exit(0);
							return;
						} else if (opt.equalsIgnoreCase("-syncpasswords")) {
							ie.sync();
							System.exit(0);
							return;
						} else if (opt.equalsIgnoreCase("-text")) {
							text = true;
						} else if (
								opt.equalsIgnoreCase("-e") ||
								opt.equalsIgnoreCase("-clean") ||
								opt.equalsIgnoreCase("-copy") ||
								opt.equalsIgnoreCase("-move") ||
								opt.equalsIgnoreCase("-shred") ||
								opt.equalsIgnoreCase("-d") ||
								opt.equalsIgnoreCase("-dl") ||
								opt.equalsIgnoreCase("-el") ||
								opt.equalsIgnoreCase("-passwordmanager")
							  ) {	 
							if (opt.equalsIgnoreCase("-shred")) {
								shred = true;
							} else if (opt.equalsIgnoreCase("-clean")) {
								clean = true;
							} else if (opt.equalsIgnoreCase("-copy")) {
								copy = true;
							} else if (opt.equalsIgnoreCase("-move")) {
								move = true;
							} else if (opt.equalsIgnoreCase("-passwordmanager")) {
								passwordmanager = true;
							} else {
								args = new String[1];
								args[0] = opt; 
							}
						} 
					}
				} 
				
				// Saved defaults go into options under keys ending in default, and the password
				// prompts receive this map. After a prompt, main reads the keys without that
				// suffix, such as recursive or deleteafter, and saves them back as the new
				// defaults.
				HashMap options = new HashMap();
				
				if (ie.getDeleteAfterEncryptionDefault()) {
					options.put("deleteafterencryptiondefault","true");
				}
				
				if (ie.getOverwriteEncryptionDefault()) {
					options.put("overwriteencryptiondefault","true");
				}
				
				if (ie.getRecursiveDefault()) {
					options.put("recursivedefault","true");
				}
				
				if (ie.getOpenFileAfterDecryption()) {
					options.put("openafterdefault","true");
				}
				
				String op = ie.getOverrideOutputPath();
				
				if (op != null && op.length() > 0) {
					options.put("overrideoutputpathdefault",op);
				}
				
				String fn = null;
				
				// Only a mode or one operand: the rest is gathered interactively. For -d/-dl and
				// -e/-el the result is mode, password, then paths, so encrypting two chosen files
				// gives [-e, pwd, /a, /b]; -re/-rel adds the new password after the old one.
				if (args.length == 1) {
					if (args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-dl")) {
						File[] file = chooseFile(null,"Select to Decrypt",".esenc");
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String type = getFileType(file);
						boolean scrambled = EncryptionUtility.isScrambled(file);
						
						if (file.length == 1) {
							fn = file[0].getName();
						}
						
						String pwd = EncryptionUtility.promptForEncryptionPassword(fn,"ES Decryption",false,options,type,scrambled,session,sessionDirectory,expireTime,mt);
						
						if (pwd == null) {
							return;
						}
						
						if (options.containsKey("recursive")) {
							ie.setRecursiveDefault(true);
						} else {
							ie.setRecursiveDefault(false);
						}
						
						if (options.containsKey("openafter")) {
							ie.setOpenFileAfterDecryption(true);
						} else {
							ie.setOpenFileAfterDecryption(false);
						}
						
						String overrideOutputPath = null;
						
						if (options.containsKey("overrideoutputpath")) {
							overrideOutputPath = (String) options.get("overrideoutputpath");
							ie.setOverrideOutputPath(overrideOutputPath);
						}
						
						ie.saveProperties();
						
						String[] na = new String[2+file.length];
						na[0] = args[0];
						na[1] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[2+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-el")) {
						File[] file = chooseFile(null,"Select to Encrypt",null);
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String type = getFileType(file);
						
						if (file.length == 1) {
							fn = file[0].getName();
						}
						
						String pwd = EncryptionUtility.promptForEncryptionPassword(fn,"ES Encryption",true,options,type,false,session,sessionDirectory,expireTime,mt);
						
						if (pwd == null) {
							return;
						}
						
						if (options.containsKey("deleteafter")) {
							ie.setDeleteAfterEncryptionDefault(true);
						} else {
							ie.setDeleteAfterEncryptionDefault(false);
						}
						
						if (options.containsKey("overwrite")) {
							ie.setOverwriteEncryptionDefault(true);
						} else {
							ie.setOverwriteEncryptionDefault(false);
						}
						
						if (options.containsKey("recursive")) {
							ie.setRecursiveDefault(true);
						} else {
							ie.setRecursiveDefault(false);
						}
						
						ie.saveProperties();
						
						String[] na = new String[2+file.length];
						na[0] = args[0];
						na[1] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[2+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (args[0].equalsIgnoreCase("-re") || args[0].equalsIgnoreCase("-rel")) {
						File[] file = chooseFile(null,"Select to Re-Encrypt",null);
						
						if (file==null || file.length<=0) {
							return;
						}
						
						String type = getFileType(file);
						
						if (file.length == 1) {
							fn = file[0].getName();
						}
						
						String oldpwd = EncryptionUtility.promptForEncryptionPassword(fn,"Old Password",false,options,type,false,session,sessionDirectory,expireTime,mt);
						
						if (oldpwd == null) {
							return;
						}
						
						String pwd = EncryptionUtility.promptForEncryptionPassword(fn,"New Password",true,options,type,false,session,sessionDirectory,expireTime,mt);
						
						if (pwd == null) {
							return;
						}
						
						if (options.containsKey("deleteafter")) {
							ie.setDeleteAfterEncryptionDefault(true);
						} else {
							ie.setDeleteAfterEncryptionDefault(false);
						}
						
						if (options.containsKey("overwrite")) {
							ie.setOverwriteEncryptionDefault(true);
						} else {
							ie.setOverwriteEncryptionDefault(false);
						}
						
						if (options.containsKey("recursive")) {
							ie.setRecursiveDefault(true);
						} else {
							ie.setRecursiveDefault(false);
						}
						
						ie.saveProperties();
						
						String[] na = new String[3+file.length];
						na[0] = args[0];
						na[1] = oldpwd;
						na[2] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[3+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (shred) {
						// With a flag-only operation args[0] is the given path, since the flag
						// itself was removed; shred becomes [-shred, path], and copy or move get
						// the destination from a chooser.
						File[] file = null;
						
						if (args.length <= 0) {
							file = chooseFile(null,"Select to Delete/Shred",null);
						} else {
							file = new File[1];
							file[0] = new File(args[0]);
						}
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String[] na = new String[1+file.length];
						na[0] = "-shred";
						
						for (int x=0;x<file.length;x++) {
							na[1+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (copy) {
						File[] file = null;
						
						if (args.length <= 0) {
							file = chooseFile(null,"Select Source to Copy",null);
						} else {
							file = new File[1];
							file[0] = new File(args[0]);
						}
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String[] na = new String[1+file.length+1];
						na[0] = "-copy";
						
						for (int x=0;x<file.length;x++) {
							na[1+x] = file[x].getCanonicalPath();
						}
						
						File[] dest = chooseFile(null,"Select Destination Directory",null,false,JFileChooser.DIRECTORIES_ONLY);
						
						if (dest == null || dest.length <= 0) {
							return;
						}
						
						na[na.length-1] = dest[0].getCanonicalPath();
						
						args = na;
					} else if (move) {
						File[] file = null;
						
						if (args.length <= 0) {
							file = chooseFile(null,"Select to Move",null);
						} else {
							file = new File[1];
							file[0] = new File(args[0]);
						}
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String[] na = new String[1+file.length+1];
						na[0] = "-move";
						
						for (int x=0;x<file.length;x++) {
							na[1+x] = file[x].getCanonicalPath();
						}
						
						File[] dest = chooseFile(null,"Select Destination Directory",null,false,JFileChooser.DIRECTORIES_ONLY);
						
						if (dest == null || dest.length <= 0) {
							return;
						}
						
						na[na.length-1] = dest[0].getCanonicalPath();
						
						args = na;
					} else if (clean) {
						String[] na = new String[1+args.length];
						na[0] = "-clean";
						
						for (int x=0;x<args.length;x++) {
							na[1+x] = args[x];
						}
						
						args = na;
					} else if (text) {
						String[] na = new String[1+args.length];
						na[0] = "-text";
						
						for (int x=0;x<args.length;x++) {
							na[1+x] = args[x];
						}
						
						args = na;
					} else if (passwordmanager) {
						String[] na = new String[1+args.length];
						na[0] = "-passwordmanager";
						
						for (int x=0;x<args.length;x++) {
							na[1+x] = args[x];
						}
						
						args = na;
					} else {
						System.out.println("Usage: EncryptionEngine -e|-d|-el|-dl|-re|-rel password file");
						return;
					}
				} else if (args.length == 2) {
					// Mode plus one operand: an existing path is processed after a password
					// prompt; otherwise the operand is the password and the files are chosen. An
					// array size of 2 plus the file count holds the mode, the password and every
					// path.
					if (args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-dl")) {
						String pwd = null;
						File[] file = new File[1];
						file[0] = new File(args[1]);
						
						if (file[0].exists()) {
							String type = getFileType(file);
							boolean scrambled = EncryptionUtility.isScrambled(file);
							
							if (file.length == 1) {
								fn = file[0].getName();
							}
							
							pwd = EncryptionUtility.promptForEncryptionPassword(fn,"ES Decryption",false,options,type,scrambled,session,sessionDirectory,expireTime,mt);
							
							if (pwd == null) {
								return;
							}
							
							if (options.containsKey("recursive")) {
								ie.setRecursiveDefault(true);
							} else {
								ie.setRecursiveDefault(false);
							}
							
							if (options.containsKey("openafter")) {
								ie.setOpenFileAfterDecryption(true);
							} else {
								ie.setOpenFileAfterDecryption(false);
							}

							String overrideOutputPath = null;
							
							if (options.containsKey("overrideoutputpath")) {
								overrideOutputPath = (String) options.get("overrideoutputpath");
								ie.setOverrideOutputPath(overrideOutputPath);
							}
							
							ie.saveProperties();
						} else {
							pwd = args[1];
							file = chooseFile(null,"Select to Decrypt",".esenc");
							
							if (file == null) {
								return;
							}
						}
						
						String[] na = new String[args.length + file.length];
						na[0] = args[0];
						na[1] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[2+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-el")) {
						String pwd = null;
						File[] file = new File[1];
						file[0] = new File(args[1]);
						
						if (file[0].exists()) {
							String type = getFileType(file);
							
							if (file.length == 1) {
								fn = file[0].getName();
							}
							
							pwd = EncryptionUtility.promptForEncryptionPassword(fn,"ES Encryption",true,options,type,false,session,sessionDirectory,expireTime,mt);
							
							if (pwd == null) {
								return;
							}
							
							if (options.containsKey("deleteafter")) {
								ie.setDeleteAfterEncryptionDefault(true);
							} else {
								ie.setDeleteAfterEncryptionDefault(false);
							}
							
							if (options.containsKey("overwrite")) {
								ie.setOverwriteEncryptionDefault(true);
							} else {
								ie.setOverwriteEncryptionDefault(false);
							}
							
							if (options.containsKey("recursive")) {
								ie.setRecursiveDefault(true);
							} else {
								ie.setRecursiveDefault(false);
							}
							
							ie.saveProperties();
						} else {
							pwd = args[1];
							file = chooseFile(null,"Select to Encrypt",null);
							
							if (file == null) {
								return;
							}
						}
						
						String[] na = new String[args.length + file.length];
						na[0] = args[0];
						na[1] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[2+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (args[0].equalsIgnoreCase("-re") || args[0].equalsIgnoreCase("-rel")) {
						// For -re with two arguments the new array has one extra slot, 3 plus the
						// file count, for the second password.
						String pwd = null;
						String oldpwd = null;
						File[] file = new File[1];
						file[0] = new File(args[1]);
						
						if (file[0].exists()) {
							String type = getFileType(file);
							
							if (file.length == 1) {
								fn = file[0].getName();
							}
							
							oldpwd = EncryptionUtility.promptForEncryptionPassword(fn,"Old Password",false,options,type,false,session,sessionDirectory,expireTime,mt);
							
							if (oldpwd == null) {
								return;
							}
							
							pwd = EncryptionUtility.promptForEncryptionPassword(fn,"New Password",true,options,type,false,session,sessionDirectory,expireTime,mt);
							
							if (pwd == null) {
								return;
							}
							
							if (options.containsKey("deleteafter")) {
								ie.setDeleteAfterEncryptionDefault(true);
							} else {
								ie.setDeleteAfterEncryptionDefault(false);
							}
							
							if (options.containsKey("overwrite")) {
								ie.setOverwriteEncryptionDefault(true);
							} else {
								ie.setOverwriteEncryptionDefault(false);
							}
							
							if (options.containsKey("overrideoutputpath")) {
								String overrideOutputPath = (String) options.get("overrideoutputpath");
								ie.setOverrideOutputPath(overrideOutputPath);
							}
							
							if (options.containsKey("recursive")) {
								ie.setRecursiveDefault(true);
							} else {
								ie.setRecursiveDefault(false);
							}
							
							ie.saveProperties();
						} else {
							oldpwd = args[1];
							String type = getFileType(file);
							pwd = EncryptionUtility.promptForEncryptionPassword(fn,"New Password",true,options,type,false,session,sessionDirectory,expireTime,mt);
							
							if (pwd == null) {
								return;
							}
							
							file = chooseFile(null,"Select to Encrypt",null);
							
							if (file == null) {
								return;
							}
						}
						
						String[] na = new String[args.length + file.length + 1];
						na[0] = args[0];
						na[1] = oldpwd;
						na[2] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[3+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (shred) {
						// Two operands with a flag-only operation give [-shred, a, b]; for copy
						// and move the last one is the destination.
						String[] na = new String[args.length+1];
						na[0] = "-shred";
						na[1] = args[0];
						na[2] = args[1];
						args = na;
					} else if (copy) {
						String[] na = new String[args.length+1];
						na[0] = "-copy";
						na[1] = args[0];
						na[2] = args[1];
						args = na;
					} else if (move) {
						String[] na = new String[args.length+1];
						na[0] = "-move";
						na[1] = args[0];
						na[2] = args[1];
						args = na;
					} else if (clean) {
						String[] na = new String[1+args.length];
						na[0] = "-clean";
						
						for (int x=0;x<args.length;x++) {
							na[1+x] = args[x];
						}
						
						args = na;
					} else if (text) {
						String[] na = new String[1+args.length];
						na[0] = "-text";
						
						for (int x=0;x<args.length;x++) {
							na[1+x] = args[x];
						}
						
						args = na;
					} else if (passwordmanager) {
						String[] na = new String[1+args.length];
						na[0] = "-passwordmanager";
						
						for (int x=0;x<args.length;x++) {
							na[1+x] = args[x];
						}
						
						args = na;
					} else {
						System.out.println("Usage: EncryptionEngine -e|-d|-el|-dl|-re|-rel password file");
						return;
					}
				} else if (args.length == 3) {
					// -re with three arguments: an existing path gives path, then old password,
					// and the new password is prompted; otherwise they are old and new passwords
					// and the files are chosen. The array holds 4 plus the file count, one more
					// than it fills, and the final -re loop skips the null slot. Three-argument -e
					// and -d pass through unchanged as mode, password, path.
					if (args[0].equalsIgnoreCase("-re") || args[0].equalsIgnoreCase("-rel")) {
						String pwd = null;
						String oldpwd = null;
						File[] file = new File[1];
						file[0] = new File(args[1]);
						
						if (file[0].exists()) {
							String type = getFileType(file);
							
							if (file.length == 1) {
								fn = file[0].getName();
							}
							
							oldpwd = args[2];
							pwd = EncryptionUtility.promptForEncryptionPassword(fn,"New Password",true,options,type,false,session,sessionDirectory,expireTime,mt);
							
							if (pwd == null) {
								return;
							}
							
							if (options.containsKey("deleteafter")) {
								ie.setDeleteAfterEncryptionDefault(true);
							} else {
								ie.setDeleteAfterEncryptionDefault(false);
							}
							
							if (options.containsKey("overwrite")) {
								ie.setOverwriteEncryptionDefault(true);
							} else {
								ie.setOverwriteEncryptionDefault(false);
							}
							
							if (options.containsKey("recursive")) {
								ie.setRecursiveDefault(true);
							} else {
								ie.setRecursiveDefault(false);
							}
							
							ie.saveProperties();
						} else {
							oldpwd = args[1];
							pwd = args[2];
							getFileType(file);
							file = chooseFile(null,"Select to Encrypt",null);
							
							if (file == null) {
								return;
							}
						}
						
						String[] na = new String[args.length + file.length + 1];
						na[0] = args[0];
						na[1] = oldpwd;
						na[2] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[3+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (!(args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-el") || args[0].equalsIgnoreCase("-dl"))) {
						System.out.println("Usage: EncryptionEngine -re|-rel oldpassword newpassword");
						return;
					}
				} else if (args.length == 4) {
					// Four -re arguments are either path, old, new or old, new, path; the array
					// again has unused trailing slots, here two, left null.
					if (args[0].equalsIgnoreCase("-re") || args[0].equalsIgnoreCase("-rel")) {
						String pwd = null;
						String oldpwd = null;
						File[] file = new File[1];
						file[0] = new File(args[1]);
						
						if (file[0].exists()) {
							String type = getFileType(file);
							
							if (file.length == 1) {
								fn = file[0].getName();
							}
							
							oldpwd = args[2];
							pwd = args[3];   
							
							if (options.containsKey("deleteafter")) {
								ie.setDeleteAfterEncryptionDefault(true);
							} else {
								ie.setDeleteAfterEncryptionDefault(false);
							}
							
							if (options.containsKey("overwrite")) {
								ie.setOverwriteEncryptionDefault(true);
							} else {
								ie.setOverwriteEncryptionDefault(false);
							}
							
							if (options.containsKey("recursive")) {
								ie.setRecursiveDefault(true);
							} else {
								ie.setRecursiveDefault(false);
							}
							
							ie.saveProperties();
						} else {
							oldpwd = args[1];
							pwd = args[2];
							file[0] = new File(args[3]);
						}
						
						String[] na = new String[args.length + file.length + 1];
						na[0] = args[0];
						na[1] = oldpwd;
						na[2] = pwd;
						
						for (int x=0;x<file.length;x++) {
							na[3+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (!(args[0].equalsIgnoreCase("-e") || args[0].equalsIgnoreCase("-d") || args[0].equalsIgnoreCase("-el") || args[0].equalsIgnoreCase("-dl"))) {
						System.out.println("Usage: EncryptionEngine -re|-rel oldpassword newpassword");
						return;
					}
				} else if (args.length <= 0) {
					// Only flags given: the sources, and for copy and move the destination, are
					// chosen interactively.
					if (shred) {
						File[] file = chooseFile(null,"Select to Delete/Shred",null);
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String[] na = new String[1+file.length];
						na[0] = "-shred";
						
						for (int x=0;x<file.length;x++) {
							na[1+x] = file[x].getCanonicalPath();
						}
						
						args = na;
					} else if (copy) {
						File[] file = chooseFile(null,"Select Source to Copy",null);
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String[] na = new String[1+file.length+1];
						na[0] = "-copy";
						
						for (int x=0;x<file.length;x++) {
							na[1+x] = file[x].getCanonicalPath();
						}
						
						File[] dest = chooseFile(null,"Select Destination Directory",null,false,JFileChooser.DIRECTORIES_ONLY);
						
						if (dest == null || dest.length <= 0) {
							return;
						}
						
						na[na.length-1] = dest[0].getCanonicalPath();
						
						args = na;
					} else if (move) {
						File[] file = chooseFile(null,"Select Source to Move",null);
						
						if (file == null || file.length <= 0) {
							return;
						}
						
						String[] na = new String[1+file.length+1];
						na[0] = "-move";
						
						for (int x=0;x<file.length;x++) {
							na[1+x] = file[x].getCanonicalPath();
						}
						
						File[] dest = chooseFile(null,"Select Destination Directory",null,false,JFileChooser.DIRECTORIES_ONLY);
						
						if (dest == null || dest.length <= 0) {
							return;
						}
						
						na[na.length-1] = dest[0].getCanonicalPath();
						
						args = na;
					} else if (clean) {
						args = new String[1];
						args[0] = "-clean";
					} else if (text) {
						args = new String[1];
						args[0] = "-text";
					} else if (passwordmanager) {
						args = new String[1];
						args[0] = "-passwordmanager";
					} else {
						System.out.println("Usage: EncryptionEngine -e|-d|-el|-dl|-re|-rel password file");
						return;
					}
				}
				
				// A header password can come back from the password prompt through options when
				// none was given on the command line.
				if (headerPassword == null && options.containsKey("headerpassword")) {
					headerPassword = (String) options.get("headerpassword");
					header = true;
				}
				
				// Encrypts each path with the chosen options; -shred together with -e forces
				// deletion after encryption. setStopped(false) marks the engine running for the
				// tray Stop item, and the tray is cleared even if a file fails. mt, filled by the
				// prompts, goes to waitOnMonitor before shutdown.
				if (args[0].equalsIgnoreCase("-e")) {
					String password = args[1];
					ie.useDemoLicense();
					String[] files = (String[]) ArrayUtility.copyArray(args,2,args.length-2);
					
					boolean deleteafter = false;
					
					if (options.containsKey("deleteafter")) {
						deleteafter = true;
					}
					
					if (shred) {
						deleteafter = true;
					}
					
					boolean overwrite = true;
					
					if (options.containsKey("overwrite")) {
						overwrite = true;
					} else {
						overwrite = false;
					}
					
					int count = 0;
				
					boolean recursive = false;
					
					if (options.containsKey("recursive")) {
						recursive = true;
					} else {
						recursive = false;
					}
					
					ie.setStopped(false);
					
					ie.addToSystemTray("ES Encrypt Encrypting");
					try {
						for (int x=0;x<files.length;x++) {
							int count2 = EncryptionUtility.encryptFile(files[x],password,true,true,deleteafter,true,true,shredPasses,overwrite,recursive,ie,header,headerPassword);
							count += count2;
						}
					} finally {
						ie.clearSystemTray();
					}
					
					// The message names the file when there is one path and otherwise gives the
					// total count returned by the encryptions.
					String msg = String.valueOf(count) + " files encrypted.";
					
					if (files.length == 1) {
						msg = files[0] + " encrypted.";
					}
					
					if (ie.getShowEncryptionCompleteDialog()) {
						GUIEngine.showMessageDialog(msg, "ES Encrypt Completed", null, 200, 100, true);
					}
					System.out.println(msg);
					
					EncryptionUtility.waitOnMonitor(mt);
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-re")) {
					// Re-encryption also honours the saved recursive default and the output
					// override; null entries left by the array building are skipped.
					String oldpwd = args[1];
					String password = args[2];
					ie.useDemoLicense();
					String[] files = (String[]) ArrayUtility.copyArray(args,3,args.length-3);
					
					boolean deleteafter = false;
					
					if (options.containsKey("deleteafter")) {
						deleteafter = true;
					}
					
					if (shred) {
						deleteafter = true;
					}
					
					boolean overwrite = true;
					
					if (options.containsKey("overwrite")) {
						overwrite = true;
					} else {
						overwrite = false;
					}
					
					int count = 0;
				
					boolean recursive = false;
					
					if (options.containsKey("recursive")) {
						recursive = true;
					} else if (options.containsKey("recursivedefault")) {
						recursive = true;
					} else {
						recursive = false;
					}
					
					String overrideOutputPath = null;
					
					if (options.containsKey("overrideoutputpath")) {
						overrideOutputPath = (String) options.get("overrideoutputpath");
					}
					
					ie.setStopped(false);
					
					String s = "ES Encrypt Re-Encrypting";
					
					if (recursive) {
						s = s + " Recursively";
					}
					
					ie.addToSystemTray(s);
					try {
						for (int x=0;x<files.length;x++) {
							if (files[x] != null) {
								int count2 = EncryptionUtility.reencryptFile(files[x],oldpwd,password,true,deleteafter,true,true,shredPasses,overwrite,recursive,ie,header,headerPassword,true,overrideOutputPath);
								count += count2;
							}
						}
					} finally {
						ie.clearSystemTray();
					}
					
					String msg = String.valueOf(count) + " files re-encrypted.";
					
					if (files.length == 1) {
						msg = files[0] + " re-encrypted.";
					}
					
					if (ie.getShowEncryptionCompleteDialog()) {
						GUIEngine.showMessageDialog(msg, "ES Re-Encrypt Completed", null, 200, 100, true);
					}
					
					System.out.println(msg);
					
					EncryptionUtility.waitOnMonitor(mt);
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-d")) {
					// Decryption passes the open-after, recursive and output-override choices, and
					// counts are summed as for encryption.
					String password = args[1];
					String[] files = (String[]) ArrayUtility.copyArray(args,2,args.length-2);
					
					boolean openafter = false;
					
					if (options.containsKey("openafter")) {
						openafter = true;
					}
					
					int count = 0;
				
					boolean recursive = false;
					
					if (options.containsKey("recursive")) {
						recursive = true;
					} else {
						recursive = false;
					}
					
					String overrideOutputPath = null;
					
					if (options.containsKey("overrideoutputpath")) {
						overrideOutputPath = (String) options.get("overrideoutputpath");
					}
					
					ie.setStopped(false);
					
					ie.addToSystemTray("ES Encrypt Decrypting");
					try {
						for (int x=0;x<files.length;x++) {
							int count2 = EncryptionUtility.decryptFile(files[x],password,true,true,true,true,openafter,recursive,ie,headerPassword,false,new ArrayList(),overrideOutputPath);
							count += count2;
						}
					} finally {
						ie.clearSystemTray();
					}
					
					String msg = String.valueOf(count) + " files decrypted.";
					
					if (files.length == 1) {
						msg = files[0] + " decrypted.";
					}
					
					if (ie.getShowDecryptionCompleteDialog()) {
						GUIEngine.showMessageDialog(msg, "ES Decrypt Completed", null, 200, 100, true);
					}
					
					System.out.println(msg);
					
					EncryptionUtility.waitOnMonitor(mt);
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-el")) {
					// Each path names a text list of files, one per line. The list is read as
					// UTF-16 when bytes 2, 4 and 6, or bytes 3, 5 and 7, are zero, and as UTF-8
					// otherwise; carriage returns are dropped. Its lines are spread over eight
					// threads, which encrypt existing files non-recursively and add their counts
					// to iv under its lock.
					String password = args[1];
					final String finalHeaderPassword = headerPassword;
					final boolean finalHeader = header;
					final String[] files = (String[]) ArrayUtility.copyArray(args,2,args.length-2);
					
					final IntValue iv = new IntValue(0);
					final EncryptionEngine me = ie;
					ie.setStopped(false);
					ie.addToSystemTray("ES Encrypt Encrypting");
					
					
					try {
						for (int y=0;y<files.length;y++) {
							String file = files[y];
							byte[] bs = FileUtility.read(file);
							String s = null;
							
							if (bs.length > 8 && (
									(bs[2] == 0 && bs[4] == 0 && bs[6] == 0) ||
									(bs[3] == 0 && bs[5] == 0 && bs[7] == 0)
									)
								) {
								s = new String(bs,"UTF-16");
							} else {
								s = new String(bs,"UTF-8");
							}
							
							s = StringValue.replaceAll(s,"\r","");
							
							String[] toks = StringValue.splitIntoSubstrings(s,"\n");
							
							int tcount = 0;
							
							Thread[] tds = new Thread[8];
							HashMap hm = new HashMap();
							
							final boolean deleteafter;
							
							if (options.containsKey("deleteafter")) {
								deleteafter = true;
							} else {
								deleteafter = false;
							}
							
							final boolean overwrite;
							
							if (options.containsKey("overwrite")) {
								overwrite = true;
							} else {
								overwrite = false;
							}
							
							for (int z=0;z<tds.length;z++) {
								int pos = z;
								ArrayList mine = new ArrayList();
								int recs = toks.length / tds.length;
								int stop = recs * pos + recs;
								
								if (z==tds.length-1 && stop < toks.length) {
									stop = toks.length;
								}
								
								for (int x=(recs*pos);x<stop && x<=toks.length;x++) {
									if (!hm.containsKey(toks[x])) {
										mine.add(toks[x]);
										hm.put(toks[x],toks);
									}
								}
								
								tds[z] = new Thread() {
									public void run() {
										int tcount = 0;
										String[] mz = (String[]) mine.toArray(new String[0]);
										for (int x=0;x<mz.length;x++) {
											

											String fn = mz[x];
											
											if (FileUtility.exists(fn)) {
												
												try {
													boolean recursive = false;
													int count = EncryptionUtility.encryptFile(fn,password,true,true,deleteafter,true,true,shredPasses,overwrite,recursive,me,finalHeader,finalHeaderPassword);
													
													synchronized (iv) {
														int v = iv.getValue();
														v += count;
														iv.setValue(v);
													}
												} catch (ThreadDeath td) {
													return;
												} catch (Throwable t) {
													GUIEngine.showErrorDialog(t);
													Engine.log(t);
												}
											}
										}
									}
								};
							}
							
							for (int z=0;z<tds.length;z++) {
								(tds[z]).start();
							}
							
							final int len = tds.length;
							
							// Spins without sleeping until all eight threads have finished, then
							// moves on to the next list.
							while (true) {
								int tc = 0;
								
								for (int z=0;z<tds.length;z++) {
									if (!tds[z].isAlive()) {
										tc++;
									}
								}
								
								if (tc==len) {
									break;
								}
							}
						}
					} finally {
						ie.clearSystemTray();
					}
					
					ie.useDemoLicense();
					
					if (ie.getShowEncryptionCompleteDialog()) {
						GUIEngine.showMessageDialog(String.valueOf(iv.getValue()) + " files encrypted.", "ES Encrypt Completed", null, 200, 100, true);
					}
					
					System.out.println(String.valueOf(iv.getValue()) + " files encrypted.");
					
					EncryptionUtility.waitOnMonitor(mt);
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-dl")) {
					// Decrypts the files named in each list the same way, appending .esenc to
					// names that lack it and skipping files that do not exist.
					String password = args[1];
					final String finalHeaderPassword = headerPassword;
					final String[] files = (String[]) ArrayUtility.copyArray(args,2,args.length-2);
					
					final IntValue iv = new IntValue(0);
					final EncryptionEngine me = ie;
					ie.setStopped(false);
					ie.addToSystemTray("ES Encrypt Decrypting");
					
					
					try {
						for (int y=0;y<files.length;y++) {
							String file = files[y];
							byte[] bs = FileUtility.read(file);
							String s = null;
							
							if (bs.length > 8 && (
									(bs[2] == 0 && bs[4] == 0 && bs[6] == 0) ||
									(bs[3] == 0 && bs[5] == 0 && bs[7] == 0)
									)
								) {
								s = new String(bs,"UTF-16");
							} else {
								s = new String(bs,"UTF-8");
							}
							
							s = StringValue.replaceAll(s,"\r","");
							
							String[] toks = StringValue.splitIntoSubstrings(s,"\n");
							
							Thread[] tds = new Thread[8];
							HashMap hm = new HashMap();
							
							for (int z=0;z<tds.length;z++) {
								int pos = z;
								ArrayList mine = new ArrayList();
								int recs = toks.length / tds.length;
								int stop = recs * pos + recs;
								
								if (z==tds.length-1 && stop < toks.length) {
									stop = toks.length;
								}
								
								for (int x=(recs*pos);x<stop && x<=toks.length;x++) {
									if (!hm.containsKey(toks[x])) {
										mine.add(toks[x]);
										hm.put(toks[x],toks);
									}
								}
								
								tds[z] = new Thread() {
									public void run() {
										int tcount = 0;
										String[] mz = (String[]) mine.toArray(new String[0]);
										for (int x=0;x<mz.length;x++) {
											String fn = mz[x];
											
											if (!mz[x].endsWith(".esenc")) {
												fn = mz[x] + ".esenc";
											}
											
											if (FileUtility.exists(fn)) {
												
												try {
													int count2 = EncryptionUtility.decryptFile(fn,password,true,true,true,false,false,false,me,finalHeaderPassword);
													
													synchronized (iv) {
														int v = iv.getValue();
														v += count2;
														iv.setValue(v);
													}
													
												} catch (ThreadDeath td) {
													return;
												} catch (Throwable t) {
													GUIEngine.showErrorDialog(t);
													Engine.log(t);
												}
											}
										}
									}
								};
							}
							
							for (int z=0;z<tds.length;z++) {
								(tds[z]).start();
							}
							
							final int len = tds.length;
							
							while (true) {
								int tc = 0;
								
								for (int z=0;z<tds.length;z++) {
									if (!tds[z].isAlive()) {
										tc++;
									}
								}
								
								if (tc==len) {
									break;
								}
							}
							
						}
					} finally {
						ie.clearSystemTray();
					}
					
					if (ie.getShowDecryptionCompleteDialog()) {
						GUIEngine.showMessageDialog(String.valueOf(iv.getValue()) + " files decrypted.", "ES Decrypt Completed", null, 200, 100, true);
					}
					
					System.out.println(String.valueOf(iv.getValue()) + " files decrypted.");
					
					EncryptionUtility.waitOnMonitor(mt);
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-clean")) {
					// Interactive operations: a VetoException from a cancelled prompt is ignored
					// and the engine still shuts down.
					try {
						ie.useDemoLicense();
						ie.cleanFreeSpace();
					} catch (VetoException vex) {
						
					}
					
					ie.shutDown();
					System.exit(1);
				} else if (args[0].equalsIgnoreCase("-text")) {
					try {
						ie.useDemoLicense();
						ie.showTextEncrypt();
					} catch (VetoException vex) {
						
					}
					
					ie.shutDown();
					System.exit(1);
				} else if (args[0].equalsIgnoreCase("-passwordmanager")) {
					try {
						ie.useDemoLicense();
						ie.passwordManager();
					} catch (VetoException vex) {
						
					}
					
					ie.shutDown();
					System.exit(1);
				} else if (args[0].equalsIgnoreCase("-shred")) {
					// Counts files and folders among the paths the same way getFileType does, then
					// confirms; recursivedefault is removed so the subfolder box starts unticked.
					boolean recurs = false;
					String type = "file";
					int fileCount = 0;
					int folderCount = 0;
					
					for (int x=1;x<args.length;x++) {
						if (new File(args[x]).isFile()) {
							fileCount++;
						} else {
							folderCount++;
						}
					}

					if (fileCount==1 && folderCount<=0) {
						type = "file";
					} else if (fileCount==1 && folderCount==1) {
						type = "file and folder";
					} else if (fileCount<=0 && folderCount==1) {
						type = "folder";
					} else if (fileCount<=0 && folderCount>1) {
						type = "folders";
					} else if (fileCount>1 && folderCount<=0) {
						type = "files";
					} else {
						type = "files and folders";
					}
					
					options.remove("recursivedefault");
					boolean confirm = confirmShred(type,options);
				
					if (confirm) {
						ie.useDemoLicense();
						
						if (options.containsKey("recursive")) {
							recurs = true;
						} else {
							recurs = false;
						}
						
						int count = 0;
						ie.setStopped(false);
						ie.addToSystemTray("ES Encrypt Shredding");
						
						final IntValue fd = new IntValue(0);
						
						try {
							for (int x=1;x<args.length;x++) {
									String file = args[x];
									
									File f = new File(file);
									// fd counts files that could not be deleted. A file that still
									// exists after a shred with passes above 0 gets a warning to
									// remove it by hand.
									count += FileUtility.shred(f,shredPasses,recurs,ie,fd);
									
									if (f.exists()) {
										if (f.isFile()) {
											if (shredPasses>0) {
												GUIEngine.showMessageDialog("File contents for '" + file + "' permanently deleted.  However, you may have to manually remove the file after it is no longer in use by other programs.", "ES Shred Warning", null, 200, 100, true);
												System.out.println("File contents for '" + file + "' permanently deleted.  However, you may have to manually remove the file after it is no longer in use by other programs.");
											}
										}
									}
							}
						} finally {
							ie.clearSystemTray();
						}
						
						String s = (count) + " file(s) permanently deleted.";
						int fdi = fd.getValue();
						
						if (fdi > 0) {
							s = s + "  " + fdi + " file(s) failed to delete.  Please make sure the executable has delete permission for the selected files.";
						}
						
						// The summary reports deleted and failed counts; when nothing was deleted,
						// only the failure count is shown.
						if (count > 1) {
							GUIEngine.showMessageDialog(s, "ES Delete/Shred Completed", null, 200, 100, true);
							System.out.println((count) + " file(s) permanently deleted.");
						} else if (count == 1) {
							GUIEngine.showMessageDialog(s, "ES Delete/Shred Completed", null, 200, 100, true);
							System.out.println((count) + " file permanently deleted.");
						} else {
							s = (fdi) + " file(s) failed to delete.  Please make sure the executable has delete permission for the selected files.";
							GUIEngine.showMessageDialog(s, "ES Delete/Shred Completed", null, 200, 100, true);
							System.out.println((count) + " file(s) permanently deleted.");
						}
					}
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-copy")) {
					// The last argument is the destination directory. Each source is copied to
					// destination/name, with directories going through copyDirectory and honouring
					// the subfolder choice.
					boolean recurs = false;
					String type = "file";
					int fileCount = 0;
					int folderCount = 0;
					
					for (int x=1;x<args.length-1;x++) {
						if (new File(args[x]).isFile()) {
							fileCount++;
						} else {
							folderCount++;
						}
					}

					if (fileCount==1 && folderCount<=0) {
						type = "file";
					} else if (fileCount==1 && folderCount==1) {
						type = "file and folder";
					} else if (fileCount<=0 && folderCount==1) {
						type = "folder";
					} else if (fileCount<=0 && folderCount>1) {
						type = "folders";
					} else if (fileCount>1 && folderCount<=0) {
						type = "files";
					} else {
						type = "files and folders";
					}
					
					options.remove("recursivedefault");
					boolean confirm = confirmCopy(type,options);
				
					if (confirm) {
						ie.useDemoLicense();
						
						if (options.containsKey("recursive")) {
							recurs = true;
						} else {
							recurs = false;
						}
						
						int count = 0;
						ie.setStopped(false);
						ie.addToSystemTray("ES Encrypt Copying");
						
						try {
							String dest = args[args.length-1];
							
							for (int x=1;x<args.length-1;x++) {
									String file = args[x];
									File f = new File(file);
									File destf = new File(dest + File.separator + f.getName());
									
									if (f.isDirectory()) {
										FileUtility.copyDirectory(f,destf.getCanonicalPath(),recurs,true);
									} else {
										FileUtility.copy(f,destf);
									}
							}
						} finally {
							ie.clearSystemTray();
						}
						
						String s;
						
						if (fileCount > 0 && folderCount > 0) {
							s = "Folder(s) and File(s) copied.";
							GUIEngine.showMessageDialog(s, "ES Copy Completed", null, 200, 100, true);
							System.out.println(s);
						} else if (fileCount > 0) {
							s = "File(s) copied.";
							GUIEngine.showMessageDialog(s, "ES Copy Completed", null, 200, 100, true);
							System.out.println(s);
						} else {
							s = "Folder(s) copied.";
							GUIEngine.showMessageDialog(s, "ES Copy Completed", null, 200, 100, true);
							System.out.println(s);
						}
					}
					
					ie.shutDown();
					System.exit(1);
					return;
				} else if (args[0].equalsIgnoreCase("-move")) {
					// Moves each source to destination/name without overwriting an existing
					// target; for folders the move confirmation always records recursive.
					boolean recurs = false;
					boolean overwriteDestination = false;
					String type = "file";
					int fileCount = 0;
					int folderCount = 0;
					
					for (int x=1;x<args.length-1;x++) {
						if (new File(args[x]).isFile()) {
							fileCount++;
						} else {
							folderCount++;
						}
					}

					if (fileCount==1 && folderCount<=0) {
						type = "file";
					} else if (fileCount==1 && folderCount==1) {
						type = "file and folder";
					} else if (fileCount<=0 && folderCount==1) {
						type = "folder";
					} else if (fileCount<=0 && folderCount>1) {
						type = "folders";
					} else if (fileCount>1 && folderCount<=0) {
						type = "files";
					} else {
						type = "files and folders";
					}
					
					options.remove("recursivedefault");
					
					boolean confirm = confirmMove(type,options);
				
					if (confirm) {
						ie.useDemoLicense();
						
						if (options.containsKey("recursive")) {
							recurs = true;
						} else {
							recurs = false;
						}
						
						int count = 0;
						ie.setStopped(false);
						ie.addToSystemTray("ES Encrypt Moving");
						
						try {
							String dest = args[args.length-1];
							
							for (int x=1;x<args.length-1;x++) {
									String file = args[x];
									File f = new File(file);
									File destf = new File(dest + File.separator + f.getName());
									
									FileUtility.move(f,destf,overwriteDestination);
							}
						} finally {
							ie.clearSystemTray();
						}
						
						String s;
						
						if (fileCount > 0 && folderCount > 0) {
							s = "Folder(s) and File(s) moved.";
							GUIEngine.showMessageDialog(s, "ES Move Completed", null, 200, 100, true);
							System.out.println(s);
						} else if (fileCount > 0) {
							s = "File(s) moved.";
							GUIEngine.showMessageDialog(s, "ES Move Completed", null, 200, 100, true);
							System.out.println(s);
						} else {
							s = "Folder(s) moved.";
							GUIEngine.showMessageDialog(s, "ES Move Completed", null, 200, 100, true);
							System.out.println(s);
						}
					}
					
					ie.shutDown();
					System.exit(1);
					return;
				} else {
					System.out.println("Usage: EncryptionEngine -e|-d|-el|-dl|-re|-rel password file");
					return;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				GUIEngine.showErrorDialog(t);
				System.exit(-1);
				return;
			}
		}
	
	/**
	 * hasNewVersion strips this string and compares it part by part with the remote version.
	 */
	public static String getVersion() {
		return "1.4.2";
	}
}
