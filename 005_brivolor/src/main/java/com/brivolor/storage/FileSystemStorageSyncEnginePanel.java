/*
 * Edits the list of file-system sync items held by a FileSystemStorageSyncEngineInitializer in a
 * Swing form. setInitializer loads the items into the list. Picking one calls showItem, which
 * stores it as currentItem and fills and shows the item fields. Edits then go straight into
 * currentItem: text fields on each key release or Enter, check boxes and the mode combo box
 * through actionPerformed. The mode combo box decides which push and pull check boxes appear and
 * which item properties two of them set. showDialog edits a serial copy, so the caller's
 * initializer changes only when OK is pressed. The "..." buttons open file choosers, and the
 * remote storage one also creates or edits an XML engine initializer file.
 */
package com.brivolor.storage;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is its own listener for the buttons, check boxes, combo box, text fields and item
 * list. actionPerformed tells the sources apart only by action command string, compared ignoring
 * case.
 */
public class FileSystemStorageSyncEnginePanel extends EnginePanel implements ActionListener, ListSelectionListener, KeyListener {
    
    /**
     * The settings being edited. Methods that need the file-system type replace anything else,
     * including null, with FileSystemStorageSyncEngine.getStaticInitializer().
     */
    private EngineInitializer initializer = null;
    /**
     * The item the editor fields show and write to. It is null when nothing is selected, and every
     * write to it is guarded, so edits made with no item shown are dropped.
     */
    private FileSystemStorageSyncSourceItem currentItem = null;    
    
    private JLabel itemListLabel;
    private JList itemList;
    private JButton removeButton;
    private JButton addButton;
    private JButton copyButton;
    
    /**
     * Builds the components only, so initializer stays null until setInitializer runs or a method
     * falls back to the static initializer.
     */
    public FileSystemStorageSyncEnginePanel() {
        
        initComponents();

    }
    
    /**
     * Opens the dialog with no parent and no initializer, so showDialog starts from the static
     * initializer. The returned result is not used.
     */
    public static void main(String[] args) {
        
        showDialog(null,null);
        
    }
    
    /**
     * Each branch matches one action command set in initComponents. A null command does nothing.
     */
    public void actionPerformed(ActionEvent e) {
        
        String ac = e.getActionCommand();
        
        if(ac!=null) {
            
            if(ac.equalsIgnoreCase("add")) {
                
                // addItem ends with setListItems, which calls showItem(null) and blanks the
                // editor. So the new item has to be shown again here to become currentItem; no
                // list row is selected for it.
                this.currentItem = addItem();
                this.showItem(currentItem);
                
            } else if(ac.equalsIgnoreCase("storageEngineName")) {
                
                // Enter in the field commits the typed name. keyReleased writes the same value on
                // every key, so this mostly matters for text set without typing.
                if(this.currentItem!=null) this.currentItem.setRemoteStorageEngineName(storageEngineName.getText());

            } else if(ac.equalsIgnoreCase("filePath")) {
                
                if(this.currentItem!=null) this.currentItem.setFilePath(filePath.getText());
                
            } else if(ac.equalsIgnoreCase("remove")) {
                
                if(this.currentItem!=null) {
                    
                    try {
                        
                        // A DataResourceException from removeItem or copyItem is shown in an error
                        // dialog, and the panel stays open.
                        removeItem(this.currentItem);
                        
                    } catch(DataResourceException dre) {
                        
                        GUIEngine.showErrorDialog(dre);
                        
                    }
                }                
                
            } else if(ac.equalsIgnoreCase("copy")) {
                
                if(this.currentItem!=null) {
                    
                    try {
                        
                        copyItem(this.currentItem);
                        
                    } catch(DataResourceException dre) {
                        
                        GUIEngine.showErrorDialog(dre);
                        
                    }
                }                
                
            } else if(ac.equalsIgnoreCase("useStorageEngine")) {
                
                // Checking only shows the remote engine fields. Unchecking also clears the item's
                // remote engine name.
                if(this.storageEngine.isSelected()) {
                    
                    this.storageEngineName.setVisible(true);
                    this.storageEngineNameLabel.setVisible(true);
                    this.storageEngineSettings.setVisible(true);                    
                    
                } else {
                    
                    this.storageEngineName.setVisible(false);
                    this.storageEngineNameLabel.setVisible(false);
                    this.storageEngineSettings.setVisible(false);                    
                    
                    // An empty remote engine name stands for "no remote engine": showItem unchecks
                    // the box and hides the remote and cache fields for any item whose name is
                    // null or empty.
                    if(this.currentItem!=null) this.currentItem.setRemoteStorageEngineName("");
                    
                }
                
            } else if(ac.equalsIgnoreCase("pullNew")) {
                
                // pullNew, pullUpdates, pushRemoteCheck and useSubfoldersCheck each copy the check
                // box state into one item property.
                if(this.pullNew.isSelected()) {
                    
                    if(this.currentItem!=null) this.currentItem.setPullNew(true);
                    
                } else {
                    
                    if(this.currentItem!=null) this.currentItem.setPullNew(false);
                    
                }
                
            } else if(ac.equalsIgnoreCase("pullUpdates")) {
                
                if(this.pullUpdates.isSelected()) {
                    
                   if(this.currentItem!=null) this.currentItem.setPullUpdates(true);
                    
                } else {
                    
                   if(this.currentItem!=null) this.currentItem.setPullUpdates(false);
                    
                }
                
            } else if(ac.equalsIgnoreCase("pushNew")) {
                
                // In Synchronize mode modeChange relabels this box "Synchronize Using Local", so
                // its state goes to synchronizeUsingLocal instead of pushNew. With no mode
                // selected, String.valueOf gives "null", which does not match, so the box sets
                // pushNew.
                if("synchronize".equalsIgnoreCase(String.valueOf(this.mode.getSelectedItem()))) {
                    
                   if(this.currentItem!=null) this.currentItem.setSynchronizeUsingLocal(this.pushNew.isSelected());
                    
                } else if(this.pushNew.isSelected()) {
                    
                   if(this.currentItem!=null) this.currentItem.setPushNew(true);
                    
                } else {
                    
                   if(this.currentItem!=null) this.currentItem.setPushNew(false);
                    
                }
                
            } else if(ac.equalsIgnoreCase("pushUpdates")) {
                
                // The same double meaning applies here: in Synchronize mode the box is
                // "Synchronize Updates By Date" and sets that flag; in any other mode it sets
                // pushUpdates.
                if("synchronize".equalsIgnoreCase(String.valueOf(this.mode.getSelectedItem()))) {
                    
                   if(this.currentItem!=null) this.currentItem.setSynchronizeUpdatesByDate(this.pushUpdates.isSelected());
                    
                } else if(this.pushUpdates.isSelected()) {
                    
                   if(this.currentItem!=null) this.currentItem.setPushUpdates(true);
                    
                } else {
                    
                   if(this.currentItem!=null) this.currentItem.setPushUpdates(false);
                    
                }
                
            }  else if(ac.equalsIgnoreCase("debugModeCheck")) {
                
                // Debug mode belongs to the initializer, not to an item, so it applies whatever
                // item is shown, or with none shown. The cast assumes the file-system initializer
                // type that setInitializer stores.
                if(this.initializer!=null)   ((FileSystemStorageSyncEngineInitializer)this.initializer).setDebugMode(this.debugModeCheck.isSelected());
                
            } else if(ac.equalsIgnoreCase("pushRemoteCheck")) {
                
                if(this.pushNewRemoteCheck.isSelected()) {
                    
                   if(this.currentItem!=null) this.currentItem.setPushUsingRemoteDataCheck(true);
                    
                } else {
                    
                   if(this.currentItem!=null) this.currentItem.setPushUsingRemoteDataCheck(false);
                    
                }                                
                
            } else if(ac.equalsIgnoreCase("useSubfoldersCheck")) {
                
                if(this.useSubfoldersCheck.isSelected()) {
                    
                   if(this.currentItem!=null) this.currentItem.setUseSubDirectories(true);
                    
                } else {
                    
                   if(this.currentItem!=null) this.currentItem.setUseSubDirectories(false);
                    
                }                                
                
            }  else if(ac.equalsIgnoreCase("storageEngineSettings")) {

                // The chooser opens in the XML engine directory. Any failure to get or open that
                // directory is logged, and the chooser falls back to its default start folder.
                JFileChooser jf = null;
                
                try {
                    
                    jf = new JFileChooser(new File(XMLEngine.getXMLDirectory()));
                    
                } catch(Throwable t) {
                    
                    Engine.log(t);
                    jf = new JFileChooser();
                    
                }
                
                jf.setFileSelectionMode(JFileChooser.FILES_ONLY);

                // The current name is preselected. If no such file exists and it lacks the suffix,
                // ".xml" is appended, so "remote" becomes "remote.xml". A failure while
                // preselecting is only logged.
                String df = this.storageEngineName.getText();
                
                if(df!=null && df.length()>0) {
                    
                    File nf = new File(df);
                    
                    if(!nf.exists()) {
                        
                        if(!df.toLowerCase().endsWith(".xml")) nf = new File(df+".xml"); 
                        
                    }
                    
                    try {
                        
                        jf.setSelectedFile(nf);
                        
                    } catch(Throwable t) {
                        
                        com.brivolor.engine.Engine.log(t);
                        
                    }
                    
                }
                

                // Directories are accepted so the user can browse into them. Files must end in
                // ".xml", checked case-sensitively here, while the checks before and after
                // lower-case the name first.
                javax.swing.filechooser.FileFilter ff = new javax.swing.filechooser.FileFilter() {

                    public boolean accept(File f) {

                        if (f.isDirectory()) {
                            return true;
                        }
                        return f.getName().endsWith(".xml");
                    }

                    public String getDescription() {
                        return "XML files (*.xml)";
                    }

                };
              
                jf.setFileFilter(ff);

                // Cancel or closing the chooser leaves the field and the item unchanged.
                if(jf.showDialog(this, "Choose")!=JFileChooser.APPROVE_OPTION) return;

                File f = jf.getSelectedFile();

                if (f != null) {

                    try {

                        // The canonical path is given the ".xml" suffix if it lacks one, so a
                        // choice of "/cfg/remote" becomes "/cfg/remote.xml". That is the path both
                        // put in the text field and used to load or create the file.
                        String nf = f.getCanonicalPath();
                        if(!nf.toLowerCase().endsWith(".xml")) nf = nf

                                + ".xml";

                        f = new File(nf);

                        this.storageEngineName.setText(nf);
                        
                        new RemoteStorageEnginePanel();

                        EngineInitializer ei = null;
                        
                        // An existing file is loaded, edited in the remote storage dialog, and
                        // written back to the same file (one written by hand may name no engine).
                        if(f.exists() && f.isFile()) {
                            
                            ei = XMLEngine.getEngineInitializerFromXMLFile(f.getCanonicalPath());
                            
                            ei = RemoteStorageEnginePanel.showDialog(null,ei);

                            XMLEngine.writeEngineInitializer(FileUtility.getPrefix(f.getName()),ei,f.getParentFile().getCanonicalPath());
                            
                        } else {
                            
                            // A file that does not exist yet gets a fresh
                            // RemoteStorageEngineInitializer. Its engine name is the file name
                            // prefix, and a default web service path and host are set before the
                            // dialog opens. The write then uses the engine name as it stands after
                            // the dialog, while the existing-file branch uses the file name
                            // prefix.
                            ei = new RemoteStorageEngineInitializer();
                            
                            ei.setEngineName(FileUtility.getPrefix(f.getName()));
                            
                            ((RemoteStorageEngineInitializer)ei).setWebServicePath("/axis/services/StorageWebService");
                            ((RemoteStorageEngineInitializer)ei).setHost("www.storage-server.example:9443");
                            
                            ei = RemoteStorageEnginePanel.showDialog(null,ei);
                            
                            String on = f.getParentFile().getCanonicalPath();
                            
                            XMLEngine.writeEngineInitializer(ei.getEngineName(),ei,on);
                            
                            
                        }
                        
                        // The item gets the path only after the initializer file has been loaded
                        // or written. An exception in those steps jumps to the handlers, so the
                        // item keeps its old remote engine name.
                        if(this.currentItem!=null) this.currentItem.setRemoteStorageEngineName(this.storageEngineName.getText());
                        

                    } catch (DataResourceException dre) {
                        
                        // Both exception types are logged and shown to the user. The panel stays
                        // open.
                        Engine.log(dre);
                        GUIEngine.showErrorDialog(dre);
                        
                    } catch(IOException ioe) {
                        
                        Engine.log(ioe);
                        GUIEngine.showErrorDialog(ioe);
                        
                    }

                }

                
            }  else if(ac.equalsIgnoreCase("filePathSettings")) {

                // Directories only, because the local file path names the folder to sync. The
                // current text is preselected, and a failure to do that is only logged.
                JFileChooser jf = new JFileChooser();
                jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                String df = this.filePath.getText();
                
                if(df!=null) {
                    
                    try {
                        
                        jf.setSelectedFile(new File(df));
                        
                    } catch(Throwable t) {
                        
                        com.brivolor.engine.Engine.log(t);
                        
                    }
                    
                }

                if(jf.showDialog(this, "Choose")!=JFileChooser.APPROVE_OPTION) return;

                File f = jf.getSelectedFile();

                if (f != null) {

                    try {

                        // The canonical form goes into both the field and the item. If
                        // getCanonicalPath fails, the IOException is only logged and neither is
                        // changed.
                        this.filePath.setText(f.getCanonicalPath());
                        
                         if(this.currentItem!=null) this.currentItem.setFilePath(this.filePath.getText());
                        

                    } catch (IOException dre) {

                        Engine.log(dre);

                    }

                }

            } else if(ac.equalsIgnoreCase("cacheSettings")) {

                // Picks the ID cache file. Files only, with no filter; otherwise it works like the
                // local folder chooser, storing the canonical path in the field and the item.
                JFileChooser jf = new JFileChooser();
                jf.setFileSelectionMode(JFileChooser.FILES_ONLY);

                String df = this.cache.getText();
                
                if(df!=null) {
                    
                    try {

                        jf.setSelectedFile(new File(df));
                        
                    } catch(Throwable t) {
                        
                        com.brivolor.engine.Engine.log(t);
                        
                    }
                    
                }

                if(jf.showDialog(this, "Choose")!=JFileChooser.APPROVE_OPTION) return;

                File f = jf.getSelectedFile();

                if (f != null) {

                    try {

                        this.cache.setText(f.getCanonicalPath());

                        if(this.currentItem!=null) this.currentItem.setIdCacheFile(this.cache.getText());
                        

                    } catch (IOException dre) {

                        Engine.log(dre);

                    }

                }

                
            }  else if(ac.equalsIgnoreCase("modeChange")) {
                
                // setSelectedItem in showItem fires an action event too, so this branch also runs
                // each time an item is shown. It lays out the check boxes for the item's mode,
                // loads their states from currentItem, and writes the entry's text back with
                // setMode. That rewrites an older stored name such as "pull and push" as "Push and
                // Pull". A null selection, as after setSelectedIndex(-1), does nothing.
                Object obj = this.mode.getSelectedItem();
                
                if(obj!=null) {
                    
                    String s = obj.toString();
                    
                    // Synchronize reuses pushNew and pushUpdates under new labels and hides the
                    // pull boxes and the remote data check. It loads their states from the
                    // synchronize properties, matching the branches above that write them.
                    if(s.equalsIgnoreCase("synchronize")) {
                        
                        this.useSubfoldersCheck.setVisible(true);

                        this.pushNew.setVisible(true);
                        this.pushNew.setText("Synchronize Using Local");
                        
                        this.pushUpdates.setVisible(true);
                        this.pushUpdates.setText("Synchronize Updates By Date");
                        
                        this.pullNew.setVisible(false);
                        this.pushNewRemoteCheck.setVisible(false);
                        this.pullUpdates.setVisible(false);
                        
                        if(this.currentItem!=null) {
                            
                            this.pushNew.setSelected(this.currentItem.getSynchronizeUsingLocal());
                            this.pushUpdates.setSelected(this.currentItem.getSynchronizeUpdatesByDate());
                            this.useSubfoldersCheck.setSelected(this.currentItem.getUseSubDirectories());
                            
                        }
                        
                         if(this.currentItem!=null) this.currentItem.setMode(s);                       
                        
                    } else if(s.equalsIgnoreCase("push")) {
                        
                        // Push shows only the push boxes and resets their labels, which
                        // Synchronize may have changed.
                        this.useSubfoldersCheck.setVisible(true);
                        
                        this.pullNew.setVisible(false);
                        this.pullUpdates.setVisible(false);
                        this.pushNew.setVisible(true);
                        this.pushNewRemoteCheck.setVisible(true);
                        this.pushNew.setText("Push New Files");
                        this.pushUpdates.setVisible(true);
                        this.pushUpdates.setText("Push Updated Files");
                        
                        if(this.currentItem!=null) {
                            
                            this.pushNew.setSelected(this.currentItem.getPushNew());
                            this.pushUpdates.setSelected(this.currentItem.getPushUpdates());
                            this.pushNewRemoteCheck.setSelected(this.currentItem.getPushUsingRemoteDataCheck());
                            this.useSubfoldersCheck.setSelected(this.currentItem.getUseSubDirectories());
                            
                        }
                        
                        if(this.currentItem!=null) this.currentItem.setMode(s);
                        
                    } else if(s.equalsIgnoreCase("pull") || s.equalsIgnoreCase("smart pull")) {
                        
                        this.useSubfoldersCheck.setVisible(true);
                        
                        this.pullNew.setVisible(true);
                        this.pullUpdates.setVisible(true);
                        
                        this.pushNew.setVisible(false);
                        this.pushNewRemoteCheck.setVisible(false);
                        this.pushUpdates.setVisible(false);
                        
                        if(this.currentItem!=null) {
                            
                            this.pullNew.setSelected(this.currentItem.getPullNew());
                            this.pullUpdates.setSelected(this.currentItem.getPullUpdates());
                            this.useSubfoldersCheck.setSelected(this.currentItem.getUseSubDirectories());
                            
                        }
                        
                         if(this.currentItem!=null) this.currentItem.setMode(s);
                        
                    }  else if(s.equalsIgnoreCase("push and pull") || s.equalsIgnoreCase("push and smart pull")) {
                        
                        this.useSubfoldersCheck.setVisible(true);

                        this.pullNew.setVisible(true);
                        this.pullUpdates.setVisible(true);
                        
                        this.pushNew.setVisible(true);
                        this.pushNew.setText("Push New Files");
                        
                        this.pushNewRemoteCheck.setVisible(true);
                        
                        this.pushUpdates.setVisible(true);
                        
                        this.pushUpdates.setText("Push Updated Files");
                        
                        if(this.currentItem!=null) {
                            
                            this.pushNew.setSelected(this.currentItem.getPushNew());
                            this.pushUpdates.setSelected(this.currentItem.getPushUpdates());
                            this.pushNewRemoteCheck.setSelected(this.currentItem.getPushUsingRemoteDataCheck());
                            this.pullNew.setSelected(this.currentItem.getPullNew());
                            this.pullUpdates.setSelected(this.currentItem.getPullUpdates());
                            this.useSubfoldersCheck.setSelected(this.currentItem.getUseSubDirectories());
                            
                        }
                        
                        if(this.currentItem!=null) this.currentItem.setMode(s);
                        
                    }
                    
                }
                
            }
            
        }
        
    }    
    
    /**
     * A null initializer becomes the static one. The panel edits a SerialUtility copy, so changes
     * made inside the dialog reach the caller only through the returned value on OK. If the copy
     * fails, the original is returned and no dialog opens.
     */
    public static final EngineInitializer showDialog(JFrame parent, EngineInitializer initializer) {
        
        if(initializer==null) initializer = FileSystemStorageSyncEngine.getStaticInitializer();
        
        FileSystemStorageSyncEnginePanel ip = new FileSystemStorageSyncEnginePanel();
        
        try {
            
            ip.setInitializer((EngineInitializer)SerialUtility.copy(initializer));
            
        } catch(IOException ioe) {
            
            Engine.log(ioe);
            
            return initializer;
            
        }
        
        Object[] options = { "OK", "CANCEL" };
        JOptionPane jpz = new JOptionPane(ip);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);

        // The dialog is modal, so setVisible(true) blocks until the user closes it. It is also set
        // always-on-top through GUIUtility.
        JDialog jd = jpz.createDialog(null,"ES File System Settings");
        
        GUIUtility.setAlwaysOnTop(jd,true);
     
        jd.setVisible(true);
        
        Object reslt = jpz.getValue();
        
        // Only the "OK" option counts as accepted. "CANCEL", closing the window, or any other
        // value keeps result at 1 and returns the initializer passed in.
        int result = 1;
        if(reslt!=null && reslt.equals(options[0])) result = 0;

        if (result == 0) return ip.getInitializer();
        
        return initializer;
        
    }    
        
    /**
     * The array is grown by one and a new empty item is placed in the last slot. Two items become
     * three, with the new one at index 2. A null array counts as empty and ends with one item. The
     * array is stored back in the initializer before the list is refreshed.
     */
    private FileSystemStorageSyncSourceItem addItem() {
        
        FileSystemStorageSyncEngineInitializer ie = null;
        
        if(this.initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            
            
        } else {
        
            this.initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            
        }
        
        ie = (FileSystemStorageSyncEngineInitializer)this.initializer;
        
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        if(items==null) items = new FileSystemStorageSyncSourceItem[0];
        
        items = (FileSystemStorageSyncSourceItem[])ArrayUtility.incrementArraySize(items);
        
        items[items.length-1] = new FileSystemStorageSyncSourceItem();
        
        ie.setSyncItems(items);
        
        setListItems(items);
        
        return items[items.length-1];

    } 
    
    /**
     * Removes only the first element that equals value, stores the shorter array, refreshes the
     * list and returns value. If nothing matches, including a null array, it hides the Remove and
     * Copy buttons, calls ie.save() and returns null.
     */
    private FileSystemStorageSyncSourceItem removeItem(FileSystemStorageSyncSourceItem value) throws DataResourceException {
        
        FileSystemStorageSyncEngineInitializer ie = null;
        
        if(this.initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            
            
        } else {
        
            this.initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            
        }
        
        ie = (FileSystemStorageSyncEngineInitializer)this.initializer;
        
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        if(items!=null) {
            
            for(int x=0;x<items.length;x++) {
                
                if(items[x]!=null && items[x].equals(value)) {
                    
                    items = (FileSystemStorageSyncSourceItem[])ArrayUtility.removeFromArray(items,x);
                    
                    ie.setSyncItems(items);
                    
                    setListItems(items);
                   
                    return value;
                    
                    
                }
                
            }
            
        }

        removeButton.setVisible(false);
        copyButton.setVisible(false);
        
        ie.save();
        
        return null;
        
    } 
    
    /**
     * The first matching element is deep-copied with SerialUtility. The copy's last run and last
     * smart pull date are reset to 0 rather than taken from the source, and it is appended at the
     * end of the array. A copy failure becomes a DataResourceException, which actionPerformed
     * shows in an error dialog. With no match it hides the buttons, saves and returns null, as
     * removeItem does.
     */
    private FileSystemStorageSyncSourceItem copyItem(FileSystemStorageSyncSourceItem value) throws DataResourceException {
        
        FileSystemStorageSyncEngineInitializer ie = null;
        
        if(this.initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            
            
        } else {
        
            this.initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            
        }
        
        ie = (FileSystemStorageSyncEngineInitializer)this.initializer;
        
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        if(items!=null) {
            
            for(int x=0;x<items.length;x++) {
                
                if(items[x]!=null && items[x].equals(value)) {
                    
                    try {
                        
                        FileSystemStorageSyncSourceItem ns = (FileSystemStorageSyncSourceItem)SerialUtility.copy(value);
                        
                        ns.setLastRun(0);
                        ns.setLastSmartPullDate(0);
                        
                        FileSystemStorageSyncSourceItem[] copysource = {ns};
                    
                        items = (FileSystemStorageSyncSourceItem[])ArrayUtility.appendToArray(items,copysource);
                        
                        ie.setSyncItems(items);
                        
                        setListItems(items);
                       
                        return ns;
                        
                    } catch(IOException ioe) {
                        
                        throw new DataResourceException(ioe.getMessage(),ioe);
                        
                    }
                                        
                }
                
            }
            
        }

        removeButton.setVisible(false);
        copyButton.setVisible(false);
        
        ie.save();
        
        return null;
        
    }     
    
    /**
     * Replaces the field with the static initializer when it is not the file-system type,
     * including null, so the return value is never null unless getStaticInitializer returns null.
     */
    public EngineInitializer getInitializer() {
        
        FileSystemStorageSyncEngineInitializer ie = null;
        
        if(this.initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
        } else {
        
            this.initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            
        }
        
        ie = (FileSystemStorageSyncEngineInitializer)this.initializer;        
        
        return ie;
        
    }
    
    
    /**
     * Stores the given object itself. showDialog passes a copy here, and showGUI passes its own
     * initializer. A value of another type, or null, is replaced by the static initializer.
     * Loading the list also clears the editor, and the debug check box is set from the
     * initializer.
     */
    public void setInitializer(EngineInitializer value) {
        
        FileSystemStorageSyncEngineInitializer ie = null;
        
        if(value instanceof FileSystemStorageSyncEngineInitializer) {
            
        } else {
        
            value = (EngineInitializer)FileSystemStorageSyncEngine.getStaticInitializer();
            
        }
        
        ie = (FileSystemStorageSyncEngineInitializer)value;
        
        this.initializer = ie;        
        
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        setListItems(items);
        
        this.initializer = ie;
        
        debugModeCheck.setSelected(ie.getDebugMode());        
        
    }
    
    /**
     * A null or empty array shows an empty list. Replacing the list data also drops any selection,
     * and showItem(null) then blanks the editor, so after add, copy or remove no item is being
     * edited.
     */
    private void setListItems(FileSystemStorageSyncSourceItem[] items) {
        
        if(items!=null && items.length>0) {
            
                itemList.setListData(items);

        } else {
            
                itemList.setListData(new FileSystemStorageSyncSourceItem[0]);                
        
        }
        
        showItem(null);
        
    }
    
    /**
     * currentItem is set before the combo box is updated, because the modeChange event that
     * setSelectedItem fires reads currentItem to load the check box states. With a null item the
     * text fields are cleared, and the item fields and the Remove and Copy buttons are hidden.
     */
    private void showItem(FileSystemStorageSyncSourceItem item) {
        
        currentItem = item;
        
        if(currentItem==null) {
            
            this.storageEngineName.setText("");
            
            this.storageEngine.setSelected(true);
            
            this.storageEngineSettings.setVisible(true);
            this.storageEngineName.setVisible(true);
            this.storageEngineNameLabel.setVisible(true);                    
        
            this.removeButton.setVisible(false);
            this.copyButton.setVisible(false);
            
            this.filePath.setText("");
            
            this.remoteFolder.setText("");
            
            this.cache.setText("");

            this.storageEngine.setVisible(false);
            this.storageEngineNameLabel.setVisible(false);
            this.storageEngineName.setVisible(false);
            this.storageEngineSettings.setVisible(false);

            this.filePathLabel.setVisible(false);
            this.filePath.setVisible(false);
            this.filePathSettings.setVisible(false);

            this.remoteFolder.setVisible(false);

            this.cache.setVisible(false);
            this.cacheLabel.setVisible(false);
            this.cacheSettings.setVisible(false);

            this.remoteFolderLabel.setVisible(false);

            this.modeLabel.setVisible(false);
            this.mode.setVisible(false);         
            
        } else {
            
            this.storageEngine.setVisible(true);
            this.storageEngineNameLabel.setVisible(true);
            this.storageEngineName.setVisible(true);
            this.storageEngineSettings.setVisible(true);

            this.filePathLabel.setVisible(true);
            this.filePath.setVisible(true);
            this.filePathSettings.setVisible(true);

            this.remoteFolder.setVisible(true);

            this.cache.setVisible(true);
            this.cacheLabel.setVisible(true);
            this.cacheSettings.setVisible(true);

            this.remoteFolderLabel.setVisible(true);

            this.modeLabel.setVisible(true);
            this.mode.setVisible(true);         
            
            this.removeButton.setVisible(true);
            this.copyButton.setVisible(true);
            
             // Only an item with a non-empty remote engine name shows the remote engine fields and
             // the ID cache file fields. Checking the box in actionPerformed shows only the remote
             // fields; the cache fields appear once the item is shown again with a name set.
             String rs = item.getRemoteStorageEngineName();
            
            if(rs!=null && rs.length()>0) {
                
                this.storageEngineName.setText(rs);
                this.storageEngine.setSelected(true);
            
                this.storageEngineName.setVisible(true);
                this.storageEngineNameLabel.setVisible(true);
                this.storageEngineSettings.setVisible(true);

                this.cache.setVisible(true);
                this.cacheLabel.setVisible(true);
                this.cacheSettings.setVisible(true);

                
            } else {
                
                this.storageEngine.setSelected(false);
            
                this.storageEngineName.setVisible(false);
                this.storageEngineNameLabel.setVisible(false);
                this.storageEngineSettings.setVisible(false);

                this.cache.setVisible(false);
                this.cacheLabel.setVisible(false);
                this.cacheSettings.setVisible(false);
                
                
            }
            
            String modes = this.currentItem.getMode();
            
            // Map older stored mode names onto the combo box entries.
            if(modes!=null) {
                
                if(modes.equalsIgnoreCase("pull and push")) {
                    
                    modes = "Push and Pull";
                    
                } else if(modes.equalsIgnoreCase("smart pull and push")) {
                    
                    modes = "Push and Smart Pull";
                    
                }
                
            }
            
            Object itm = modes;
            
            // An item with no mode gets no combo selection and has every mode check box hidden.
            // The event fired by setSelectedIndex(-1) carries a null selection, which modeChange
            // ignores.
            if(itm==null) {
                
                this.mode.setSelectedIndex(-1);
                this.pullNew.setVisible(false);
                this.pullUpdates.setVisible(false);
                this.pushNew.setVisible(false);
                this.pushUpdates.setVisible(false);
                this.pushNewRemoteCheck.setVisible(false);
                this.useSubfoldersCheck.setVisible(false);
                
            }
            
            // The stored mode is matched against the entries ignoring case so setSelectedItem gets
            // the entry object itself, and "push" selects "Push". A mode that matches no entry is
            // ignored by the non-editable combo box, which keeps its previous selection and fires
            // no event.
            if(itm!=null) {
                
                for(int x=0;x<this.mode.getItemCount();x++) {
                    
                    Object ob = this.mode.getItemAt(x);
                    
                    if(ob!=null) {
                        
                        String z = ob.toString();
                        
                        if(z!=null && z.equalsIgnoreCase(modes)) {
                            
                            itm = ob;
                            
                            break;
                            
                        }
                        
                    }
                    
                }
                
                this.mode.setSelectedItem(itm);
                
            }
            
            this.filePath.setText(this.currentItem.getFilePath());
            
            this.remoteFolder.setText(this.currentItem.getRemoteFolder());
            
            this.cache.setText(this.currentItem.getIdCacheFile());
            
            
        }
        
    }
    
    /**
     * Edits this panel's own initializer in a second panel; unlike showDialog it makes no copy
     * first. On OK, this panel reloads from the result, which also resets its list and editor.
     */
    public void showGUI(JFrame parent, boolean modal) {
        
        if(this.initializer==null) this.initializer = FileSystemStorageSyncEngine.getStaticInitializer();
        
        FileSystemStorageSyncEnginePanel ip = new FileSystemStorageSyncEnginePanel();

        ip.setInitializer(this.initializer);
        
        Object[] options = { "OK", "CANCEL" };
        JOptionPane jpz = new JOptionPane(ip);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);

        JDialog jd = jpz.createDialog(null,"ES File System Settings");
        
        GUIUtility.setAlwaysOnTop(jd,true);
        
        jd.setVisible(true);
        
        Object reslt = jpz.getValue();
        
        int result = 1;
        if(reslt!=null && reslt.equals(options[0])) result = 0;

        if (result == 0) setInitializer(ip.getInitializer());        
        
    }
    
    /**
     * Only events from the item list count. The selected value is null when the selection is
     * cleared, and showItem then blanks the editor.
     */
    public void valueChanged(ListSelectionEvent e) {
        
        Object source = e.getSource();
        
        if(source==this.itemList) {
            
            JList list = (JList)source;
            currentItem = (FileSystemStorageSyncSourceItem)list.getSelectedValue();

            showItem(currentItem);
            
         }
        
    }    
    
    /**
     * Uses a null layout, so every control is placed by setBounds in pixels inside a 400 by 423
     * preferred size. Each interactive control registers this panel and sets an action command
     * that actionPerformed matches. Copy starts visible here, and the showItem(null) run by
     * setInitializer hides it.
     */
    private void initComponents() {
        
        this.setLayout(null);
        this.setPreferredSize(new java.awt.Dimension(400, 423));
        
        this.itemListLabel = new JLabel("Items:");
        this.add(itemListLabel);
        this.itemListLabel.setBounds(20,20,100,20);
        
        this.itemList = new JList();
        this.itemList.addListSelectionListener(this);
        JScrollPane jsp = new JScrollPane(itemList);
        jsp.setBounds(20,50,350,100);
        this.add(jsp);
        
        this.addButton = new JButton("Add New");
        this.addButton.addActionListener(this);
        this.addButton.setActionCommand("add");
        this.add(addButton);
        this.addButton.setBounds(70,20,80,20);
        
        this.copyButton = new JButton("Copy");
        this.copyButton.addActionListener(this);
        this.copyButton.setActionCommand("copy");
        this.add(copyButton);
        this.copyButton.setBounds(150,20,80,20);        
        
        this.removeButton = new JButton("Remove");
        this.removeButton.addActionListener(this);
        this.removeButton.setActionCommand("remove");
        this.removeButton.setVisible(false);
        this.add(removeButton);
        this.removeButton.setBounds(230,20,80,20);
        
        this.storageEngine = new JCheckBox();
        this.storageEngine.setText("Use Remote ES Storage Engine");
        this.storageEngine.addActionListener(this);
        this.storageEngine.setActionCommand("useStorageEngine");
        this.add(storageEngine);
        this.storageEngine.setBounds(20,150,300,20);         
        
        this.storageEngineNameLabel = new JLabel("Remote Storage Engine XML:");
        this.add(storageEngineNameLabel);
        this.storageEngineNameLabel.setBounds(20,170,150,20);
        
        this.storageEngineName = new JTextField();
        this.add(storageEngineName);
        this.storageEngineName.setBounds(170,170,150,20);
        // The remote engine name, local path, remote folder and cache fields all have a key
        // listener, so the item is updated on every key release rather than only on Enter.
        this.storageEngineName.addKeyListener(this);
        this.storageEngineName.addActionListener(this);
        this.storageEngineName.setActionCommand("storageEngineName");
        
        this.storageEngineSettings = new JButton("...");
        this.storageEngineSettings.addActionListener(this);
        this.storageEngineSettings.setActionCommand("storageEngineSettings");
        this.add(storageEngineSettings);
        this.storageEngineSettings.setBounds(320,170,20,20);
        
        this.filePathLabel = new JLabel("Local File Path:");
        this.add(filePathLabel);
        this.filePathLabel.setBounds(20,190,150,20);
        
        this.filePath = new JTextField();
        this.filePath.addKeyListener(this);
        this.filePath.addActionListener(this);
        this.filePath.setActionCommand("filePath");
        this.add(filePath);
        this.filePath.setBounds(170,190,150,20);
        
        this.filePathSettings = new JButton("...");
        this.filePathSettings.addActionListener(this);
        this.filePathSettings.setActionCommand("filePathSettings");        
        this.add(filePathSettings);
        this.filePathSettings.setBounds(320,190,20,20);
        
        this.remoteFolderLabel = new JLabel("Remote Folder:");
        this.add(remoteFolderLabel);
        this.remoteFolderLabel.setBounds(20,210,150,20);
        
        this.remoteFolder = new JTextField();
        this.remoteFolder.addKeyListener(this);
        this.remoteFolder.addActionListener(this);
        // "remoteFolder" and "cache" have no branch in actionPerformed. Those fields reach the
        // item through keyReleased, and the cache field also through its chooser.
        this.remoteFolder.setActionCommand("remoteFolder");
        this.add(remoteFolder);
        this.remoteFolder.setBounds(170,210,150,20);
        
        this.modeLabel = new JLabel("Mode:");
        this.add(modeLabel);
        this.modeLabel.setBounds(20,230,150,20);
        
        // These entry texts are the strings that modeChange compares and that setMode stores. The
        // listener is added after setSelectedIndex(-1), so that first call sends no event to this
        // panel.
        this.mode = new JComboBox();
        this.mode.addItem("Push");
        this.mode.addItem("Pull");
        this.mode.addItem("Smart Pull");
        this.mode.addItem("Push and Pull");
        this.mode.addItem("Push and Smart Pull");
        this.mode.addItem("Synchronize");
        this.mode.setSelectedIndex(-1);
        this.mode.addActionListener(this);
        this.mode.setActionCommand("modeChange");
        this.add(mode);
        this.mode.setBounds(170,230,150,20);
        
        this.pullUpdates = new JCheckBox();
        this.pullUpdates.setText("Pull Updated Files");
        this.pullUpdates.addActionListener(this);
        this.pullUpdates.setActionCommand("pullUpdates");
        this.add(this.pullUpdates);        
        this.pullUpdates.setBounds(20,250,300,20);
        this.pullUpdates.setVisible(false);
        
        this.pullNew = new JCheckBox();
        this.pullNew.setText("Pull New Files");
        this.pullNew.addActionListener(this);
        this.pullNew.setActionCommand("pullNew");
        this.add(this.pullNew);        
        this.pullNew.setBounds(20,270,300,20);
        this.pullNew.setVisible(false);
        
        this.pushUpdates = new JCheckBox();
        this.pushUpdates.setText("Push Updated Files");
        this.pushUpdates.addActionListener(this);
        this.pushUpdates.setActionCommand("pushUpdates");
        this.add(this.pushUpdates);        
        this.pushUpdates.setBounds(20,290,300,20);
        this.pushUpdates.setVisible(false);
        
        this.pushNew = new JCheckBox();
        this.pushNew.setText("Push New Files");
        this.pushNew.addActionListener(this);
        this.pushNew.setActionCommand("pushNew");
        this.add(this.pushNew);        
        this.pushNew.setBounds(20,310,300,20);
        this.pushNew.setVisible(false);
        
        this.pushNewRemoteCheck = new JCheckBox();
        this.pushNewRemoteCheck.setText("Push Using Remote Data Check");
        this.pushNewRemoteCheck.addActionListener(this);
        this.pushNewRemoteCheck.setActionCommand("pushRemoteCheck");
        this.add(this.pushNewRemoteCheck);        
        this.pushNewRemoteCheck.setBounds(20,330,300,20);
        this.pushNewRemoteCheck.setVisible(false);      
        
        this.useSubfoldersCheck = new JCheckBox();
        this.useSubfoldersCheck.setText("Use Subfolders");
        this.useSubfoldersCheck.addActionListener(this);
        this.useSubfoldersCheck.setActionCommand("useSubfoldersCheck");
        this.add(this.useSubfoldersCheck);        
        this.useSubfoldersCheck.setBounds(20,350,300,20);
        this.useSubfoldersCheck.setVisible(false);      
        
        this.cacheLabel = new JLabel("ID Cache File:");
        this.add(cacheLabel);
        this.cacheLabel.setBounds(20,370,150,20);
        
        this.cache = new JTextField();
        this.cache.addKeyListener(this);
        this.cache.addActionListener(this);
        this.cache.setActionCommand("cache");
        this.add(cache);
        this.cache.setBounds(170,370,150,20);
        
        this.debugModeCheck = new JCheckBox();
        this.debugModeCheck.setText("Debug Mode");
        this.debugModeCheck.addActionListener(this);
        this.debugModeCheck.setActionCommand("debugModeCheck");
        this.add(this.debugModeCheck);        
        this.debugModeCheck.setBounds(20,390,300,20);
        this.debugModeCheck.setVisible(true);
        
        this.cacheSettings = new JButton("...");
        this.cacheSettings.addActionListener(this);
        this.cacheSettings.setActionCommand("cacheSettings");
        this.add(cacheSettings);
        this.cacheSettings.setBounds(320,370,20,20);
        
            // The item fields stay hidden until showItem receives an item.
            this.storageEngine.setVisible(false);
            this.storageEngineNameLabel.setVisible(false);
            this.storageEngineName.setVisible(false);
            this.storageEngineSettings.setVisible(false);

            this.filePathLabel.setVisible(false);
            this.filePath.setVisible(false);
            this.filePathSettings.setVisible(false);

            this.remoteFolder.setVisible(false);

            this.cache.setVisible(false);
            this.cacheLabel.setVisible(false);
            this.cacheSettings.setVisible(false);

            this.remoteFolderLabel.setVisible(false);

            this.modeLabel.setVisible(false);
            this.mode.setVisible(false);         
        
        
    }
    
    /**
     * Checking the storageEngine box shows the remote engine fields; unchecking it hides them and
     * clears the item's remote engine name.
     */
    private JCheckBox storageEngine = null;
    
    private JLabel storageEngineNameLabel = null;
    private JTextField storageEngineName = null;
    private JButton storageEngineSettings = null;
    
    private JLabel remoteFolderLabel = null;
    private JTextField remoteFolder = null;
    
    private JLabel cacheLabel = null;
    private JTextField cache = null;
    private JButton cacheSettings = null;
    
    private JLabel filePathLabel = null;
    private JTextField filePath = null;
    private JButton filePathSettings = null;
    
    private JLabel modeLabel = null;
    private JComboBox mode = null;
            
    private JLabel folderTypeLabel = null;
    private JComboBox folderType = null;
    
    private JCheckBox pullNew = null;
    private JCheckBox pullUpdates = null;
    
    /**
     * pushNew and pushUpdates have two meanings: in Synchronize mode they set
     * synchronizeUsingLocal and synchronizeUpdatesByDate, and in the other modes pushNew and
     * pushUpdates. Their labels change to match.
     */
    private JCheckBox pushNew = null;
    private JCheckBox pushNewRemoteCheck = null;           
    private JCheckBox debugModeCheck = null;
    
    private JCheckBox pushUpdates = null;
    private JCheckBox useSubfoldersCheck = null;
    private JCheckBox autoVersion = null;
    
    
    /**
     * Nothing happens on press. The text is read on release, when the field already holds the
     * change from the key.
     */
    public void keyPressed(KeyEvent e) {
    }
    
    /**
     * Copies the whole text of the field that had the key into its item property on every release,
     * including navigation keys that change nothing. Nothing is written when no item is shown.
     */
    public void keyReleased(KeyEvent e) {
        
        if(e.getSource()==this.filePath) {
            
            if(currentItem!=null) this.currentItem.setFilePath(this.filePath.getText());
            
        } else  if(e.getSource()==this.remoteFolder) {
            
            if(currentItem!=null) this.currentItem.setRemoteFolder(this.remoteFolder.getText());
                        
        }  else if(e.getSource()==this.cache) {
            
            if(currentItem!=null) this.currentItem.setIdCacheFile(this.cache.getText());
            
        } else if(e.getSource()==this.storageEngineName) {
            
            if(currentItem!=null) this.currentItem.setRemoteStorageEngineName(this.storageEngineName.getText());
            
        }
        
    }
    
    /**
     * Not used; key releases alone keep the item in step with the text fields.
     */
    public void keyTyped(KeyEvent e) {
    }
    
}
