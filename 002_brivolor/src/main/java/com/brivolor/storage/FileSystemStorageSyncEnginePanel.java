/*
 * A Swing panel that edits the list of file-system sync source items held in a
 * FileSystemStorageSyncEngineInitializer. The list at the top picks an item, and showItem fills
 * the detail fields. Action and key listeners then write every edit straight into that item
 * object. The mode combo box decides which option checkboxes are visible and which item setters
 * the two push checkboxes drive. showDialog edits a serialized copy of the initializer and returns
 * it only when OK is pressed.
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

public class FileSystemStorageSyncEnginePanel extends EnginePanel implements ActionListener,ListSelectionListener,KeyListener{

	/**
	 * The model being edited. Whenever it is not a FileSystemStorageSyncEngineInitializer, the
	 * accessors replace it with the engine's static initializer, so they never hand back null.
	 */
	private EngineInitializer initializer=null;
	/**
	 * The item whose values the detail controls show. Listeners mutate this object in place, which
	 * is the same element stored in the initializer's array. While it is null, every listener
	 * ignores input.
	 */
	private FileSystemStorageSyncSourceItem currentItem=null;
	private JLabel itemListLabel;
	private JList itemList;
	private JButton removeButton;
	private JButton addButton;
	/**
	 * Builds and hides the detail controls. The initializer stays null until setInitializer or
	 * getInitializer supplies one.
	 */
	public FileSystemStorageSyncEnginePanel() {
		super();
		initComponents();

	}
	public static void main(String[] args) {
		// Opens the dialog with the default initializer and no owner, and discards the result.
		showDialog(null,null);
	}
	/**
	 * Dispatches on the component's action command, compared case-insensitively. A null command
	 * does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		String ac=e.getActionCommand();
		if(ac!=null){
			if(ac.equalsIgnoreCase("add")){
				// addItem ends in setListItems, which calls showItem(null) and clears currentItem,
				// so the new item must be shown again afterwards. The list selection itself is not
				// moved to it.
				currentItem=addItem();
				showItem(currentItem);
			}else if(ac.equalsIgnoreCase("storageEngineName")){
				if(currentItem!=null)
					currentItem.setRemoteStorageEngineName(storageEngineName.getText());
			}else if(ac.equalsIgnoreCase("filePath")){
				if(currentItem!=null)
					currentItem.setFilePath(filePath.getText());
			}else if(ac.equalsIgnoreCase("remove")){
				if(currentItem!=null){
					try{
						// Failures from removeItem, which can come from the save it performs, are
						// reported in an error dialog.
						removeItem(currentItem);
					}catch(DataResourceException dre){
						GUIEngine.showErrorDialog(dre);
					}
				}
			}else if(ac.equalsIgnoreCase("useStorageEngine")){
				// Checking only shows the remote engine controls. Unchecking also clears the
				// item's remote engine name.
				if(storageEngine.isSelected()){
					storageEngineName.setVisible(true);
					storageEngineNameLabel.setVisible(true);
					storageEngineSettings.setVisible(true);
				}else{
					storageEngineName.setVisible(false);
					storageEngineNameLabel.setVisible(false);
					storageEngineSettings.setVisible(false);			
					if(currentItem!=null)
						currentItem.setRemoteStorageEngineName("");
				}
			}else if(ac.equalsIgnoreCase("pullNew")){
				// Each pull, push-remote-check and subfolder checkbox copies its checked state
				// straight into the matching item flag.
				if(pullNew.isSelected()){
					if(currentItem!=null)
						currentItem.setPullNew(true);
				}else{
					if(currentItem!=null)
						currentItem.setPullNew(false);
				}
			}else if(ac.equalsIgnoreCase("pullUpdates")){
				if(pullUpdates.isSelected()){
					if(currentItem!=null)
						currentItem.setPullUpdates(true);

				}else{
					if(currentItem!=null)
						currentItem.setPullUpdates(false);					

				}
			}else if(ac.equalsIgnoreCase("pushNew")){
				// In Synchronize mode this checkbox is relabelled "Synchronize Using Local" and
				// drives a different item flag, so the mode text is checked before the plain
				// push-new setter.
				if("synchronize".equalsIgnoreCase(String.valueOf(mode.getSelectedItem()))){
					if(currentItem!=null)
						currentItem.setSynchronizeUsingLocal(pushNew.isSelected());
				}else if(pushNew.isSelected()){
					if(currentItem!=null)
						currentItem.setPushNew(true);				}else{
					if(currentItem!=null)
						currentItem.setPushNew(false);				
				}
			}else if(ac.equalsIgnoreCase("pushUpdates")){
				// Same reuse as above: in Synchronize mode this box sets
				// synchronize-updates-by-date instead of push-updates.
				if("synchronize".equalsIgnoreCase(String.valueOf(mode.getSelectedItem()))){
					if(currentItem!=null)
						currentItem.setSynchronizeUpdatesByDate(pushUpdates.isSelected());
				}else if(pushUpdates.isSelected()){
					if(currentItem!=null)
						currentItem.setPushUpdates(true);				}else{
							if(currentItem!=null)
								currentItem.setPushUpdates(false);				
						}
			}else if(ac.equalsIgnoreCase("pushRemoteCheck")){
				if(pushNewRemoteCheck.isSelected()){
					if(currentItem!=null)
						currentItem.setPushUsingRemoteDataCheck(true);				}else{
							if(currentItem!=null)
								currentItem.setPushUsingRemoteDataCheck(false);				
						}
			}else if(ac.equalsIgnoreCase("useSubfoldersCheck")){
				if(useSubfoldersCheck.isSelected()){
					if(currentItem!=null)
						currentItem.setUseSubDirectories(true);				}else{
							if(currentItem!=null)
								currentItem.setUseSubDirectories(false);				
						}

			}else if(ac.equalsIgnoreCase("storageEngineSettings")){
				JFileChooser jf=null;
				try{
					// The chooser opens in the XML configuration directory. If resolving that
					// directory throws, it falls back to the default chooser location.
					jf=new JFileChooser(new File(XMLEngine.getXMLDirectory()));
				}catch(Throwable t){
					Engine.log(t);
					jf=new JFileChooser();
				}
				jf.setFileSelectionMode(JFileChooser.FILES_ONLY);
				String df=storageEngineName.getText();
				// Preselects the typed name. A name that does not exist and lacks the extension
				// gets ".xml" added, so typing "backup" preselects "backup.xml".
				if(df!=null&&df.length()>0){
					File nf=new File(df);
					if( (!nf.exists()) && (!df.toLowerCase().endsWith(".xml")) )
						nf=new File(df+".xml");
					try{
						jf.setSelectedFile(nf);
					}catch(Throwable t){
						Engine.log(t);
					}
				}
				// Shows directories, so the user can navigate, and files whose name ends in
				// lower-case ".xml". This test is case-sensitive, unlike the suffix checks around
				// it.
				jf.setFileFilter(new FileFilter() {

					public boolean accept(File f) {
						if(f.isDirectory())
							return true;
						return f.getName().endsWith(".xml");
					}

					public String getDescription() {
						return "XML files (*.xml)";
					}
				});

				int rv=jf.showDialog(this, "Choose");
				File f=jf.getSelectedFile();
				// Only an approved dialog with a selection proceeds. Cancel leaves the field and
				// the item untouched.
				if(f!=null&&rv==JFileChooser.APPROVE_OPTION){
					try{
						// The canonical path always ends in ".xml". Choosing "/cfg/remote" yields
						// "/cfg/remote.xml", which is then shown in the text field before any
						// engine dialog opens.
						String nf=f.getCanonicalPath();
						if(!nf.toLowerCase().endsWith(".xml")){
							nf=nf+".xml";
						}
						f=new File(nf);				
						storageEngineName.setText(nf);
						new RemoteStorageEnginePanel();
						// For an existing file, its initializer is loaded, edited in the remote
						// storage dialog, and written back to the file's directory under the
						// engine name that dialog returns.
						if(f.exists()&&f.isFile()){
							EngineInitializer ei=XMLEngine.getEngineInitializerFromXMLFile(f.getCanonicalPath());
							ei=RemoteStorageEnginePanel.showDialog(null, ei);
							XMLEngine.writeEngineInitializer(ei.getEngineName(), ei, f.getParentFile().getCanonicalPath());
						}else{
							// For a new file, a remote initializer is created, named from the file
							// name and given a default web service path and host. It is edited and
							// then written into the chosen directory.
							RemoteStorageEngineInitializer ei=new RemoteStorageEngineInitializer();
							ei.setEngineName(FileUtility.getPrefix(f.getName()));
							ei.setWebServicePath("/axis/services/StorageWebService");
							ei.setHost("storage.example:9443");
							ei=(RemoteStorageEngineInitializer)RemoteStorageEnginePanel.showDialog(null, ei);
							String on=f.getParentFile().getCanonicalPath();
							XMLEngine.writeEngineInitializer(ei.getEngineName(), ei, on);
						}
						// The item receives the new name only after the engine configuration was
						// written without an exception.
						if(currentItem!=null)
							currentItem.setRemoteStorageEngineName(storageEngineName.getText());

					}catch(DataResourceException dre){
						Engine.log(dre);
						GUIEngine.showErrorDialog(dre);
					}catch(IOException ioe){
						Engine.log(ioe);
						GUIEngine.showErrorDialog(ioe);
					}
				}

			}else if(ac.equalsIgnoreCase("filePathSettings")){
				// Only directories can be picked. The current text is preselected when the chooser
				// accepts it, and a failure there is only logged.
				JFileChooser jf=new JFileChooser();
				jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				String df=filePath.getText();
				if(df!=null){
					try{
						jf.setSelectedFile(new File(df));
					}catch(Throwable t){
						Engine.log(t);
					}
				}
				int rv=jf.showDialog(this, "Choose");
				File f=jf.getSelectedFile();
				if(f!=null&&rv==JFileChooser.APPROVE_OPTION){
					try {
						// The canonical path goes into the field and the item. If the path cannot
						// be resolved, the error is logged and nothing changes.
						filePath.setText(f.getCanonicalPath());
						if(currentItem!=null)
							currentItem.setFilePath(filePath.getText());

					}catch (IOException ioe) {
						Engine.log(ioe);
					}
				}

			}else if(ac.equalsIgnoreCase("modeChange")){
				// Reconfigures the option checkboxes for the chosen mode, then loads their states
				// from the current item. No selection, or an unknown text, leaves them as they
				// are.
				Object obj=mode.getSelectedItem();
				if(obj!=null){
					String s=obj.toString();
					if(s.equalsIgnoreCase("synchronize")){
						useSubfoldersCheck.setVisible(true);

						// Synchronize reuses the two push checkboxes with new labels and hides the
						// pull and remote-check boxes, so the checkbox handlers must look at the
						// mode to pick the right setter.
						pushNew.setVisible(true);pushNew.setText("Synchronize Using Local");
						pushUpdates.setVisible(true);pushUpdates.setText("Synchronize Updates By Date");
						pullNew.setVisible(false);
						pushNewRemoteCheck.setVisible(false);
						pullUpdates.setVisible(false);
						if(currentItem!=null){
							pushNew.setSelected(currentItem.getSynchronizeUsingLocal());
							pushUpdates.setSelected(currentItem.getSynchronizeUpdatesByDate());
							useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());
						}
						// The item stores the combo entry's display text, for example "Push and
						// Pull".
						if(currentItem!=null)
							currentItem.setMode(s);

					}else if(s.equalsIgnoreCase("push")){
						useSubfoldersCheck.setVisible(true);

						pullNew.setVisible(false);
						pullUpdates.setVisible(false);
						// Push mode shows the push boxes and the remote-data-check box and
						// restores their normal labels, in case Synchronize had renamed them.
						pushNew.setVisible(true);pushNewRemoteCheck.setVisible(true);
						pushNew.setText("Push New Files");
						pushUpdates.setVisible(true);pushUpdates.setText("Push Updated Files");
						if(currentItem!=null){
							pushNew.setSelected(currentItem.getPushNew());
							pushUpdates.setSelected(currentItem.getPushUpdates());
							pushNewRemoteCheck.setSelected(currentItem.getPushUsingRemoteDataCheck());
							useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());
						}
						if(currentItem!=null)
							currentItem.setMode(s);

					}else if(s.equalsIgnoreCase("pull")){
						useSubfoldersCheck.setVisible(true);

						// Pull mode shows only the two pull boxes and the subfolder box.
						pullNew.setVisible(true);pullUpdates.setVisible(true);
						pushNew.setVisible(false);pushNewRemoteCheck.setVisible(false);
						pushUpdates.setVisible(false);
						if(currentItem!=null){
							pullNew.setSelected(currentItem.getPullNew());
							pullUpdates.setSelected(currentItem.getPullUpdates());
							useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());
						}
						if(currentItem!=null)
							currentItem.setMode(s);

					}else if(s.equalsIgnoreCase("push and pull")){
						useSubfoldersCheck.setVisible(true);

						// Push and Pull shows every option box and restores the push labels.
						pullNew.setVisible(true);pullUpdates.setVisible(true);
						pushNew.setVisible(true);pushNew.setText("Push New Files");pushNewRemoteCheck.setVisible(true);
						pushUpdates.setVisible(true);pushUpdates.setText("Push Updated Files");

						if(currentItem!=null){
							pushNew.setSelected(currentItem.getPushNew());
							pushUpdates.setSelected(currentItem.getPushUpdates());
							pushNewRemoteCheck.setSelected(currentItem.getPushUsingRemoteDataCheck());
							pullNew.setSelected(currentItem.getPullNew());
							pullUpdates.setSelected(currentItem.getPullUpdates());
							useSubfoldersCheck.setSelected(currentItem.getUseSubDirectories());

						}
						if(currentItem!=null)
							currentItem.setMode(s);

					}
				}

			}
		}
	}
	/** shows the GUI and returns the EngineInitializer showing. (passing null causes default instance to be shown.)
	 */
	public static final EngineInitializer showDialog(JFrame parent,EngineInitializer initializer){
		EngineInitializer resp=null;
		// Null falls back to the engine's static default initializer.
		if(initializer==null)
			initializer=FileSystemStorageSyncEngine.getStaticInitializer();
		FileSystemStorageSyncEnginePanel ip=new FileSystemStorageSyncEnginePanel();
		try{
			// The panel edits a serialized deep copy, so nothing the user changes reaches the
			// caller's object unless OK is chosen. If copying fails, the original is returned
			// without showing any dialog.
			ip.setInitializer((EngineInitializer)SerialUtility.copy(initializer));
		}catch(IOException ioe){
			Engine.log(ioe);
			return initializer;
		}
		int result=JOptionPane.OK_OPTION;
		Object[] options={"OK","CANCEL"};

		JOptionPane jpz=new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd=jpz.createDialog(null,"ES File System Settings");
		GUIUtility.setAlwaysOnTop(jd,true);
		jd.setVisible(true);
		Object reslt=jpz.getValue();
		// Any value other than the "OK" option, including null when the window is closed, leaves
		// result at 1, which is not OK_OPTION (0), and counts as cancel.
		result=1;
		if(reslt!=null&&reslt.equals(options[0]))result=JOptionPane.OK_OPTION;
		if(result==JOptionPane.OK_OPTION)
			resp=ip.getInitializer();
		else// no changes
			resp=initializer;
		return resp;
	}
	/**
	 * Appends a blank item to the initializer's array and refreshes the list, which also clears
	 * the detail view. With two items, the array grows to three and the new item sits at index 2.
	 */
	private FileSystemStorageSyncSourceItem addItem(){
		FileSystemStorageSyncEngineInitializer ie=null;
		if(! (initializer instanceof FileSystemStorageSyncEngineInitializer)){
				initializer=FileSystemStorageSyncEngine.getStaticInitializer();
		}
			ie=(FileSystemStorageSyncEngineInitializer)initializer;			
			FileSystemStorageSyncSourceItem[] items=ie.getSyncItems();
			// A missing array is treated as empty, so the first add yields a one-element array.
			if(items==null)
				items=new FileSystemStorageSyncSourceItem[0];

			items=(FileSystemStorageSyncSourceItem[])ArrayUtility.incrementArraySize(items);
			items[items.length-1]=new FileSystemStorageSyncSourceItem();
			ie.setSyncItems(items);
			setListItems(items);
		return items[items.length-1];
	}
	/**
	 * Removes the first entry that equals value, stores the shortened array and reloads the list.
	 * That reload hides the details and the Remove button. It returns value on success.
	 */
	private FileSystemStorageSyncSourceItem removeItem(FileSystemStorageSyncSourceItem value) throws DataResourceException{
		FileSystemStorageSyncEngineInitializer ie=null;
		if(! (initializer instanceof FileSystemStorageSyncEngineInitializer)){
				initializer=FileSystemStorageSyncEngine.getStaticInitializer();
		}
			ie=(FileSystemStorageSyncEngineInitializer)initializer;			
			FileSystemStorageSyncSourceItem[] items=ie.getSyncItems();
			if(items!=null){
				for(int x=0;x<items.length;x++){
					if(items[x]!=null && items[x].equals(value)){
						items=(FileSystemStorageSyncSourceItem[])ArrayUtility.removeFromArray(items, x);
						ie.setSyncItems(items);
						setListItems(items);
						return value;
					}
				}
			}	
			// Reached only when no entry matched. The button is hidden, the initializer is saved,
			// and null is returned.
			removeButton.setVisible(false);
			ie.save();
		return null;
	}	
	/**
	 * Returns the edited initializer, substituting the static default when the field is unset or
	 * of another type.
	 */
	public EngineInitializer getInitializer() {
		FileSystemStorageSyncEngineInitializer ie=null;
		if(! (initializer instanceof FileSystemStorageSyncEngineInitializer)){
				initializer=FileSystemStorageSyncEngine.getStaticInitializer();
		}
			ie=(FileSystemStorageSyncEngineInitializer)initializer;
			return ie;
	}
	/**
	 * Accepts any initializer, but replaces anything that is not a file-system sync initializer,
	 * null included, with the static default. Then it loads that initializer's items into the
	 * list.
	 */
	public void setInitializer(EngineInitializer value) {
		FileSystemStorageSyncEngineInitializer ie=null;
		if(! (value instanceof FileSystemStorageSyncEngineInitializer)){
			value=FileSystemStorageSyncEngine.getStaticInitializer();
		}
		ie=(FileSystemStorageSyncEngineInitializer)value;
		initializer=ie;
		FileSystemStorageSyncSourceItem[] items=ie.getSyncItems();
		setListItems(items);
		initializer=ie;
	}
	/**
	 * A null or empty array shows an empty list.
	 */
	private void setListItems(FileSystemStorageSyncSourceItem[] items){
		if(items!=null&&items.length>0)
			itemList.setListData(items);
		else
			itemList.setListData(new FileSystemStorageSyncSourceItem[0]);
		// Each reload deselects the item and hides its details, so callers must show an item
		// explicitly afterwards.
		showItem(null);
	}
	/**
	 * Makes item current and mirrors it into the controls. A null item blanks the text fields and
	 * hides every detail control, leaving only the list and Add.
	 */
	private void showItem(FileSystemStorageSyncSourceItem item){
		currentItem=item;
		if(currentItem==null){
			storageEngineName.setText("");
			storageEngine.setSelected(true);
			storageEngineSettings.setVisible(true);
			storageEngineName.setVisible(true);
			storageEngineNameLabel.setVisible(true);			
			removeButton.setVisible(false);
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
		}else{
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
			String rs=item.getRemoteStorageEngineName();
			// A non-empty remote engine name ticks "Use Remote" and shows the name controls. An
			// empty or null name unticks it and hides them.
			if(rs!=null&&rs.length()>0){
				storageEngineName.setText(rs);
				storageEngine.setSelected(true);
				storageEngineName.setVisible(true);
				storageEngineNameLabel.setVisible(true);
				storageEngineSettings.setVisible(true);
			}else{
				storageEngine.setSelected(false);
				storageEngineName.setVisible(false);
				storageEngineNameLabel.setVisible(false);
				storageEngineSettings.setVisible(false);
			}

			String modes=currentItem.getMode();
			// A stored "pull and push" is mapped to the combo's "Push and Pull" wording so that it
			// can match an entry.
			if(modes!=null&&modes.equalsIgnoreCase("pull and push"))
				modes="Push and Pull";
			Object itm=modes;
			if(itm!=null){
				// Finds the combo entry whose text matches the stored mode, ignoring case, and
				// selects that entry. If no entry matches, the raw string is passed instead.
				for(int x=0;x<mode.getItemCount();x++){
					Object ob=mode.getItemAt(x);
					if(ob!=null){
						String z=ob.toString();
						if(z!=null&&z.equalsIgnoreCase(modes)){
							itm=ob;
							break;
						}
					}
				}
				// Selecting the entry fires the combo's "modeChange" action, which sets checkbox
				// visibility and states for this item.
				mode.setSelectedItem(itm);
			}
			filePath.setText(currentItem.getFilePath());
			remoteFolder.setText(currentItem.getRemoteFolder());
		}

	}
	
	/**
	 * Edits in a second panel that is given this panel's own initializer object, not a copy. Item
	 * edits there therefore land in that object directly, and OK additionally reloads this panel
	 * from it.
	 */
	public void showGUI(JFrame parent,boolean modal) {
		if(initializer==null)
			initializer=FileSystemStorageSyncEngine.getStaticInitializer();
		FileSystemStorageSyncEnginePanel ip=new FileSystemStorageSyncEnginePanel();
		ip.setInitializer(initializer);
		int result=JOptionPane.OK_OPTION;
		Object[] options={"OK","CANCEL"};

		JOptionPane jpz=new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd=jpz.createDialog(null,"ES File System Settings");
		GUIUtility.setAlwaysOnTop(jd,true);
		jd.setVisible(true);
		Object reslt=jpz.getValue();
		result=1;
		if(reslt!=null&&reslt.equals(options[0]))result=JOptionPane.OK_OPTION;
		if(result==JOptionPane.OK_OPTION)
			// save it.
			setInitializer(ip.getInitializer());
		
	}
	
	/**
	 * Shows the item selected in the list. A cleared selection yields null, which hides the
	 * details.
	 */
	public void valueChanged(ListSelectionEvent e) {
		Object source=e.getSource();
		
		if(source==itemList){
			JList list=(JList)source;
			currentItem=(FileSystemStorageSyncSourceItem)list.getSelectedValue();
			showItem(currentItem);
		}
	}
	/**
	 * Uses absolute positioning inside a 400x423 area. Detail controls start hidden until an item
	 * is shown, and option checkboxes stay hidden until a mode is selected.
	 */
	private void initComponents() {
		this.setLayout(null);
		this.setPreferredSize(new Dimension(400,423));
		itemListLabel=new JLabel("Items:");
		this.add(itemListLabel);itemListLabel.setBounds(20,20,100,20);
		
		itemList=new JList();
		itemList.addListSelectionListener(this);
		this.add(itemList);itemList.setBounds(20,50,350,100);
		
		removeButton=new JButton("Remove");
		removeButton.addActionListener(this);
		removeButton.setActionCommand("remove");
		removeButton.setVisible(false);
		this.add(removeButton);removeButton.setBounds(250,20,100,20);
		
		addButton=new JButton("Add New");
		addButton.addActionListener(this);
		addButton.setActionCommand("add");
		this.add(addButton);addButton.setBounds(150,20,100,20);

		storageEngine=new JCheckBox();
		storageEngine.setText("Use Remote ES Storage Engine");
		storageEngine.addActionListener(this);
		storageEngine.setActionCommand("useStorageEngine");
		this.add(storageEngine);storageEngine.setBounds(20,150,300,20);
		
		storageEngineNameLabel=new JLabel("Remote Storage Engine XML:");
		this.add(storageEngineNameLabel);storageEngineNameLabel.setBounds(20,170,150,20);

		storageEngineName=new JTextField();
		this.add(storageEngineName);storageEngineName.setBounds(170,170,150,20);
		storageEngineName.addKeyListener(this);
		storageEngineName.addActionListener(this);
		storageEngineName.setActionCommand("storageEngineName");
		
		storageEngineSettings=new JButton("...");
		storageEngineSettings.addActionListener(this);
		storageEngineSettings.setActionCommand("storageEngineSettings");
		this.add(storageEngineSettings);storageEngineSettings.setBounds(320,170,20,20);
		
		filePathLabel=new JLabel("Local File Path:");
		this.add(filePathLabel);filePathLabel.setBounds(20,190,150,20);
		filePath=new JTextField();
		filePath.addKeyListener(this);
		filePath.addActionListener(this);
		filePath.setActionCommand("filePath");
		this.add(filePath);filePath.setBounds(170,190,150,20);
		filePathSettings=new JButton("...");
		filePathSettings.addActionListener(this);
		filePathSettings.setActionCommand("filePathSettings");
		this.add(filePathSettings);filePathSettings.setBounds(320,190,20,20);
		
		remoteFolderLabel=new JLabel("Remote Folder:");
		this.add(remoteFolderLabel);remoteFolderLabel.setBounds(20,210,150,20);
		remoteFolder=new JTextField();
		remoteFolder.addKeyListener(this);
		remoteFolder.addActionListener(this);
		remoteFolder.setActionCommand("remoteFolder");
		this.add(remoteFolder);remoteFolder.setBounds(170,210,150,20);
		
		modeLabel=new JLabel("Mode:");
		this.add(modeLabel);modeLabel.setBounds(20,230,150,20);
		
		// The entry texts must match the strings compared in the "modeChange" handler and in the
		// checkbox handlers, ignoring case.
		mode=new JComboBox();
		mode.addItem("Push");
		mode.addItem("Pull");
		mode.addItem("Push and Pull");
		mode.addItem("Synchronize");
		// Starting with no selection keeps every option checkbox hidden until a mode is chosen or
		// loaded from an item.
		mode.setSelectedIndex(-1);
		mode.addActionListener(this);
		mode.setActionCommand("modeChange");
		this.add(mode);mode.setBounds(170,230,150,20);

		// The option checkboxes are stacked in one column. Their visibility is set only by the
		// "modeChange" handler.
		pullUpdates=new JCheckBox();
		pullUpdates.setText("Pull Updated Files");
		pullUpdates.addActionListener(this);
		pullUpdates.setActionCommand("pullUpdates");
		this.add(pullUpdates);pullUpdates.setBounds(20,250,300,20);pullUpdates.setVisible(false);

		pullNew=new JCheckBox();
		pullNew.setText("Pull New Files");
		pullNew.addActionListener(this);
		pullNew.setActionCommand("pullNew");
		this.add(pullNew);pullNew.setBounds(20,270,300,20);pullNew.setVisible(false);
      		
		pushUpdates=new JCheckBox();
		pushUpdates.setText("Push Updated Files");
		pushUpdates.addActionListener(this);
		pushUpdates.setActionCommand("pushUpdates");
		this.add(pushUpdates);pushUpdates.setBounds(20,290,300,20);pushUpdates.setVisible(false);

		pushNew=new JCheckBox();
		pushNew.setText("Push New Files");
		pushNew.addActionListener(this);
		pushNew.setActionCommand("pushNew");
		this.add(pushNew);pushNew.setBounds(20,310,300,20);pushNew.setVisible(false);
		
		pushNewRemoteCheck=new JCheckBox();
		pushNewRemoteCheck.setText("Push Using Remote Data Check");
		pushNewRemoteCheck.addActionListener(this);
		pushNewRemoteCheck.setActionCommand("pushRemoteCheck");
		this.add(pushNewRemoteCheck);pushNewRemoteCheck.setBounds(20,330,300,20);pushNewRemoteCheck.setVisible(false);

		
		useSubfoldersCheck=new JCheckBox();
		useSubfoldersCheck.setText("Use Subfolders");
		useSubfoldersCheck.addActionListener(this);
		useSubfoldersCheck.setActionCommand("useSubfoldersCheck");
		this.add(useSubfoldersCheck);useSubfoldersCheck.setBounds(20,350,300,20);useSubfoldersCheck.setVisible(false);

		
		
		

		// These were just added visible, so they are hidden here to match the initial state with
		// no item selected.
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
	private JCheckBox storageEngine=null;
	private JLabel storageEngineNameLabel=null;
	private JTextField storageEngineName=null;
	private JButton storageEngineSettings=null;
	private JLabel remoteFolderLabel=null;
	private JTextField remoteFolder=null;
	private JLabel filePathLabel=null;
	private JTextField filePath=null;
	private JButton filePathSettings=null;
	private JLabel modeLabel=null;
	private JComboBox mode=null;
	private JLabel folderTypeLabel=null;
	private JComboBox folderType=null;
	private JCheckBox pullNew=null;
	private JCheckBox pullUpdates=null;
	private JCheckBox pushNew=null;
	private JCheckBox pushNewRemoteCheck=null;
	private JCheckBox pushUpdates=null;
	private JCheckBox useSubfoldersCheck=null;
	private JCheckBox autoVersion=null;
	
	
	public void keyPressed(KeyEvent e) {
	}
	/**
	 * Copies text into the current item on every key release, so typing takes effect without
	 * pressing Enter. This is the only path that updates the remote folder, since its action
	 * command has no branch in actionPerformed.
	 */
	public void keyReleased(KeyEvent e) {
		if(e.getSource()==filePath){
			if(currentItem!=null)
				currentItem.setFilePath(filePath.getText());
		}else if(e.getSource()==remoteFolder){
			if(currentItem!=null)
				currentItem.setRemoteFolder(remoteFolder.getText());
		}else if(e.getSource()==storageEngineName){
			if(currentItem!=null)
				currentItem.setRemoteStorageEngineName(storageEngineName.getText());
		}
	}
	public void keyTyped(KeyEvent e) {
	}
}
