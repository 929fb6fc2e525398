/*
 * Edits, in a Swing panel, the list of file system sync items held by a
 * FileSystemStorageSyncEngineInitializer, one item at a time. The item list drives selection:
 * valueChanged and the add action hand an item to showItem, which stores it in currentItem and
 * copies its fields into the text fields, mode box and checkboxes. Edits flow back the other way,
 * as actionPerformed and keyReleased write each change straight into currentItem, so the panel has
 * no separate apply step for item values. showDialog wraps the panel in an OK/CANCEL option pane
 * around a serial copy of the initializer and returns that copy only on OK. A missing or foreign
 * initializer is swapped for the engine's static initializer by setInitializer, getInitializer and
 * the add, remove and copy methods.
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

import java.awt.Dimension;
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
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * This panel displays GUI settings for the FileSystemStorageSyncEngine.
 */
public class FileSystemStorageSyncEnginePanel extends EnginePanel implements ActionListener, ListSelectionListener, KeyListener {

    //********************************
    //Variables
    
    private EngineInitializer initializer = null;    
    
    /**
     * Item whose values the controls currently show and edit; null when nothing is selected, in
     * which case every handler skips its write. It is set by showItem, valueChanged and the add
     * action, and setListItems resets it to null through showItem.
     */
    private FileSystemStorageSyncSourceItem currentItem = null;
    
    //********************************
    //GUI component variables
    
    private JLabel itemListLabel;
    
    /**
     * Shows the sync items by their toString text; its selection events reach valueChanged, which
     * makes the chosen item current.
     */
    private JList itemList;    

    /**
     * Remove and copy act on currentItem, and showItem shows them only while an item is selected;
     * the add button stays visible.
     */
    private JButton removeButton;
    private JButton addButton;
    private JButton copyButton;
    
    //********************************
    //Constructor
    
    /** Creates the panel. */
    public FileSystemStorageSyncEnginePanel() {
        
        //Create and size GUI.
        initComponents();

    }

    //********************************
    //Main
    
    /**
     * Main method to test.
     */
    public static void main(String[] args) {
        
        // A null initializer makes showDialog fall back to the engine's static initializer, so the
        // panel can be tried without any saved settings.
        FileSystemStorageSyncEnginePanel.showDialog(null, null);
        
    }
    
    //********************************
    //Event listening
    
    /**
     * This is the event handler for actions happening on any of the
     * buttons or other elements that are capable of generating events.
     * @param e
     */
    public void actionPerformed(ActionEvent e) {

        // Each control sets its own action command in initComponents, and the chain below picks
        // the branch by comparing it without regard to case. A command with no branch, such as the
        // one set on remoteFolder, falls through and does nothing here; that field reaches the
        // item through keyReleased instead.
        String ac = e.getActionCommand();
        
        if (ac != null) {
            
            // The new item is made current only after addItem returns, because addItem refreshes
            // the list and that refresh calls showItem(null); calling showItem here then reveals
            // the editing controls for the empty item.
            if (ac.equalsIgnoreCase("add")) {
                
                currentItem = addItem();
                
                showItem(currentItem);
                                
            }
            else if (ac.equalsIgnoreCase("storageEngineName")) {
                
                // Fired when Enter is pressed in the text field; keyReleased stores the same text
                // on each key release, so both paths write the same property.
                if (currentItem != null)
                    currentItem.setRemoteStorageEngineName(storageEngineName.getText());
                
            }
            else if (ac.equalsIgnoreCase("filePath")) {
                
                if (currentItem != null)
                currentItem.setFilePath(filePath.getText());
                
            }
            else if (ac.equalsIgnoreCase("remove")) {
                
                // A DataResourceException from removeItem is shown in an error dialog rather than
                // passed up to the Swing event thread.
                if (currentItem != null) {
                    try {
                        
                        removeItem(currentItem);
                        
                    }
                    catch(DataResourceException dre) {
                        
                        GUIEngine.showErrorDialog(dre);
                        
                    }
                }                

            }
            else if (ac.equalsIgnoreCase("copy")) {
                
                // copyItem wraps a failed serial copy in a DataResourceException, which is
                // reported in an error dialog here.
                if (currentItem != null) {
                    try {
                        
                        copyItem(currentItem);
                        
                    }
                    catch(DataResourceException dre) {
                        
                        GUIEngine.showErrorDialog(dre);
                        
                    }
                }                

            }
            else if (ac.equalsIgnoreCase("useStorageEngine")) {
                
                // Checking only changes visibility. Unchecking also clears the item's remote engine name.
                if (storageEngine.isSelected()) {
                    
                    storageEngineName.setVisible(true);
                    storageEngineNameLabel.setVisible(true);
                    storageEngineSettings.setVisible(true);
                    
                }
                else {
                    
                    storageEngineName.setVisible(false);
                    storageEngineNameLabel.setVisible(false);
                    storageEngineSettings.setVisible(false);
                    
                    // Clearing to an empty string is enough for showItem, which treats both null
                    // and an empty name as no remote engine and shows the box unticked.
                    if (currentItem != null)
                        currentItem.setRemoteStorageEngineName("");
                    
                }

            }  
            else if (ac.equalsIgnoreCase("pullNew")) {
                
                // These checkboxes are made visible only by the pull and push-and-pull mode
                // branches below, so a click here comes while such a mode is chosen.
                if (pullNew.isSelected()) {

                    if (currentItem != null)
                    currentItem.setPullNew(true);
                    
                }
                else {
                    
                    if (currentItem != null)
                    currentItem.setPullNew(false);
                    
                }

            } 
            else if (ac.equalsIgnoreCase("pullUpdates")) {
                
                if (pullUpdates.isSelected()) {

                    if (currentItem != null)
                    currentItem.setPullUpdates(true);
                    
                }
                else {
                    
                    if (currentItem != null)
                    currentItem.setPullUpdates(false);
                    
                }

            } 
            else if (ac.equalsIgnoreCase("pushNew")) {
                
                // In Synchronize mode the pushNew checkbox is relabelled Synchronize Using Local
                // and drives a different item property, so the mode box is read first.
                // String.valueOf turns a missing selection into the text null, which matches no
                // mode and falls to the push branches.
                if ("synchronize".equalsIgnoreCase(String.valueOf(mode.getSelectedItem()))) {

                    if (currentItem != null)
                    currentItem.setSynchronizeUsingLocal(pushNew.isSelected());
                    
                }
                else if (pushNew.isSelected()) {

                    if (currentItem != null)
                    currentItem.setPushNew(true);
                    
                }
                else {
                    
                    if (currentItem != null)
                    currentItem.setPushNew(false);
                    
                }

            } 
            else if (ac.equalsIgnoreCase("pushUpdates")) {
                
                // Same split as pushNew: in Synchronize mode this checkbox stands for Synchronize
                // Updates By Date, otherwise for pushing updated files. With mode Synchronize and
                // the box ticked, only setSynchronizeUpdatesByDate(true) is called and the
                // push-updates flag keeps its old value.
                if ("synchronize".equalsIgnoreCase(String.valueOf(mode.getSelectedItem()))) {

                    if (currentItem != null)
                    currentItem.setSynchronizeUpdatesByDate(pushUpdates.isSelected());
                    
                }
                else if (pushUpdates.isSelected()) {

                    if (currentItem != null)
                    currentItem.setPushUpdates(true);
                    
                }
                else {
                    
                    if (currentItem != null)
                    currentItem.setPushUpdates(false);
                    
                }

            }
            else if (ac.equalsIgnoreCase("pushRemoteCheck")) {
                
                // Shown only in the push and push-and-pull modes; Synchronize and the pull modes
                // hide it.
                if (pushNewRemoteCheck.isSelected()) {

                    if (currentItem != null)
                    currentItem.setPushUsingRemoteDataCheck(true); 
                    
                }
                else {
                    
                    if (currentItem != null)
                    currentItem.setPushUsingRemoteDataCheck(false);
                    
                }

            }
            else if (ac.equalsIgnoreCase("useSubfoldersCheck")) {
                
                // Shown by all four mode branches, so sub-directory use is edited for every item
                // whatever its direction.
                if (useSubfoldersCheck.isSelected()) {

                    if (currentItem != null)
                    currentItem.setUseSubDirectories(true); 
                    
                }
                else {
                    
                    if (currentItem != null)
                    currentItem.setUseSubDirectories(false);
                    
                }

            }
            else if (ac.equalsIgnoreCase("storageEngineSettings")) {
                
                //Show file chooser.
                JFileChooser jf = null;
                
                try {
                
                    // The chooser opens in the XML engine directory. A failure here is logged
                    // and the chooser opens in the default directory.
                    jf = new JFileChooser(new File(XMLEngine.getXMLDirectory()));
                    
                }
                catch(Throwable t) {
                    
                    Engine.log(t);
                    jf = new JFileChooser();
                    
                }
                
                // Only files can be picked, since the remote engine settings are kept in a single
                // XML file.
                jf.setFileSelectionMode(JFileChooser.FILES_ONLY);
             
                // Preselect the file already named in the text field. A name that does not exist
                // as given and lacks the extension gets .xml appended, so typing remote1
                // preselects remote1.xml; an existing path is used as is even without the
                // extension, and the check lower-cases the name, so REMOTE1.XML is kept.
                String df = storageEngineName.getText();
                if ((df != null) && (df.length() > 0)) {           
                    
                    File nf = new File(df);
                    if (!nf.exists() && !df.toLowerCase().endsWith(".xml"))
                        nf = new File(df + ".xml");
                    
                    try {
                    
                        // A path the chooser rejects here is only logged, leaving the chooser
                        // without a preselected file.
                        jf.setSelectedFile(nf);
                        
                    }
                    catch(Throwable t) {
                        
                        Engine.log(t);
                        
                    }                    
                    
                }
                
                // Directories are accepted so the user can browse into them; files match only on a
                // lower-case .xml ending, because this check, unlike the ones around it, does not
                // lower-case the name.
                jf.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory()) return true;
                        return f.getName().endsWith(".xml");
                    }

                    public String getDescription() {

                        return "XML files (*.xml)";

                    }
                });                
                
                // The chooser blocks until closed; the returned value tells approval from cancel,
                // and the selected file is used only on approval.
                int rv = jf.showDialog(this, "Choose");
                
                File f = jf.getSelectedFile();
                
                if ((f != null) && (rv == JFileChooser.APPROVE_OPTION)) {
                    
                    try {
                        
                        // The canonical path is forced to end in .xml, in any case, so a chosen
                        // name like settings becomes settings.xml; that full path is what the text
                        // field and the item store as the remote engine name.
                        String nf = f.getCanonicalPath();

                        if (!nf.toLowerCase().endsWith(".xml"))
                            nf = nf + ".xml";
                        f = new File(nf);
                        
                        storageEngineName.setText(nf);
                        
                        //Edit the remote storage engine settings and write them to the XML file.
                        new RemoteStorageEnginePanel();
                        
                        // An existing file is loaded, edited in the remote engine dialog and
                        // written back into its own directory under the engine name from the
                        // edited initializer.
                        if (f.exists() && f.isFile()) {
                            
                            EngineInitializer ei = XMLEngine.getEngineInitializerFromXMLFile(f.getCanonicalPath());
                            ei = RemoteStorageEnginePanel.showDialog(null, ei);
                            XMLEngine.writeEngineInitializer(ei.getEngineName(), ei, f.getParentFile().getCanonicalPath());
                            
                        }
                        else {
                        
                            // With no file yet, a new remote initializer is seeded with an engine
                            // name taken from the file name through FileUtility.getPrefix and with
                            // a default service path and host, then edited and written into the
                            // chosen file's directory.
                            RemoteStorageEngineInitializer ei = new RemoteStorageEngineInitializer();
                            ei.setEngineName(FileUtility.getPrefix(f.getName()));
                            ei.setWebServicePath("/axis/services/StorageWebService");
                            ei.setHost("storage.example:9443");

                            ei = (RemoteStorageEngineInitializer)RemoteStorageEnginePanel.showDialog(null, ei);
                            String on = f.getParentFile().getCanonicalPath();
                            XMLEngine.writeEngineInitializer(ei.getEngineName(), ei, on);
                            
                        }
                            
                        // The item is updated only after the settings were written; if reading or
                        // writing throws, the text field already shows the new path but the item
                        // keeps its old name.
                        if (currentItem != null)
                            currentItem.setRemoteStorageEngineName(storageEngineName.getText());
                        
                    }
                    catch(DataResourceException dre) {
                        
                        // Both failure kinds are logged and shown, so this action never lets a
                        // checked exception escape to the event thread.
                        Engine.log(dre);
                        GUIEngine.showErrorDialog(dre);
                        
                    }
                    catch(IOException ioe) {
                        
                        Engine.log(ioe);
                        GUIEngine.showErrorDialog(ioe);
                        
                    }

                }
                
            }
            else if (ac.equalsIgnoreCase("filePathSettings")) {
                
                //Show file chooser.
                JFileChooser jf = new JFileChooser();
                // Only directories can be picked for the local file path.
                jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
             
                // A text field returns an empty string rather than null when it holds no text, so
                // the chooser is usually handed a file built from the field even when it is empty;
                // any exception from that is logged and ignored.
                String df = filePath.getText();
                if (df != null) {
                    
                    try
                    {

                        jf.setSelectedFile(new File(df));
                        
                    }
                    catch(Throwable t)
                    {
                        
                        Engine.log(t);
                        
                    }
                    
                }
                
                int rv = jf.showDialog(this, "Choose");
                
                File f = jf.getSelectedFile();
                
                if ((f != null) && (rv == JFileChooser.APPROVE_OPTION)) {
                    
                    try {
                        
                        // Stores the canonical form of the chosen directory. If canonicalizing
                        // fails, only a log entry is made and neither the field nor the item
                        // changes.
                        filePath.setText(f.getCanonicalPath());
                        
                        if (currentItem != null)
                            currentItem.setFilePath(filePath.getText());
                        
                    }
                    catch(IOException ioe) {
                        
                        Engine.log(ioe);
                        
                    }

                }
                
            }
            else if (ac.equalsIgnoreCase("modeChange")) {
                
                
                // This branch also runs when showItem calls mode.setSelectedItem, because
                // JComboBox fires an action event from setSelectedItem. That is how selecting an
                // item shows the right checkboxes and loads their ticks from currentItem before
                // the mode is written back to it.
                Object obj = mode.getSelectedItem();
                
                if (obj != null) {
                    
                    String s = obj.toString();
                    
                    // Synchronize reuses the two push checkboxes under new labels and hides the
                    // pull checkboxes and the remote data check.
                    if (s.equalsIgnoreCase("synchronize")) {
                        
                        useSubfoldersCheck.setVisible(true);
                        pushNew.setVisible(true);
                        pushNew.setText("Synchronize Using Local");
                        pushUpdates.setVisible(true);
                        pushUpdates.setText("Synchronize Updates By Date");
                        pullNew.setVisible(false);
                        pushNewRemoteCheck.setVisible(false);
                        pullUpdates.setVisible(false);
                        
                        if (currentItem != null)
                        {
                            pushNew.setSelected(currentItem.getSynchronizeUsingLocal());
                            pushUpdates.setSelected(currentItem.getSynchronizeUpdatesByDate());

                            useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());
                        }
                        
                        // The item receives the combo label exactly as shown, for example
                        // Synchronize, not a lower-cased form.
                        if (currentItem != null)
                            currentItem.setMode(s);

                    }
                    else if (s.equalsIgnoreCase("push")) {

                        useSubfoldersCheck.setVisible(true);
                        pullNew.setVisible(false);
                        pullUpdates.setVisible(false);
                        pushNew.setVisible(true);
                        pushNewRemoteCheck.setVisible(true);
                        pushNew.setText("Push New Files");
                        pushUpdates.setVisible(true);
                        pushUpdates.setText("Push Updated Files");
                        
                        if (currentItem != null)
                        {
                            pushNew.setSelected(currentItem.getPushNew());
                            pushUpdates.setSelected(currentItem.getPushUpdates());
                            pushNewRemoteCheck.setSelected(currentItem.getPushUsingRemoteDataCheck());

                            useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());
                        }  
                        
                        if (currentItem != null)
                            currentItem.setMode(s);
                        
                    }
                    else if (s.equalsIgnoreCase("pull") || s.equalsIgnoreCase("smart pull")) {

                        useSubfoldersCheck.setVisible(true);
                        pullNew.setVisible(true);
                        pullUpdates.setVisible(true);
                        pushNew.setVisible(false);
                        pushNewRemoteCheck.setVisible(false);
                        pushUpdates.setVisible(false);
                        
                        if (currentItem != null)
                        {
                            pullNew.setSelected(currentItem.getPullNew());
                            pullUpdates.setSelected(currentItem.getPullUpdates());
                            useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());                            
                        }

                        if (currentItem != null)
                            currentItem.setMode(s);
                        
                    }
                    else if (s.equalsIgnoreCase("push and pull") || s.equalsIgnoreCase("push and smart pull")) {

                        useSubfoldersCheck.setVisible(true);
                        pullNew.setVisible(true);
                        pullUpdates.setVisible(true);
                        pushNew.setVisible(true);
                        pushNew.setText("Push New Files");
                        pushNewRemoteCheck.setVisible(true);
                        pushUpdates.setVisible(true);
                        pushUpdates.setText("Push Updated Files");

                        if (currentItem != null)
                        {
                            pushNew.setSelected(currentItem.getPushNew());
                            pushUpdates.setSelected(currentItem.getPushUpdates());
                            pushNewRemoteCheck.setSelected(currentItem.getPushUsingRemoteDataCheck());
                            pullNew.setSelected(currentItem.getPullNew());
                            pullUpdates.setSelected(currentItem.getPullUpdates());
                            useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());
                        }                        

                        if (currentItem != null)
                            currentItem.setMode(s);
                        
                    }
                    
                }

            }
            
        }

    }
    
    //********************************
    //Dialogs
    
    /**
     * Show this panel in a dialog.
     * @return the edited initializer if OK was chosen, otherwise the given one.
     */
    public static final EngineInitializer showDialog(JFrame parent, EngineInitializer initializer) {
        
        // A null initializer is replaced by the engine's static initializer before it is copied.
        if (initializer == null)
            initializer = FileSystemStorageSyncEngine.getStaticInitializer();
        
        FileSystemStorageSyncEnginePanel ip = new FileSystemStorageSyncEnginePanel();
        
        try {

            // The panel edits a serial copy, so pressing CANCEL or closing the dialog leaves the
            // caller's initializer untouched. If the copy fails, the dialog is not shown at all
            // and the original is returned.
            ip.setInitializer((EngineInitializer)SerialUtility.copy(initializer));
            
        }
        catch(IOException ioe) {
            
            Engine.log(ioe);
            return initializer;
            
        }

        Object options[] = {"OK", "CANCEL"};

        JOptionPane jpz = new JOptionPane(ip);

        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);

        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);

        jpz.setOptions(options);

        jpz.setInitialValue(options[0]);       
        

        JDialog jd = jpz.createDialog(null, "ES File System Settings");

        GUIUtility.setAlwaysOnTop(jd, true);

        // setVisible blocks until the modal dialog is closed, after which getValue holds the
        // pressed option.
        jd.setVisible(true);                

        // getValue yields the chosen option object, or something else when the window is closed
        // without a button. result starts at 1, which is not YES_OPTION, so anything but OK
        // returns the unedited initializer.
        Object reslt = jpz.getValue();

        int result = 1;
            
        if ((reslt != null) && (reslt.equals(options[0]))) {

            result = JOptionPane.YES_OPTION;

        }
        
        if (result == JOptionPane.YES_OPTION) {            
            
            // On OK the edited copy is returned, as read through getInitializer.
            return ip.getInitializer();
            
        }

        return initializer;
        
    }    
        
    //********************************
    //Add and remove
    
    /**
     * Append a new engine node to the initializer.
     * @return the new item.
     */
    private FileSystemStorageSyncSourceItem addItem() {

        // Every edit method begins with this same check: a missing or foreign initializer is
        // swapped for the engine's static initializer, which is then cast, so that initializer
        // must be a FileSystemStorageSyncEngineInitializer.
        FileSystemStorageSyncEngineInitializer ie = null;    
        
        //Parse it.
        if (initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }
        else {
            
            initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }

        // The array is grown by one slot and the new empty item is written into the last slot, so
        // two items become three with the new one at index 2; a null array is first treated as
        // empty, so the first add yields one item.
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        if (items == null)
            items = new FileSystemStorageSyncSourceItem[0];

        items = (FileSystemStorageSyncSourceItem[])ArrayUtility.incrementArraySize(items);

        items[items.length - 1] = new FileSystemStorageSyncSourceItem();        
        
        // The grown array is stored in the initializer before the list is refreshed; setListItems
        // then clears currentItem, so the caller must show the returned item itself.
        ie.setSyncItems(items);
        
        setListItems(items);
        
        return items[items.length - 1];

    }    
    
    /**
     * Remove and return the specified engine node.
     * @return the removed item, or null if it was not found.
     */
    private FileSystemStorageSyncSourceItem removeItem(FileSystemStorageSyncSourceItem value) throws DataResourceException {

        FileSystemStorageSyncEngineInitializer ie = null;    
        
        //Parse it.
        if (initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }
        else {
            
            initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }

        // Items are matched with equals; on the first match the item is cut out of the array, the
        // initializer and list are updated, and the removed item is returned at once.
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        FileSystemStorageSyncSourceItem val = null;
        
        if (items != null) {
            
            for(int x = 0; x < items.length; x++) {
                
                if (items[x] != null) {
                    
                    if (items[x].equals(value)) {
                        
                        items = (FileSystemStorageSyncSourceItem[])ArrayUtility.removeFromArray(items, x);
                        
                        ie.setSyncItems(items);
                        
                        // Refreshing the list calls showItem(null), which clears currentItem and
                        // hides the editing controls, so nothing stays bound to the removed item.
                        setListItems(items);
                        
                        val = value;
                        return val;
                        
                    }
                    
                }
                
            }
            
        }
        
        removeButton.setVisible(false);
        copyButton.setVisible(false);
        
        ie.save();

        return val;
        
    }    
    
    /**
     * Copy and return the specified engine node.
     * @return the copy, or null if the item was not found.
     */
    private FileSystemStorageSyncSourceItem copyItem(FileSystemStorageSyncSourceItem value) throws DataResourceException {

        FileSystemStorageSyncEngineInitializer ie = null;    
        
        //Parse it.
        if (initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }
        else {
            
            initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }

        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        FileSystemStorageSyncSourceItem val = null;
        
        if (items != null) {
            
            for(int x = 0; x < items.length; x++) {
                
                if (items[x] != null) {
                    
                    if (items[x].equals(value)) {

                        try
                        {
                        
                            // The copy comes from SerialUtility.copy and is appended to the array
                            // as a one-element array; an IOException is rethrown as a
                            // DataResourceException with the same message.
                            val = (FileSystemStorageSyncSourceItem)SerialUtility.copy(value);

                            FileSystemStorageSyncSourceItem[] copysource = new FileSystemStorageSyncSourceItem[] {val};

                            items = (FileSystemStorageSyncSourceItem[])ArrayUtility.appendToArray(items, copysource);

                            ie.setSyncItems(items);

                            // As with add and remove, the refresh leaves no item current, so the
                            // copy is not selected after this returns.
                            setListItems(items);
                        
                            return val;
                            
                        }
                        catch(IOException ioe)
                        {
                            
                            throw new DataResourceException(ioe.getMessage(), ioe);
                            
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
        removeButton.setVisible(false);

        copyButton.setVisible(false);
        
        ie.save();

        return val;
        
    } 
    
    //********************************
    //Methods for getting and setting the initializer
    
    /**
     * @return Returns the initializer.
     */
    public EngineInitializer getInitializer() {
        
        // Reading the initializer may itself replace it: if the stored value is missing or of
        // another type, the static initializer becomes the panel's initializer and is returned.
        FileSystemStorageSyncEngineInitializer ie = null;    
        
        //Parse it.
        if (initializer instanceof FileSystemStorageSyncEngineInitializer) {
            
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }
        else {
            
            initializer = FileSystemStorageSyncEngine.getStaticInitializer();
            ie = (FileSystemStorageSyncEngineInitializer)initializer;
            
        }
        
        return ie;
        
    }

    
    /**
     * @param value The initializer to set.
     */
    public void setInitializer(EngineInitializer value) {
        
        // A null or foreign value is swapped for the static initializer; the field is set before
        // setListItems so later edits work on this initializer.
        FileSystemStorageSyncEngineInitializer ie = null;    
        
        //Parse it.
        if (value instanceof FileSystemStorageSyncEngineInitializer) {
            
            ie = (FileSystemStorageSyncEngineInitializer)value;
            
        }
        else {
            
            value = FileSystemStorageSyncEngine.getStaticInitializer();
            ie = (FileSystemStorageSyncEngineInitializer)value;
            
        }
        
        initializer = ie;
        
        FileSystemStorageSyncSourceItem[] items = ie.getSyncItems();
        
        // Loading an initializer always ends with no item selected, since setListItems calls
        // showItem(null).
        setListItems(items);

        initializer = ie;
        
    }
    
    /**
     * Place items in list.
     * @param items
     */
    private void setListItems(FileSystemStorageSyncSourceItem[] items) {
        
        // A null array is turned into an empty one before it reaches the list, so the list is
        // simply cleared.
        if ((items != null) && (items.length > 0))
            itemList.setListData(items);
        else
            itemList.setListData(new FileSystemStorageSyncSourceItem[0]);
        
        // New list data leaves no item in the editor, so the controls are reset to match.
        showItem(null);
     
     }

    /**
     * Place an item in the variables.
     * @param item
     */
    private void showItem(FileSystemStorageSyncSourceItem item) {
        
        // currentItem is set before any control is touched, because setting the mode box below
        // fires the modeChange action, which reads currentItem.
        currentItem = item; 
        
        if (currentItem == null) {
            
            // With no item, the text fields are emptied and the remote engine box is reset, then
            // the editing controls and the remove and copy buttons are hidden.
            storageEngineName.setText("");
            storageEngine.setSelected(true);
            storageEngineSettings.setVisible(true);
            storageEngineName.setVisible(true);
            storageEngineNameLabel.setVisible(true);    
            
            removeButton.setVisible(false);
            copyButton.setVisible(false);
            
            filePath.setText("");
            remoteFolder.setText("");
            
            storageEngine.setVisible(false);
            storageEngineNameLabel.setVisible(false);
            storageEngineName.setVisible(false);
            storageEngineSettings.setVisible(false);
            filePathLabel.setVisible(false);
            filePath.setVisible(false);
            filePathSettings.setVisible(false);
            remoteFolder.setVisible(false);
            remoteFolderLabel.setVisible(false);
            modeLabel.setVisible(false);
            mode.setVisible(false);
            
        }
        else {
            
            // With an item, every field control and the remove and copy buttons are shown; the
            // remote engine controls are then narrowed by the item's engine name.
            storageEngine.setVisible(true);
            storageEngineNameLabel.setVisible(true);
            storageEngineName.setVisible(true);
            storageEngineSettings.setVisible(true);
            filePathLabel.setVisible(true);
            filePath.setVisible(true);
            filePathSettings.setVisible(true);
            remoteFolder.setVisible(true);
            remoteFolderLabel.setVisible(true);
            modeLabel.setVisible(true);
            mode.setVisible(true);    
                        
            removeButton.setVisible(true);
            copyButton.setVisible(true);
                        
            String rs = item.getRemoteStorageEngineName();
            
            // A non-empty engine name ticks the box and shows the name field and its button; null
            // or an empty name unticks it and hides them.
            if ((rs != null) && (rs.length() > 0)) {
                
                storageEngineName.setText(rs);
                storageEngine.setSelected(true);
                storageEngineName.setVisible(true);
                storageEngineNameLabel.setVisible(true);
                storageEngineSettings.setVisible(true);
                
            }
            else {
                
                storageEngine.setSelected(false);
                storageEngineName.setVisible(false);
                storageEngineNameLabel.setVisible(false);
                
                storageEngineSettings.setVisible(false);
                
            }
            
            // Two stored spellings are mapped to combo labels: pull and push becomes Push and
            // Pull, smart pull and push becomes Push and Smart Pull. Other values pass through
            // unchanged.
            String modes = currentItem.getMode();
            if (modes != null) {
                
                if (modes.equalsIgnoreCase("pull and push"))
                    modes = "Push and Pull";
                else if (modes.equalsIgnoreCase("smart pull and push"))
                    modes = "Push and Smart Pull";
                
            }
            
            Object itm = modes;
            if (itm != null) {
                
                // JComboBox matches items with a case-sensitive equals, so the stored mode is
                // looked up case-insensitively first and the list's own object is selected. For
                // example, a stored PUSH selects the Push entry.
                for(int x = 0; x < mode.getItemCount(); x++) {
                    
                    Object ob = mode.getItemAt(x);
                    if (ob != null) {
                        
                        String z = ob.toString();
                        if ((z != null) && (z.equalsIgnoreCase(modes))) {
                            
                            itm = ob;
                            break;
                            
                        }
                        
                    }
                    
                }
                
                // Selecting here fires modeChange, which shows the mode's checkboxes and ticks
                // them from currentItem. A null mode skips this, leaving the combo as it was.
                mode.setSelectedItem(itm);
                
            }
            
            // Text fields are filled last; setText fires no key events, so keyReleased does not
            // write these values back.
            filePath.setText(currentItem.getFilePath());
            remoteFolder.setText(currentItem.getRemoteFolder());
            
        }
        
    }
    
    //********************************
    //GUI methods

    /**
     * This shows the gui
     * @param parent
     */
    public void showGUI(JFrame parent, boolean modal) {
        
        // Unlike showDialog, the dialog's panel is given this panel's initializer object itself,
        // not a serial copy, so its edits act on that same object.
        if (initializer == null)
            initializer = FileSystemStorageSyncEngine.getStaticInitializer();
        
        FileSystemStorageSyncEnginePanel ip = new FileSystemStorageSyncEnginePanel();
        
        ip.setInitializer(initializer);
        
        Object options[] = {"OK", "CANCEL"};

        JOptionPane jpz = new JOptionPane(ip);

        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);

        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);

        jpz.setOptions(options);

        jpz.setInitialValue(options[0]);       
        

        JDialog jd = jpz.createDialog(null, "ES File System Settings");

        GUIUtility.setAlwaysOnTop(jd, true);

        jd.setVisible(true);                

        Object reslt = jpz.getValue();

        int result = 1;
            
        if ((reslt != null) && (reslt.equals(options[0]))) {

            result = JOptionPane.YES_OPTION;

        }
        
        // On OK the edited initializer is loaded into this panel, which rebuilds the list and
        // resets the selection.
        if (result == JOptionPane.YES_OPTION) {

            setInitializer(ip.getInitializer());
            
        }
        
    }
    
    /**
     * This is the event handler for any list and list selection actions.
     * @param e
     */
    public void valueChanged(ListSelectionEvent e) {

        // Only events from the item list are handled. getSelectedValue returns null when the
        // selection is cleared, which showItem turns into the empty, hidden editor.
        Object source = e.getSource();
        
        if (source == itemList) {
            
            JList list = (JList)source;
            currentItem = (FileSystemStorageSyncSourceItem)list.getSelectedValue();
            
            showItem(currentItem); 
            
        }        

    }
    
    //********************************
    //GUI definition.
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // The panel has no layout manager: every control gets fixed bounds, and the preferred size
        // gives the option pane the panel's size.
        setLayout(null);

        setPreferredSize(new java.awt.Dimension(400, 423));
        itemListLabel = new javax.swing.JLabel("Items:");
        add(itemListLabel);
        itemListLabel.setBounds(20, 20, 100, 20);
        
        itemList = new JList();
        itemList.addListSelectionListener(this);
        add(itemList);
        itemList.setBounds(20, 50, 350, 100);
        
        addButton = new JButton("Add New");
        addButton.addActionListener(this);
        addButton.setActionCommand("add");        
        add(addButton);
        addButton.setBounds(70, 20, 80, 20);

        copyButton = new JButton("Copy");
        copyButton.addActionListener(this);
        copyButton.setActionCommand("copy");        
        add(copyButton);
        copyButton.setBounds(150, 20, 80, 20);
        
        removeButton = new JButton("Remove");
        removeButton.addActionListener(this);
        removeButton.setActionCommand("remove");        
        // Remove starts hidden and appears once showItem has an item.
        removeButton.setVisible(false);
        add(removeButton);
        removeButton.setBounds(230, 20, 80, 20);
        
        storageEngine = new JCheckBox();
        storageEngine.setText("Use Remote ES Storage Engine");
        storageEngine.addActionListener(this);
        storageEngine.setActionCommand("useStorageEngine"); 
        add(storageEngine);
        storageEngine.setBounds(20, 150, 300, 20);
        
        storageEngineNameLabel = new javax.swing.JLabel("Remote Storage Engine XML:");
        add(storageEngineNameLabel);
        storageEngineNameLabel.setBounds(20, 170, 150, 20);
        
        storageEngineName = new JTextField();
        add(storageEngineName);
        storageEngineName.setBounds(170, 170, 150, 20);
        // Each text field gets both a key listener, which stores each change as typed, and an
        // action listener, which fires on Enter.
        storageEngineName.addKeyListener(this);
        storageEngineName.addActionListener(this);
        storageEngineName.setActionCommand("storageEngineName"); 
        
        storageEngineSettings = new JButton("...");
        storageEngineSettings.addActionListener(this);
        storageEngineSettings.setActionCommand("storageEngineSettings");        
        add(storageEngineSettings);
        storageEngineSettings.setBounds(320, 170, 20, 20);
        
        filePathLabel = new javax.swing.JLabel("Local File Path:");
        add(filePathLabel);
        filePathLabel.setBounds(20, 190, 150, 20);
        
        filePath = new JTextField();
        filePath.addKeyListener(this);
        filePath.addActionListener(this);
        filePath.setActionCommand("filePath");         
        add(filePath);
        filePath.setBounds(170, 190, 150, 20);
        
        filePathSettings = new JButton("...");
        filePathSettings.addActionListener(this);
        filePathSettings.setActionCommand("filePathSettings");        
        add(filePathSettings);
        filePathSettings.setBounds(320, 190, 20, 20);

        remoteFolderLabel = new javax.swing.JLabel("Remote Folder:");
        add(remoteFolderLabel);
        remoteFolderLabel.setBounds(20, 210, 150, 20);
        
        remoteFolder = new JTextField();
        remoteFolder.addKeyListener(this);
        remoteFolder.addActionListener(this);
        remoteFolder.setActionCommand("remoteFolder");  
        add(remoteFolder);
        remoteFolder.setBounds(170, 210, 150, 20);
        
        modeLabel = new javax.swing.JLabel("Mode:");
        add(modeLabel);
        modeLabel.setBounds(20, 230, 150, 20);
 
        mode = new JComboBox();
        mode.addItem("Push");
        mode.addItem("Pull");
        mode.addItem("Smart Pull");
        mode.addItem("Push and Pull");
        mode.addItem("Push and Smart Pull");
        mode.addItem("Synchronize");
        // No mode is selected at first, and the action listener is attached only after the entries
        // and the -1 index are set, so building the box does not run the modeChange branch.
        mode.setSelectedIndex(-1);
        mode.addActionListener(this);
        mode.setActionCommand("modeChange"); 
        add(mode);
        mode.setBounds(170, 230, 150, 20);
        
        pullUpdates = new JCheckBox();
        pullUpdates.setText("Pull Updated Files");
        pullUpdates.addActionListener(this);
        pullUpdates.setActionCommand("pullUpdates"); 
        add(pullUpdates);
        pullUpdates.setBounds(20, 250, 300, 20);
    
        // Each option checkbox starts hidden; the modeChange branch decides which ones to show.
        pullUpdates.setVisible(false);
        
        pullNew = new JCheckBox();
        pullNew.setText("Pull New Files");
        pullNew.addActionListener(this);
        pullNew.setActionCommand("pullNew"); 
        add(pullNew);
        pullNew.setBounds(20, 270, 300, 20);
   
        pullNew.setVisible(false);

        pushUpdates = new JCheckBox();
        pushUpdates.setText("Push Updated Files");
        pushUpdates.addActionListener(this);
        pushUpdates.setActionCommand("pushUpdates"); 
        add(pushUpdates);
        pushUpdates.setBounds(20, 290, 300, 20);
    
        pushUpdates.setVisible(false);
        
        pushNew = new JCheckBox();
        pushNew.setText("Push New Files");
        pushNew.addActionListener(this);
        pushNew.setActionCommand("pushNew"); 
        add(pushNew);
        pushNew.setBounds(20, 310, 300, 20);
   
        pushNew.setVisible(false);

        pushNewRemoteCheck = new JCheckBox();
        pushNewRemoteCheck.setText("Push Using Remote Data Check");
        pushNewRemoteCheck.addActionListener(this);
        pushNewRemoteCheck.setActionCommand("pushRemoteCheck"); 
        add(pushNewRemoteCheck);
        pushNewRemoteCheck.setBounds(20, 330, 300, 20);
    
        pushNewRemoteCheck.setVisible(false);
        
        useSubfoldersCheck = new JCheckBox();
        useSubfoldersCheck.setText("Use Subfolders");
        useSubfoldersCheck.addActionListener(this);
        useSubfoldersCheck.setActionCommand("useSubfoldersCheck"); 
        add(useSubfoldersCheck);
        useSubfoldersCheck.setBounds(20, 350, 300, 20);
    
        useSubfoldersCheck.setVisible(false);
        
        //******************
                
        storageEngine.setVisible(false);
        // Every editing control starts hidden until showItem is given an item.
        storageEngineNameLabel.setVisible(false);
        storageEngineName.setVisible(false);
        storageEngineSettings.setVisible(false);
        filePathLabel.setVisible(false);
        filePath.setVisible(false);
        filePathSettings.setVisible(false);
        remoteFolder.setVisible(false);
        remoteFolderLabel.setVisible(false);
        
        modeLabel.setVisible(false);
        mode.setVisible(false);
    }

    /**
     * The remote engine checkbox, its label, the field holding the XML file path and the button
     * opening the chooser are shown and hidden together by showItem and the useStorageEngine
     * action.
     */
    private javax.swing.JCheckBox storageEngine = null;
    private javax.swing.JLabel storageEngineNameLabel = null;
    private javax.swing.JTextField storageEngineName = null;
    private javax.swing.JButton storageEngineSettings = null;
    
    private javax.swing.JLabel remoteFolderLabel = null;
    private javax.swing.JTextField remoteFolder = null;
    
    private javax.swing.JLabel filePathLabel = null;
    private javax.swing.JTextField filePath = null;
    private javax.swing.JButton filePathSettings = null;
    
    private javax.swing.JLabel modeLabel = null;
    private javax.swing.JComboBox mode = null;
    
    private javax.swing.JLabel folderTypeLabel = null;
    private javax.swing.JComboBox folderType = null;
    
    /**
     * Option checkboxes whose visibility and labels depend on the selected mode; in Synchronize
     * mode pushNew and pushUpdates stand for the two synchronize options.
     */
    private javax.swing.JCheckBox pullNew = null;
    private javax.swing.JCheckBox pullUpdates = null;
    private javax.swing.JCheckBox pushNew = null;
    private javax.swing.JCheckBox pushNewRemoteCheck = null;
    private javax.swing.JCheckBox pushUpdates = null;    
    private javax.swing.JCheckBox useSubfoldersCheck = null;    
    private javax.swing.JCheckBox autoVersion = null;   

    /**
     * Required by KeyListener; only key releases are used.
     */
    public void keyPressed(KeyEvent e) {
        
    }

    /**
     * Each key release copies the whole text of the edited field into the matching item property,
     * so typing is stored without pressing Enter. Keys in other components, and edits while no
     * item is selected, are ignored.
     */
    public void keyReleased(KeyEvent e) {

        if (e.getSource() == filePath)
        {
        
            if (currentItem != null)
                currentItem.setFilePath(filePath.getText());
            
        }
        else if (e.getSource() == remoteFolder)
        {
        
            if (currentItem != null)
                currentItem.setRemoteFolder(remoteFolder.getText());
            
        }
        else if (e.getSource() == storageEngineName)
        {
                        
            if (currentItem != null)
                currentItem.setRemoteStorageEngineName(storageEngineName.getText());
            
        }
        
    }

    public void keyTyped(KeyEvent e) {
        
    }
    
}
