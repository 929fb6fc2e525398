/*
 * Watches the system clipboard and hands new content to a printer driver engine or printer driver
 * launcher engine named in this engine's configuration. Each checkClipboard call sees which
 * flavors are present and picks one by priority: file list, then HTML, then text, then image. It
 * skips content that matches what was last seen, can ask the user first, and passes file names to
 * the target engine, writing HTML, text or a BMP-encoded image to a temp file beforehand. Settings
 * live in a ClipboardMonitorEngineInitializer reached through getProperties. The tray menu drives
 * settings, the enable/disable toggle and shutdown through actionPerformed, and main builds the
 * engine from XML and runs the monitor on the calling thread.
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
import com.brivolor.exception.DataResourcePrimaryFunctionException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.imaging.JAIEncoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.memory.ClipboardUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This engine monitors the clipboard and passes its contents
 * (an image, HTML, text or a file list) to a PrinterDriverEngine
 * or a PrinterDriverLauncherEngine.
 */
public class ClipboardMonitorEngine 
extends DistributedEngine
implements ClipboardOwner, ActionListener, MouseListener
{

  /**
   * Set to true just before checkClipboard clears or rewrites the clipboard, and set back to false
   * by lostOwnership when another owner takes the clipboard.
   */
  private boolean owner = false;

  /**
   * Last file list seen by checkClipboard; a new list is captured only if it differs from this one
   * as a set of files. Unlike lastHtml and lastText, clearing the clipboard after capture does not
   * reset it.
   */
  private File[] lastFiles = null;
  /**
   * Last HTML and text read from the clipboard, used to skip repeats. Both are reset to null when
   * the clipboard is cleared after a capture, so copying the same content again is captured again.
   */
  private String lastHtml = null;
  private String lastText = null;

  /**
   * No param constructor.
   */
  public ClipboardMonitorEngine() {
    super();
  }

  /**
   * Creates a new ClipboardMonitorEngine instance.
   * The instance is created based on the parameters in the XML file with the specified name.
   *
   * @param name
   * @exception InitializeException
   * @see com.brivolor.engine.XMLEngine
   * @see com.brivolor.engine.EngineInitializer
   */
  public ClipboardMonitorEngine(String name) throws InitializeException {
    super(name);
  }

  /**
   * Creates a new ClipboardMonitorEngine instance.
   * The instance is created based on the provided XML string.
   *
   * @param name
   * @param xmlString
   * @exception InitializeException
   * @see com.brivolor.engine.XMLEngine
   * @see com.brivolor.engine.EngineInitializer
   */
  public ClipboardMonitorEngine(String name, String xmlString) throws InitializeException {
    super(name, xmlString);
  }

  /**
   * Creates a new ClipboardMonitorEngine instance.
   * The instance is created based on the parameters in the provided EngineInitializer.
   *
   * @param name
   * @param ei
   * @exception InitializeException
   * @see com.brivolor.engine.XMLEngine
   * @see com.brivolor.engine.EngineInitializer
   */
  public ClipboardMonitorEngine(String name, DistributedEngineInitializer ei) throws InitializeException {
    super(name, ei);
  }

  /**
   * Supplies the initializer type that every property accessor below casts getProperties() to. The
   * GUI class name is set to null so no GUI class is named in the default configuration.
   */
  protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
    ClipboardMonitorEngineInitializer ei;
    ei = new ClipboardMonitorEngineInitializer(name);
    ei.setGUIClassName(null);
    return ei;
  }

  /**
   * Each accessor in this group casts getProperties() to ClipboardMonitorEngineInitializer and
   * reads or writes one setting. A properties object of any other type makes the cast throw
   * ClassCastException.
   */
  public void setPrinterDriverEngineName(String value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setPrinterDriverEngineName(value);
  }

  public String getPrinterDriverEngineName() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getPrinterDriverEngineName();
  }

  public void setConfirmClipboardCapture(boolean value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setConfirmClipboardCapture(value);
  }

  public boolean getConfirmClipboardCapture() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getConfirmClipboardCapture();
  }

  public void setShowSystemTrayIcon(boolean value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setShowSystemTrayIcon(value);
  }

  public boolean getShowSystemTrayIcon() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getShowSystemTrayIcon();
  }

  public void setClearClipboardAfterCapture(boolean value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setClearClipboardAfterCapture(value);
  }

  public boolean getClearClipboardAfterCapture() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getClearClipboardAfterCapture();
  }

  public void setCaptureHtml(boolean value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setCaptureHtml(value);
  }

  public boolean getCaptureHtml() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getCaptureHtml();
  }

  public void setCaptureText(boolean value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setCaptureText(value);
  }

  public boolean getCaptureText() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getCaptureText();
  }

  public void setCaptureFiles(boolean value) {
    ((ClipboardMonitorEngineInitializer) getProperties()).setCaptureFiles(value);
  }

  public boolean getCaptureFiles() {
    return((ClipboardMonitorEngineInitializer) getProperties()).getCaptureFiles();
  }

  public void mouseReleased(MouseEvent e) {

  }

  public void mouseClicked(MouseEvent e) {

  }

  public void mouseEntered(MouseEvent e) {

  }

  public void mouseExited(MouseEvent e) {

  }

  /**
   * Only a left-button press opens the settings dialog. Errors are logged and not passed on,
   * because this runs on the AWT event thread.
   */
  public void mousePressed(MouseEvent e) {
    if (e.getButton() == MouseEvent.BUTTON1) {
      try {
        showPropertiesDialog();
      } catch (Throwable t) {
        log(t, "error");
      }
    }
  }

  /**
   * Commands are compared with equalsIgnoreCase, so the tray item created with the command
   * "Disable" still matches the "disable" branch. A null command is ignored.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    if (command != null) {
      // right click menu, settings item
      if (command.equalsIgnoreCase("settings")) {
        try {
          showPropertiesDialog();
        } catch (Throwable t) {
          log(t, "error");
        }
      }
      // right click menu, disable item
      else if (command.equalsIgnoreCase("disable")) {
        // The same menu item is toggled in place: its label and action command are swapped, so the
        // next click takes the opposite branch.
        Object source = e.getSource();
        if (source instanceof MenuItem) {
          MenuItem menuItem = (MenuItem) source;
          menuItem.setLabel("Enable");
          menuItem.setActionCommand("enable");
        }
        try {
          disableCapturing();
        } catch (Throwable t) {
          log(t, "error");
        }

      }
      // right click menu, enable item
      else if (command.equalsIgnoreCase("enable")) {
        Object source = e.getSource();
        if (source instanceof MenuItem) {
          MenuItem menuItem = (MenuItem) source;
          menuItem.setLabel("Disable");
          menuItem.setActionCommand("disable");
        }
        try {
          enableCapturing();
        } catch (Throwable t) {
          log(t, "error");
        }

      }
      // right click menu, shutdown item
      else if (command.equalsIgnoreCase("shutdown")) {
        // System.exit(1) sits in finally, so the process ends even if shutDown throws an unchecked
        // exception; only DataResourceException is logged first.
        try {
          shutDown();
        } catch (DataResourceException des) {
          log(des, "error");
        } finally {
          System.exit(1);
        }
      }

    }
  }

  /**
   * The tray id returned by addToSystemTray is not kept here. When the icon is turned off, or the
   * tray is unsupported, nothing is added.
   */
  protected void initializeCallback() throws InitializeException {
    addToSystemTray();
  }

  protected void shutDownCallback() throws DataResourceException {
    // Tray removal errors are swallowed so that the superclass shutdown callback still runs.
    try {
      clearSystemTray();
    } catch (Throwable t) {
    }
    super.shutDownCallback();
  }

  /**
   * Posts a message on the given tray icon only when the icon setting is on. Any failure is
   * silently ignored, so callers never see an exception from it.
   */
  public final void updateSystemTray(int trayId, String caption, String text) {
    try {
      if (getShowSystemTrayIcon()) {
        com.brivolor.gui.awt.SystemTrayUtility.setMessage(trayId, caption, text, 1);
      }
    } catch (Throwable t) {

    }
  }

  /**
   * Builds the three-item popup menu and registers this engine as the listener for the menu and
   * the icon. It returns the tray id, or -1 when the tray is unsupported, when the icon resource
   * cannot be read, or when anything throws; the throw is logged.
   */
  private final static int addToSystemTrayStatic(ClipboardMonitorEngine engine) {
    try {
      if (!com.brivolor.gui.awt.SystemTrayUtility.isSupported()) {
        return -1;
      }
      java.awt.Image image = null;
      PopupMenu popupMenu = new PopupMenu();

      // add system tray right-click menu items:
      java.awt.MenuItem menuItem = new java.awt.MenuItem();
      menuItem.setActionCommand("settings");
      menuItem.addActionListener(engine);
      menuItem.setLabel("Settings");
      popupMenu.add(menuItem);
      // add system tray right-click menu items:
      menuItem = new java.awt.MenuItem();
      menuItem.setActionCommand("Disable");
      menuItem.addActionListener(engine);
      menuItem.setLabel("Disable");
      popupMenu.add(menuItem);

      // add system tray right-click menu items:
      menuItem = new java.awt.MenuItem();
      menuItem.setActionCommand("shutdown");
      menuItem.addActionListener(engine);
      menuItem.setLabel("Shutdown");
      popupMenu.add(menuItem);


      ResourceReader resourceReader = new ResourceReader("/images/clipboard.png");
      byte[] bytes = resourceReader.getBytes();
      if (bytes != null) {
        // ImageIO.read returns null when no reader handles the bytes, so image can be null here
        // and is still passed on to addToSystemTray.
        image = decodeAsBuffered(bytes);
      } else {
        return -1;
      }



      int trayId = com.brivolor.gui.awt.SystemTrayUtility.addToSystemTray(image, "ES Clipboard Monitor Engine", popupMenu, engine);
      com.brivolor.gui.awt.SystemTrayUtility.setToolTip(trayId, "ES Clipboard Monitor Engine");


      return trayId;
    } catch (Throwable t) {
      Engine.log(t);
    }
    return -1;
  }

  /**
   * Decodes an in-memory image with ImageIO and rewraps an IOException as ImageException, keeping
   * its message and cause.
   */
  private final static java.awt.image.BufferedImage decodeAsBuffered(byte[] bytes) throws ImageException {
    try {
      java.io.InputStream stream = ArrayUtility.byteArrayToInputStream(bytes);
      return javax.imageio.ImageIO.read(stream);
    } catch (IOException e) {
      throw new ImageException(e.getMessage(), e);
    }
  }

  /**
   * Returns the tray id, or -1 without touching the tray when the show-tray-icon setting is false.
   */
  public final int addToSystemTray() {
    if (getShowSystemTrayIcon()) {
      return addToSystemTrayStatic(this);
    }
    return -1;
  }

  public final void clearSystemTray() {
    if (getShowSystemTrayIcon()) {
      clearSystemTrayStatic();
    }
  }

  private final static void clearSystemTrayStatic() {
    try {
      com.brivolor.gui.awt.SystemTrayUtility.clear();
    } catch (Throwable t) {
    }
  }

  /**
   * Opens the settings of the configured target engine rather than of this engine. It uses the
   * registered instance when there is one. Otherwise it builds a new engine from <XML
   * directory>/<name>.xml, choosing the class from the initializer type found in that file.
   */
  public void showPropertiesDialog() throws DataResourceException {
    
    ClipboardMonitorEngineInitializer ei = (ClipboardMonitorEngineInitializer) getProperties();
    
    String pe = ei.getPrinterDriverEngineName();
    Engine e = EngineRegistry.getEngine(pe);
    if (e == null) {
      try {
       String dir = XMLEngine.getXMLDirectory();
        EngineInitializer pi = XMLEngine.getEngineInitializerFromXMLFile(dir + File.separator + pe + ".xml");
        if (pi instanceof com.brivolor.storage.PrinterDriverEngineInitializer) {
          e = new PrinterDriverEngine(pe);
        } else if (pi instanceof com.brivolor.storage.PrinterDriverLauncherEngineInitializer) {
          e = new PrinterDriverLauncherEngine(pe);
        } else {
          // This exception is thrown inside the try, so the catch below wraps it again in a
          // DataResourceException that keeps the same message.
          throw new com.brivolor.exception.DataResourceException("\'" + pe + "\' is not a valid PrinterDriverEngine or PrinterDriverLauncherEngine.");
        }
      } catch (Throwable ie) {
        throw new com.brivolor.exception.DataResourceException(ie.getMessage(), ie);
      }

    }
    // A registered engine of any other type falls through both branches, and the method returns
    // without showing anything.
    if (e instanceof PrinterDriverEngine) {
      PrinterDriverEngine pde = (PrinterDriverEngine) e;
      pde.showPropertiesDialog();

    } else if (e instanceof PrinterDriverLauncherEngine) {
      PrinterDriverLauncherEngine pdle = (PrinterDriverLauncherEngine) e;
      try {
        pdle.showSettings();
      } catch (VetoException ve) {
        throw new DataResourceException(ve.getMessage(), ve);
      }

    }
  }

  /**
   * With synchronous true, run() is called directly, so the caller's thread is used and the call
   * blocks for as long as the monitor's run method runs. With false, a separate thread is started
   * and the call returns at once.
   */
  public void startClipboardMonitor(boolean synchronous) throws DataResourceException {
    
    ClipboardMonitorThread cmt = new ClipboardMonitorThread(this);
    if (synchronous) {
      cmt.run();
    } else {
      cmt.start();
    }
  }

  /**
   * Same as checkClipboard(false): the confirmation dialog is shown if the confirm setting is on.
   */
  public void checkClipboard() throws DataResourceException {
    checkClipboard(false);
  }
  
  /**
   * Checked at the top of checkClipboard before the lock is taken, so a disabled engine returns
   * without reading the clipboard. The tray menu toggles it.
   */
  private boolean disabled = false;
  
    public void disableCapturing() {
      disabled = true;
    }
  
    public void enableCapturing() {
      disabled = false;
    }  

  /**
   * Checks the clipboard for new contents and passes them to the configured printer driver engine.
   * If dontAsk is true, no confirmation dialog is shown.
   *
   * @throws com.brivolor.exception.DataResourceException
   */
  public void checkClipboard(boolean dontAsk) throws DataResourceException {
    if (disabled) {
      return;
    }
    // Holding the lock on this engine keeps concurrent checks from interleaving their reads and
    // updates of the last-seen fields and their clipboard rewrites.
    synchronized (this) {

      boolean hasImage = ClipboardUtility.containsImage();
      boolean hasText = ClipboardUtility.containsText();
      boolean hasHTML = ClipboardUtility.containsHTML();
      boolean hasFiles = ClipboardUtility.containsFileList();
      String html = null;
      String text = null;
      File[] files = null;

      // With none of the four flavors present, nothing runs and the method ends.
      if (hasImage || hasText || hasHTML || hasFiles) {
        if (hasFiles) {
          try {
            files = ClipboardUtility.getFileList();

            // The two lists count as the same when their lengths match and every new entry equals
            // some old entry, so order is ignored. For example, [b, a] after [a, b] returns
            // without capturing. A null list returns at once.
            if (files != null && lastFiles != null) {
              boolean same = true;
              if (files.length == lastFiles.length) {
                for (int i = 0; i < files.length; i++) {
                  boolean found = false;
                  for (int j = 0; j < lastFiles.length; j++) {
                    if (files[i].equals(lastFiles[j])) {
                      found = true;
                      break;
                    }
                  }
                  if (!found) {
                    same = false;
                    break;
                  }
                }

              } else {
                same = false;
              }
              if (same) {
                return;
              }
            } else if (files == null) {
              return;
            }

            // The list is remembered before the capture-files setting is applied, so a list that
            // is not captured is still not seen as new next time.
            lastFiles = files;

          } catch (java.io.IOException ioe) {
            // A read failure is only printed. files keeps whatever was assigned before the throw,
            // usually null, so HTML or text can still be picked up.
            System.out.println(ioe.getMessage());
          } catch (java.awt.datatransfer.UnsupportedFlavorException ioe) {
            System.out.println(ioe.getMessage());
          }
          // With file capture off, files is nulled, and the HTML and text branches below can then
          // run.
          if (!getCaptureFiles()) {
            files = null;
          }
        }
        // HTML is considered only when no file list was kept. The same HTML as last time ends the
        // check, and the capture-html setting is applied only after lastHtml is updated.
        if (hasHTML && (files == null)) {
          try {
            html = ClipboardUtility.getHtml();
             if (lastHtml != null && lastHtml.equals(html)) {
              return;
            }
           lastHtml = html;
          } catch (java.io.IOException ioe) {
            System.out.println(ioe.getMessage());
          } catch (java.awt.datatransfer.UnsupportedFlavorException ioe) {
            System.out.println(ioe.getMessage());
          }
          if (!getCaptureHtml()) {
            html = null;
          }
        }
        // Text is tried only when neither files nor HTML were kept; the repeat check and setting
        // order match the HTML branch.
        if (hasText && (html == null && files == null)) {
          try {
            text = ClipboardUtility.getText();
             if (lastText != null && lastText.equals(text)) {
              return;
            }
                       lastText = text;
          } catch (java.io.IOException ioe) {
            System.out.println(ioe.getMessage());
          } catch (java.awt.datatransfer.UnsupportedFlavorException ioe) {
            System.out.println(ioe.getMessage());
          }
                  if (!getCaptureText()) {
                    text = null;
                  }          
        }
        
        // Reached when an image is present and nothing else was kept. This check pairs with the
        // replaceCompatibleImageClipboardData calls below, which put the captured image back on
        // the clipboard.
        if (hasImage && (html == null && text == null && files == null)) {
          if (ClipboardUtility.isCompatibleImageClipboardData()) {
            //previously processed clipboard data, do not reprocess.
            return;
          }
        }
        // Without an image, and with every other flavor dropped by a repeat check, read failure or
        // setting, there is nothing to send.
        if (!hasImage && (text == null && html == null && files == null)) {
          return;
        }
        // The label follows the presence flags in the same priority order as the capture: files,
        // then HTML, then text, then image.
        if (getConfirmClipboardCapture() && !dontAsk) {
          Object[] options = {"OK", "CANCEL"};
          java.awt.Component parent = null;
          JLabel panel = null;
          if (hasFiles) {
            panel = new JLabel("Do you want to process the file(s) captured to the clipboard?");
          } else if (hasHTML) {
            panel = new JLabel("Do you want to process the HTML captured to the clipboard?");
          } else if (hasText) {
            panel = new JLabel("Do you want to process the text captured to the clipboard?");
          } else {
            panel = new JLabel("Do you want to process the image captured to the clipboard?");
          }
          JOptionPane optionPane = new JOptionPane(panel);
          optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
          optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
          optionPane.setOptions(options);
          optionPane.setInitialValue(options[0]);

          // The dialog is forced always-on-top, and setVisible blocks until the user answers,
          // because a JOptionPane dialog is modal.
          JDialog dialog = optionPane.createDialog(null, "ES Clipboard Monitor Image Capture");
          com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(dialog, true);
          dialog.setVisible(true);

          Object value = optionPane.getValue();
          dialog.dispose();

          // result mirrors JOptionPane codes: OK_OPTION is 0. Picking "OK" gives 0, while "CANCEL"
          // or closing the window leaves it at 1, and the capture is abandoned.
          int result = 1;
          if (value != null && value.equals(options[0])) {
            result = 0;
          }
          if (result != JOptionPane.OK_OPTION) {
            // since we replaced the clipboard contents, put back the original contents:
            try {
              // The image is written back only in the pure-image case; the other flavors are left
              // on the clipboard untouched.
              if (hasImage && !hasText && !hasHTML && !hasFiles) {
                            java.awt.Image res = (java.awt.Image) ClipboardUtility.getRawClipboardData();
                        ClipboardUtility.replaceCompatibleImageClipboardData(res, this);
              }
            } catch (Throwable t) {
              log(t, "error");
            }
            return; // abort
          }
        }

        Serializable imageBytes = null;
        try {
          // A DataResourceException from useDemoLicense stops the capture: the image is put back,
          // the error is shown to the user, and the method returns. A failure while putting the
          // image back is thrown instead, and then the dialog is not shown.
          useDemoLicense();
        } catch (DataResourceException dre) {
          // since we replaced the clipboard contents, put back the original contents:
          try {
            if (hasImage && !hasText && !hasHTML && !hasFiles) {
                          java.awt.Image res = (java.awt.Image) ClipboardUtility.getRawClipboardData();
                      ClipboardUtility.replaceCompatibleImageClipboardData(res, this);
            }
          } catch (Throwable t) {
            throw new DataResourceException(t.getMessage(), t);
          }

          GUIEngine.showErrorDialog(dre);
          return; // abort due to demo limitation.
        } // end catch
        boolean clear = getClearClipboardAfterCapture();
        // Ownership is claimed before clearing or replacing the clipboard; lostOwnership flips it
        // back when another owner writes later.
        setOwner(true);
        try {
          // For an image, the clipboard is either cleared or given the image back through
          // replaceCompatibleImageClipboardData. The image is then encoded as BMP bytes, which are
          // what gets written to the temp file.
          if (hasImage && (html == null && text == null && files == null)) {
            java.awt.image.BufferedImage res = (java.awt.image.BufferedImage) ClipboardUtility.getRawClipboardData();
           
            if (clear) {
                            ClipboardUtility.clearClipboard();            
            } else {
                ClipboardUtility.replaceCompatibleImageClipboardData(res, this);
            }
            imageBytes = JAIEncoderUtility.encode(res, ImageFormat.BMP);
          } else {
            // For files, HTML or text, the only clipboard change is the optional clear. The
            // last-seen HTML and text are reset so identical content copied later is captured
            // again.
            if (clear) {
              ClipboardUtility.clearClipboard();
              lastHtml = null;
              lastText = null;
            }
          }
        } catch (Throwable t) {
          // Any failure while reading, clearing, rewriting or encoding is rethrown as
          // DataResourceException with the original cause.
          throw new DataResourceException("An error occurred while attempting to retrieve from the clipboard: " + t.getMessage(), t);
        }

        byte imageBytesArray[] = null;
        // imageBytes is used only on the image path. If encoding did not give a byte array, the
        // capture fails with a DataResourceException.
        if ((html != null) || (text != null) || (files != null)) {
          // text or files have been processed
        } else if (imageBytes instanceof byte[]) {
          imageBytesArray = (byte[]) imageBytes;
        } else {
          throw new DataResourceException("The clipboard did not contain a valid image.");
        }

        if ((html == null && text == null && files == null)) {
          // image bytes were already set above
        } else if (files == null) {
          if (html != null) {
            imageBytesArray = html.getBytes();
          } else if (text != null) {
            imageBytesArray = text.getBytes();
          }
        }
        String pe = this.getPrinterDriverEngineName();
        // A null target name fails here, after the clipboard may already have been cleared or
        // rewritten above.
        if (pe == null) {
          throw new DataResourceException("There is no Printer Driver Engine name set for the Clipboard Engine.");
        }
        // A registered target engine is restarted before use. Otherwise a new one is built from
        // <XML directory>/<name>.xml in the same way as showPropertiesDialog, and that new engine
        // is not restarted.
        Engine e = EngineRegistry.getEngine(pe);
        if (e instanceof PrinterDriverEngine) {
          PrinterDriverEngine pde = (PrinterDriverEngine) e;
          pde.restart();
        } else if (e instanceof PrinterDriverLauncherEngine) {
          PrinterDriverLauncherEngine pde = (PrinterDriverLauncherEngine) e;
          pde.restart();
        } else {
          try {
           String dir = XMLEngine.getXMLDirectory();
            EngineInitializer pi = XMLEngine.getEngineInitializerFromXMLFile(dir + File.separator + pe + ".xml");
            if (pi instanceof PrinterDriverEngineInitializer) {
              e = new PrinterDriverEngine(pe);
            } else if (pi instanceof PrinterDriverLauncherEngineInitializer) {
              e = new PrinterDriverLauncherEngine(pe);
            } else {
              throw new com.brivolor.exception.DataResourceException("\'" + pe + "\' is not a valid PrinterDriverEngine or PrinterDriverLauncherEngine.");
            }
          } catch (Throwable ie) {
            throw new com.brivolor.exception.DataResourceException(ie.getMessage(), ie);
          }

        }

        String fn = null;

        // Only image, HTML or text content gets a temp file; fn stays null for file lists, and
        // that null is what later decides whether anything is deleted.
        if (files == null) {
          // write the bytes to a temporary file
          fn = com.brivolor.io.FileUtility.getTempFileName();

          try {
            com.brivolor.io.FileUtility.write(fn, imageBytesArray);
          } catch (IOException ioe) {
            throw new com.brivolor.exception.DataResourceException("An error occurred while trying to write the temp file \'" + fn + "\':" + ioe.getMessage(), ioe);
          } catch (Throwable ioe) {
            throw new com.brivolor.exception.DataResourceException("An error occurred while trying to write the temp file \'" + fn + "\':" + ioe.getMessage(), ioe);
          }
        }

        String fileNames[] = null;

        if (fn != null) {
          fileNames = new String[1];
          fileNames[0] = fn;
        } else {
          // deal with canonical path settings if we have Files already:
          int count = 0;
          // Plain files are sent as canonical paths. A directory is replaced by the files getFiles
          // returns for it, and the array grows by subFiles.length - 1 because the directory's own
          // slot is reused. For example, [f1, d, f2] with three files under d grows from 3 to 5
          // slots, filled f1, the three subfiles, then f2.
          fileNames = new String[files.length];
          for (int i = 0; i < files.length; i++) {
            try {
              if (!files[i].isDirectory()) {
                fileNames[count] = files[i].getCanonicalPath();
                count ++;
              } else {
                // directory, try to print subfiles as well:
                java.io.File[] subFiles = com.brivolor.io.FileUtility.getFiles(files[i], (byte) 0, true);
                if (subFiles != null && subFiles.length > 0) {
                  // grow the array; the directory's own slot is reused
                  fileNames = (String[]) com.brivolor.io.ArrayUtility.changeArraySizeTo(fileNames, fileNames.length + subFiles.length -1);
                  for (int k = 0; k < subFiles.length; k ++) {
                    fileNames[count] = subFiles[k].getCanonicalPath();
                    count ++;
                  }
                } 
              }
            } catch (java.io.IOException ioe) {
              // A canonical path failure aborts the whole capture, and no file is handed to the
              // target engine.
              throw new DataResourceException(ioe.getMessage(), ioe);
            }
          }
        }

        // An image goes through the one-argument printFiles. Files, HTML and text use the
        // five-argument form with a null type, "html" or "txt"; the last flag is false only for
        // files.
        if (e instanceof PrinterDriverEngine) {
          PrinterDriverEngine pde = (PrinterDriverEngine) e;
          try {
            if (html == null && text == null && files == null) {
              pde.printFiles(fileNames);
            } else {
              if (files != null) {
                pde.printFiles(fileNames, (String[]) null, false, null, false);
              } else if (html != null) {
                pde.printFiles(fileNames, (String[]) null, false, "html", true);
              } else if (text != null) {
                pde.printFiles(fileNames, (String[]) null, false, "txt", true);
              }
            }
          } catch (Throwable t) {
            // On failure only the temp file is removed. When fn is null, fileNames holds the
            // user's own captured files, which are never deleted here. The error is rethrown as
            // DataResourcePrimaryFunctionException.
            if (fn != null) { removeFilesSafely(fileNames); }
            throw new DataResourcePrimaryFunctionException(t.getMessage(), t);
          }
        } else if (e instanceof PrinterDriverLauncherEngine) {
          // The launcher branch uses launch with the same argument pattern and the same failure
          // handling as the printer branch above.
          PrinterDriverLauncherEngine pde = (PrinterDriverLauncherEngine) e;
          try {
            if (html == null && text == null && files == null) {
              pde.launch(fileNames);
            } else {
              if (files != null) {
                pde.launch(fileNames, (String[]) null, false, null, false);
              } else if (html != null) {
                pde.launch(fileNames, (String[]) null, false, "html", true);
              } else if (text != null) {
                pde.launch(fileNames, (String[]) null, false, "txt", true);
              }
            }
          } catch (Throwable t) {
            if (fn != null) { removeFilesSafely(fileNames); }
            throw new DataResourcePrimaryFunctionException(t.getMessage(), t);
          }
        }
        // After a successful hand-off, the temp file is deleted if it still exists. A failed
        // delete is only logged, so the capture still counts as done.
        if (fn != null) {

          java.io.File tempFile = new java.io.File(fn);
          if (tempFile.exists()) {
            try {
              com.brivolor.io.FileUtility.delete(tempFile);
            } catch (Throwable t) {
              log(t);
            }
          }
        }

      } //if (hasImage || hasText || hasFiles || hasHTML) {
    } // end synchronized block
  }

  /**
   * Deletes each named file that is non-null and exists. A failed delete is logged and the loop
   * goes on, so one failure does not keep the rest.
   */
  private void removeFilesSafely(String[] fileNames) {
    
    for (int i = 0; i < fileNames.length; i++) {
      if (fileNames[i] == null || !FileUtility.exists(fileNames[i])) {
        continue;
      }
      try {
        FileUtility.delete(fileNames[i]);
      } catch (Throwable t) {

        log(t);
      }

    }
  }  

  /**
   * Returns the static initializer String to create 1 instance of this class with defaults.
   * @return
   */
  public static String getStaticInitializerString() {
    // Builds a throwaway instance through the no-argument constructor only to get its default
    // initializer, encoded as XML. A BaseException gives null rather than an exception.
    try {
      EngineInitializer ei = null;
      ei = new ClipboardMonitorEngine().getDefaultEngineInitializer();
      return XMLUtility.encode(ei);
    } catch (BaseException ie) {

    }
    return null;
  }

  /**
   * Returns the static initializer
   * @return
   */
  public static EngineInitializer getStaticInitializer() {
    // Same as getStaticInitializerString but returns the initializer object itself; null on
    // BaseException.
    try {
      EngineInitializer ei = null;
      ei = new ClipboardMonitorEngine().getDefaultEngineInitializer();
      return ei;
    } catch (BaseException ie) {

    }
    return null;
  }

  /**
   * This method returns the software version of this engine.
   * @return
   */
  public static String getVersion() {
    return "1.4.6";
  }

  public void setOwner(boolean value) {
    owner = value;
  }

  public boolean isOwner() {
    return owner;
  }

  /**
   * Called when the clipboard is taken by another owner; it clears the owner flag set during a
   * capture.
   */
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
    setOwner(false);
  }

  public String getLicenseName() {
    return "Clipboard Monitor Engine";
  }

  /**
   * Sole method to allow this Engine to be run from the command line.
   * 1 arg is a name of an existing XML file corresponding to a
   * ClipboardMonitorEngine.
   * @param args
   */
  public static void main(String args[]) {
    
    try {
      // The working directory is set as the XML directory first, so the name-only lookup below has
      // a base.
      XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());

      com.brivolor.gui.swing.SkinLookAndFeelObject.init();
      // With no arguments, main calls itself with a default engine name and then exits with status
      // 0 once that call returns.
      if (args == null || args.length < 1) {
        String[] defaultName = {"Clipboard Monitor Engine"};
        main(defaultName);
        System.exit(0);
      }

      LicenseEngine.mp = "cme";
      LicenseEngine.productVersion = com.brivolor.storage.ClipboardMonitorEngine.getVersion();
      
      String engineXmlPath = com.brivolor.engine.XMLEngine.getEngineXMLFullPathName(args[0]);
      // The XML directory is reset from the resolved engine XML path before logging is set up.
      // Logs go to logs/main.log under that directory until the engine exists, and then to
      // logs/<engine name>.log.
      XMLEngine.setXMLDirectory(engineXmlPath);
      String logFilePath = XMLEngine.getXMLDirectory() + java.io.File.separator + "logs" + java.io.File.separator + "main" + ".log";

      com.brivolor.io.Log.initialize(logFilePath);
      com.brivolor.gui.swing.SkinLookAndFeelObject.init();
      
      ClipboardMonitorEngine cme = new ClipboardMonitorEngine(args[0]);
      // change logging to proper log file path:
      String lf = XMLEngine.getXMLDirectory() + java.io.File.separator + "logs" + java.io.File.separator + cme.getName() + ".log";
      com.brivolor.io.Log.initialize(lf);  
      
      
      try {
        // Hiding the splash screen is best effort; any error is ignored.
        com.brivolor.splash.Splash.hide();
      } catch (Throwable t) {}
      
      // Runs the monitor synchronously, so main blocks on this thread. Any failure during startup
      // or monitoring is logged and reported in a friendly error dialog.
      cme.startClipboardMonitor(true);
    } catch (Throwable t) {
      Engine.log(t);
      com.brivolor.gui.swing.GUIEngine.showFriendlyErrorDialog(t, "the ES Clipboard Monitor Engine");
    }
  }
}
