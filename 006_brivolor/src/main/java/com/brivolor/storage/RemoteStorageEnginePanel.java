/*
 * A Swing panel for editing the connection settings of a RemoteStorageEngineInitializer: host,
 * web-service path, login id, password, a capture queue, a document folder type and a
 * show-settings flag. setInitializer copies an initializer into the fields and queues
 * refreshDropDowns on the event thread. Each refresh builds a temporary RemoteStorageEngine from
 * the typed values, asks the server for a tree XML, and scans it for id and name attributes. It
 * then rebuilds the matching combo box while keeping the earlier selection. getInitializer writes
 * the fields back into the held initializer, and showDialog and showGUI wrap a panel in a modal
 * OK/CANCEL option pane.
 */
package com.brivolor.storage;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Provides a interface to store configuration to initialize a
 * RemoteStorageEngine.
 */
public class RemoteStorageEnginePanel
extends EnginePanel
implements ActionListener
{


	/* constructor */
	public RemoteStorageEnginePanel()
	{
		// initComponents creates every field before any setter reads them, so setInitializer can
		// only be called after construction.
		initComponents();
	}

	
	/* main */
	public static void main(String[] args)
	{
		// Passing null makes showDialog fall back to RemoteStorageEngine.getStaticInitializer(),
		// so the panel can be tried on its own.
		RemoteStorageEnginePanel.showDialog(null, null);
	}


	/* actionPerformed */
	public void actionPerformed(ActionEvent e)
	{

		/* refresh dropdowns */
		refreshDropDowns(false);

	}


	/* refreshDropDowns */
	private void refreshDropDowns()
	{
		// Used by the startup refresh: true keeps a saved selection in a list even when the server
		// does not return it, whereas the Refresh button path passes false.
		refreshDropDowns(true);
	}

	/* refreshDropDowns */
	private void refreshDropDowns(boolean addMissingSelectedItems)
	{

		/* report any failure to the user */
		try
		{

			/* refresh both lists */
			refreshCaptureQueues(addMissingSelectedItems);
			// Runs only if the capture queue refresh succeeded; an exception there skips the
			// folder types and goes straight to the catch below.
			refreshFolderTypes(addMissingSelectedItems);


		}
		catch(Throwable t)
		{
			// Any failure, including a web-service error or a parsing exception, is logged and
			// shown to the user instead of reaching the Swing caller.
			Engine.log(t);
			GUIEngine.showFriendlyErrorDialog(t, "Remote Storage Engine Panel");
		}

	}

	/* refreshCaptureQueues */
	private void refreshCaptureQueues(boolean addMissingSelectedItems)
	throws InitializeException, DataResourceException
	{


		/* refresh the list of queues */
		String captureQueues = "";
		// Without a host, path or login id the method returns before removeAllItems, so the combo
		// box keeps its current items and selection.
		if(hostNameTextField.getText().length() <= 0){ return; }
		if(webServicePathTextField.getText().length() <= 0){ return; }


		/* get all capture queues on remote server */
		String loginId=loginIdTextField.getText();
		String pwd = passwordTextField.getText();
		if(loginId.length() <= 0){ return; }
		boolean getMD5 = false;
		// After setInitializer the field holds the decrypted stored password; if the text still
		// equals it, it is sent as is, otherwise (edited, or no initialPassword yet) it is
		// replaced by MD5SumUtility.getSum of its bytes.
		if(initialPassword == null){ getMD5 = true; }
		else if(!initialPassword.equals(pwd)){ getMD5 = true; }
		if(getMD5)
		{
			try{ pwd = MD5SumUtility.getSum(pwd.getBytes()); }
			catch(Throwable t){ throw new RuntimeException(t.getMessage(), t); }
		}
		// This initializer and the engine built from it exist only for this one call; the GUID
		// suffix gives each temporary engine a distinct name.
		RemoteStorageEngineInitializer rsei = new RemoteStorageEngineInitializer();
		rsei.setLoginId(loginId);
		rsei.setPassword(pwd);
		rsei.setHost(hostNameTextField.getText());
		rsei.setWebServicePath(webServicePathTextField.getText());
		
		StringValue[] parms = new StringValue[3];
		parms[0] = new StringValue("loginId", loginId);
		parms[1] = new StringValue("password", pwd);
		// The server is reached through the generic callRemote operation with the method name as a
		// parameter; the folder type refresh differs only in this name and the target combo box.
		parms[2] = new StringValue("method", "getCaptureQueuesWithoutStubsAsTreeXML");
		RemoteStorageEngine rse = 
		new RemoteStorageEngine("Remote Storage Engine " + GUIDUtility.generateGUIDString(), rsei);
		captureQueues = (String)rse.callWebService("callRemote", parms);
		captureQueues = XMLUtility.decodeString(captureQueues);
		
		
		/* remember current setting */
		StringValue cc = (StringValue)captureQueueTextField.getSelectedItem();
		captureQueueTextField.removeAllItems();
		boolean firstName = true;
		if(captureQueues != null && captureQueues.length() > 0)
		{


			/* parse the returned xml using string searches for something fast */
			char bracket = 39; // single quote
			ArrayList idsal = new ArrayList();
			ArrayList namesal = new ArrayList();
			// Scans character by character, matching attribute openings case-insensitively; x is
			// moved past each consumed value so it is not matched again.
			for(int x = 0; x < captureQueues.length(); x++)
			{


				/* search for IDs */
				if(x + 3 < captureQueues.length() - 1)
				{
					String ids = captureQueues.substring(x, x + 4);
					// An id is taken only when the second character of its value is not 's' and
					// the six characters before it are not "parent", so parentid attributes are
					// skipped.
					if(ids.equalsIgnoreCase("id='") && captureQueues.charAt(x+5) != 's')
					{

						/* don't grab them if the previous token is a parent */
						boolean ok = false;
						if(x < 6){ ok = true; }
						else
						{
							String before = captureQueues.substring(x-6, x).toLowerCase();
							if(!before.equalsIgnoreCase("parent")){ ok = true; }
						}
						
						
						/* if ok, find the end */
						if(ok)
						{
							// Ids are fixed at 36 characters: for "id='" at x=10 the value spans
							// 14..49, the length must exceed 50, and x += 41 gives 51, just past
							// the closing quote at 50; a value containing a quote is rejected.
							if(x + 40 < captureQueues.length())
							{
								String id = captureQueues.substring(x + 4, x + 4 + 36);
								if(id.length() == 36 && id.indexOf("'") < 0)
								{
									idsal.add(id);
									x+=36+5;
								}
							}
						}					
					}
				}


				/* search for names here */
				if(x + 5 < captureQueues.length() - 1)
				{
					String names = captureQueues.substring(x, x + 6);
					if(names.equalsIgnoreCase("name='"))
					{
						// The first name attribute in the text is skipped and never paired with an
						// id; each later one is read up to the next single quote.
						if(!firstName)
						{
							StringBuilder sb = new StringBuilder();
							for(int j = x + 6; j < captureQueues.length(); j++)
							{
								char c = captureQueues.charAt(j);
								if(c == bracket){ break;	}
								sb.append(c);
							}
							String name = sb.toString();
							namesal.add(name);
							// For "name='Inbox'" at x=0 the value spans 6..10 and the quote is at
							// 11; x becomes 11, and the loop increment moves past the quote.
							x+=name.length()+6;
						}
						else firstName = false;					
					}
				}
			}


			/* add to listbox */
			for(int i = 0; i < idsal.size(); i++)
			{
				// Ids and names are paired by position, the i-th accepted id with the i-th name
				// after the skipped first one, so both must come out in the same order.
				String id = (String)idsal.get(i);
				String name = (String)namesal.get(i);
				StringValue sv = new StringValue(id, name);
				captureQueueTextField.addItem(sv);
			}
		}
		

		/* preserve any previous setting */
		if(cc != null)
		{
			

			/* find list of items that is selected */
			StringValue val = null;
			// Matching is by getName and ignores case; null items and items with a null name are
			// skipped.
			int ic = captureQueueTextField.getItemCount();
			for(int i = 0; i < ic; i++)
			{
				StringValue iv = (StringValue)captureQueueTextField.getItemAt(i);
				if(iv == null || iv.getName() == null){ continue; }
				if(cc.getName().equalsIgnoreCase(iv.getName()))
				{
					val = iv;
					break;
				}
			}
			
			
			/* if found, select it */
			if(val != null)
			{
				captureQueueTextField.setSelectedItem(val);
				return;
			}
			
			
			/* preserve existing settings when we are not supposed to remove them */ 
			if(addMissingSelectedItems)
			{
				// Only the startup refresh re-adds an old selection the server no longer lists;
				// after the Refresh button the list holds only server items.
				val = cc;
				captureQueueTextField.addItem(val);
				captureQueueTextField.setSelectedItem(val);
			}
			return;
		}




	}


	/* refreshFolderTypes */
	private void refreshFolderTypes(boolean addMissingSelectedItems)
	throws InitializeException, DataResourceException
	{


		/* refresh the list of folder types */
		String captureQueues = "";
		// Same steps as refreshCaptureQueues, run against folderTypeTextField and the
		// getCaptureFolderTypesAsTreeXML method; each method has its own copy of the parsing.
		if(hostNameTextField.getText().length() <= 0){ return; }
		if(webServicePathTextField.getText().length() <= 0){ return; }
		
		
		/* get all folder types on remote server */
		String loginId=loginIdTextField.getText();
		String pwd = passwordTextField.getText();
		if(loginId.length() <= 0){ return; }
		boolean getMD5 = false;
		if(initialPassword == null){ getMD5 = true; }
		else if(!initialPassword.equals(pwd)){ getMD5 = true; }
		if(getMD5)
		{
			try{ pwd = MD5SumUtility.getSum(pwd.getBytes()); }
			catch(Throwable t){ throw new RuntimeException(t.getMessage(), t); }
		}
		RemoteStorageEngineInitializer rsei = new RemoteStorageEngineInitializer();
		rsei.setLoginId(loginId);
		rsei.setPassword(pwd);
		rsei.setHost(hostNameTextField.getText());
		rsei.setWebServicePath(webServicePathTextField.getText());
		
		StringValue[] parms = new StringValue[3];
		parms[0] = new StringValue("loginId", loginId);
		parms[1] = new StringValue("password", pwd);
		parms[2] = new StringValue("method", "getCaptureFolderTypesAsTreeXML");
		RemoteStorageEngine rse = 
		new RemoteStorageEngine("Remote Storage Engine " + GUIDUtility.generateGUIDString(), rsei);
		captureQueues = (String)rse.callWebService("callRemote", parms);
		captureQueues = XMLUtility.decodeString(captureQueues);
		
		
		/* remember current setting */
		StringValue cc = (StringValue)folderTypeTextField.getSelectedItem();
		folderTypeTextField.removeAllItems();
		boolean firstName = true;
		if(captureQueues != null && captureQueues.length() > 0)
		{


			/* parse the returned xml using string searches for something fast */
			char bracket = 39; // single quote
			ArrayList idsal = new ArrayList();
			ArrayList namesal = new ArrayList();
			for(int x = 0; x < captureQueues.length(); x++)
			{


				/* search for IDs */
				if(x + 3 < captureQueues.length() - 1)
				{
					String ids = captureQueues.substring(x, x + 4);
					if(ids.equalsIgnoreCase("id='") && captureQueues.charAt(x+5) != 's')
					{

						/* don't grab them if the previous token is a parent */
						boolean ok = false;
						if(x < 6){ ok = true; }
						else
						{
							String before = captureQueues.substring(x-6, x).toLowerCase();
							if(!before.equalsIgnoreCase("parent")){ ok = true; }
						}
						
						
						/* if ok, find the end */
						if(ok)
						{
							// Same 36-character id rule and x advance as in the capture queue
							// scan.
							if(x + 40 < captureQueues.length())
							{
								String id = captureQueues.substring(x + 4, x + 4 + 36);
								if(id.length() == 36 && id.indexOf("'") < 0)
								{
									idsal.add(id);
									x+=36+5;
								}
							}
						}					
					}
				}


				/* search for names here */
				if(x + 5 < captureQueues.length() - 1)
				{
					String names = captureQueues.substring(x, x + 6);
					if(names.equalsIgnoreCase("name='"))
					{
						if(!firstName)
						{
							StringBuilder sb = new StringBuilder();
							for(int j = x + 6; j < captureQueues.length(); j++)
							{
								char c = captureQueues.charAt(j);
								if(c == bracket){ break;	}
								sb.append(c);
							}
							String name = sb.toString();
							namesal.add(name);
							x+=name.length()+6;
						}
						else firstName = false;					
					}
				}
			}


			/* add to listbox */
			for(int i = 0; i < idsal.size(); i++)
			{
				String id = (String)idsal.get(i);
				String name = (String)namesal.get(i);
				StringValue sv = new StringValue(id, name);
				folderTypeTextField.addItem(sv);
			}
		}
		

		/* preserve any previous setting */
		if(cc != null)
		{
			

			/* find list of items that is selected */
			StringValue val = null;
			int ic = folderTypeTextField.getItemCount();
			for(int i = 0; i < ic; i++)
			{
				StringValue iv = (StringValue)folderTypeTextField.getItemAt(i);
				if(iv == null || iv.getName() == null){ continue; }
				if(cc.getName().equalsIgnoreCase(iv.getName()))
				{
					val = iv;
					break;
				}
			}
			
			
			/* if found, select it */
			if(val != null)
			{
				folderTypeTextField.setSelectedItem(val);
				return;
			}
			
			
			/* preserve existing settings when we are not supposed to remove them */ 
			if(addMissingSelectedItems)
			{
				val = cc;
				folderTypeTextField.addItem(val);
				folderTypeTextField.setSelectedItem(val);
			}
			return;
		}



	}




	/*****
	 * showDialog
	 *****/
	public final static EngineInitializer showDialog(JFrame parent,
	EngineInitializer initializer)
	{



		/* required */
		if(initializer == null)
		{
			// With no initializer the static default is edited, and on cancel that default is what
			// gets returned.
			initializer = RemoteStorageEngine.getStaticInitializer();
		}



		/*****
		 * display the panel
		 *****/
		RemoteStorageEnginePanel ip = new RemoteStorageEnginePanel();
		ip.setInitializer(initializer);
		Object[] options = { "OK", "CANCEL"	};
		JOptionPane jpz = new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES Remote Storage Engine Settings");
		com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(jd, true);
		// The option pane dialog is modal, so setVisible blocks until it closes, after which
		// getValue holds the pressed option.
		jd.setVisible(true);
		jd.dispose();
		Object reslt = jpz.getValue();
		// Any value other than "OK", including the one left when the window is closed, leaves
		// result at 1, which is not OK_OPTION (0), so it counts as cancel.
		int result = 1;
		if(reslt != null && reslt.equals(options[0])){ result = JOptionPane.OK_OPTION;  }


		if(result == JOptionPane.OK_OPTION)
		{
			// getInitializer fills in and returns the initializer held by the panel, which is the
			// passed object itself when it was a RemoteStorageEngineInitializer; on cancel that
			// object is not written to.
			return ip.getInitializer();
		}

		return initializer;


	}




	/*****
	 * Returns the "current configuration" of this panel in the
	 * form of a RemoteStorageEngineInitializer.
	 *****/
	public EngineInitializer getInitializer()
	{


		RemoteStorageEngineInitializer ie = null;
		// If nothing suitable is held, the static default is fetched and then filled in from the
		// fields.
		if(initializer == null || !(initializer instanceof RemoteStorageEngineInitializer) )
		{
			initializer = RemoteStorageEngine.getStaticInitializer();
		}
		ie = (RemoteStorageEngineInitializer)initializer;


		/* show settings dialog */
		ie.setShowGUI(showSettingsDialogCheckBox.isSelected());

		
		/* capture queue */
		StringValue cap = (StringValue)captureQueueTextField.getSelectedItem();
		// An empty selection clears the stored queue; otherwise the item's getName is saved, the
		// same key the refresh methods and setInitializer match on.
		if(cap != null)
		{
			ie.setCaptureQueue(cap.getName());
		}
		else
		{
			ie.setCaptureQueue(null);
		}
		
		/* folder type */
		cap = (StringValue)folderTypeTextField.getSelectedItem();
		if(cap != null)
		{
			ie.setFolderType(cap.getName());
		}
		else
		{
			ie.setFolderType(null);
		}

		/* host */
		ie.setHost(hostNameTextField.getText());

		/* webservice path */
		ie.setWebServicePath(webServicePathTextField.getText());

		/* login id */
		ie.setLoginId(loginIdTextField.getText());

		/* password */
		String pwd = passwordTextField.getText();
		boolean getMD5 = false;
		if(initialPassword == null){ getMD5 = true; }
		else if(!initialPassword.equals(pwd)){ getMD5 = true; }
		// Same rule as the refresh methods, so the initializer gets the same password form that
		// the drop-down queries sent.
		if(getMD5)
		{
			try{ pwd = MD5SumUtility.getSum(pwd.getBytes()); }
			catch(Throwable t){ throw new RuntimeException(t.getMessage(), t); }
		}
		ie.setPassword(pwd);


		return ie;


	}




	/*****
	 * sets the configuration of this panel based on the data specified in
	 * the supplied RemoteStorageEngineInitializer
	 *****/
	public void setInitializer(EngineInitializer value)
	{

		RemoteStorageEngineInitializer ie = null;
		// Null or any other initializer type is replaced by the static default.
		if(value == null || !(value instanceof RemoteStorageEngineInitializer) )
		{
			value = RemoteStorageEngine.getStaticInitializer();
		}
		ie = (RemoteStorageEngineInitializer)value;
		initializer = ie;

		/* set host first so we can use the queries */
		String den = ie.getHost();
		hostNameTextField.setText(den);

		/* webservice path */
		webServicePathTextField.setText(ie.getWebServicePath());
		
		
		/* capture queue */
		StringValue val = null;
		// On a new panel the combo boxes are still empty, so a saved value is added as a
		// StringValue built from the same string twice. The later refresh then selects a server
		// item with that name, or keeps this entry because it runs with addMissingSelectedItems
		// true.
		int ic = captureQueueTextField.getItemCount();
		String old = ie.getCaptureQueue();
		if(old != null && old.length() > 0)
		{
			for(int i = 0; i < ic; i++)
			{
				StringValue iv = (StringValue)captureQueueTextField.getItemAt(i);
				if(iv == null || iv.getName() == null){ continue; }
				if(old.equalsIgnoreCase(iv.getName()))
				{
					val = iv;
					break;
				}
			}
		}
		if(val != null)
		{
			captureQueueTextField.setSelectedItem(val);
		}
		else if(old != null && old.length() > 0)
		{
			val = new StringValue(old, old);
			captureQueueTextField.addItem(val);
			captureQueueTextField.setSelectedItem(val);
		}
		
		
		/* folder type */
		val = null;
		ic = folderTypeTextField.getItemCount();
		old = ie.getFolderType();
		if(old != null && old.length() > 0)
		{
			for(int i = 0; i < ic; i++)
			{
				StringValue iv = (StringValue)folderTypeTextField.getItemAt(i);
				if(iv == null || iv.getName() == null){ continue; }
				if(old.equalsIgnoreCase(iv.getName()))
				{
					val = iv;
					break;
				}
			}
		}
		if(val != null)
		{
			folderTypeTextField.setSelectedItem(val);
		}
		else if(old != null && old.length() > 0)
		{
			val = new StringValue(old, old);
			folderTypeTextField.addItem(val);
			folderTypeTextField.setSelectedItem(val);
		}


		/* login Id */
		loginIdTextField.setText(ie.getLoginId());

		/* set password */
		passwordTextField.setText(ie.getDecryptedPassword());
		// Kept so getInitializer and the refresh methods can tell whether the user changed the
		// password.
		initialPassword = ie.getDecryptedPassword();


		/* show settings dlg */
		showSettingsDialogCheckBox.setSelected(ie.getShowGUI());


		/* remember to hold onto current values */
		this.initializer = ie;

		/* refresh the drop down lists later on the event thread so that
		 * we do not hold up the startup.
		 */
		Thread td = new Thread()
		{
			public void run()
			{ 
				refreshDropDowns();
			}
		};
		// The Thread is only used as a Runnable and is never started: invokeLater runs it on the
		// event dispatch thread after the current event, so the web-service calls run there as
		// well.
		SwingUtilities.invokeLater(td);


	}
	
	
	/**
	 * The decrypted password last loaded by setInitializer; while it is null, any entered password
	 * is hashed.
	 */
	private String initialPassword = null;
	/**
	 * The initializer being edited; getInitializer fills in and returns this same object.
	 */
	private EngineInitializer initializer = null;
	
	
	
	
	
	
	/* showGUI */
	public void showGUI(JFrame parent, boolean modal)
	{

		if(this.initializer == null)
		{
			this.initializer = RemoteStorageEngine.getStaticInitializer();
		}
		// A fresh panel is edited in the dialog; only on OK is its result copied into this panel
		// through setInitializer, which schedules another refresh.
		RemoteStorageEnginePanel ip = new RemoteStorageEnginePanel();
		ip.setInitializer(initializer);
		
		Object[] options = { "OK", "CANCEL"	};
		JOptionPane jpz = new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES Remote Storage Engine Settings");
		com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(jd, true);
		jd.setVisible(true);
		jd.dispose();
		Object reslt = jpz.getValue();
		int result = 1;
		if(reslt != null && reslt.equals(options[0])){ result = JOptionPane.OK_OPTION;  }


		if(result == JOptionPane.OK_OPTION)
		{
			this.setInitializer(ip.getInitializer());
		}

		
		
		
	}



	/***** 
	 * This method is called from within the constructor to initialize the form.
	 *****/
	private void initComponents() {

		abortOnErrorCheckBox = new JCheckBox();
		captureQueueLabel = new JLabel();
		captureQueueTextField = new JComboBox();
		folderTypeLabel = new JLabel();
		folderTypeTextField = new JComboBox();
		hostNameLabel = new JLabel();
		hostNameTextField = new JTextField();
		webServicePathLabel = new JLabel();
		webServicePathTextField = new JTextField();
		loginIdLabel = new JLabel();
		loginIdTextField = new JTextField();
		passwordLabel = new JLabel();
		passwordTextField = new JPasswordField();
		refreshButton = new JButton();
		showSettingsDialogCheckBox = new JCheckBox();

		// With a null layout every component is placed by setBounds, and the preferred size is
		// what the option pane uses to size the dialog.
		setLayout(null);

		setPreferredSize(new Dimension(520, 250));

		hostNameLabel.setText("Host:");
		add(hostNameLabel);
		hostNameLabel.setBounds(20, 20, 180, 16);

		hostNameTextField.setText("");
		add(hostNameTextField);
		hostNameTextField.setBounds(210, 20, 205, 20);

		webServicePathLabel.setText("Web Service Path:");
		add(webServicePathLabel);
		webServicePathLabel.setBounds(20, 50, 180, 16);

		webServicePathTextField.setText("/axis/services/StorageWebService");
		add(webServicePathTextField);
		webServicePathTextField.setBounds(210, 50, 205, 20);

		loginIdLabel.setText("Login Id:");
		add(loginIdLabel);
		loginIdLabel.setBounds(20, 80, 180, 16);

		loginIdTextField.setText("");
		add(loginIdTextField);
		loginIdTextField.setBounds(210, 80, 205, 20);

		passwordLabel.setText("Password:");
		add(passwordLabel);
		passwordLabel.setBounds(20, 110, 180, 16);

		passwordTextField.setText("/axis/services/StorageWebService");
		add(passwordTextField);
		passwordTextField.setBounds(210, 110, 205, 20);
		
		captureQueueLabel.setText("Capture Queue:");
		add(captureQueueLabel);
		captureQueueLabel.setBounds(20, 140, 180, 16);

		add(captureQueueTextField);
		captureQueueTextField.setBounds(210, 140, 205, 20);
		
		
		folderTypeLabel.setText("Document Folder Type:");
		add(folderTypeLabel);
		folderTypeLabel.setBounds(20, 170, 180, 16);
		
		add(folderTypeTextField);
		folderTypeTextField.setBounds(210, 170, 205, 20);

		add(refreshButton);
		refreshButton.setText("Refresh");
		refreshButton.setBounds(420, 170, 90, 20);
		// This panel is the listener; actionPerformed ignores the command and refreshes both lists
		// with addMissingSelectedItems false.
		refreshButton.addActionListener(this);
		refreshButton.setActionCommand("refresh");
		
		
		abortOnErrorCheckBox.setText("Abort On Recoverable Error");

		showSettingsDialogCheckBox.setText("Show Settings Dialog");

	}






	// Variables declaration
	private JCheckBox abortOnErrorCheckBox;
	/**
	 * Its state is loaded from and saved to the initializer's showGUI flag.
	 */
	private JCheckBox showSettingsDialogCheckBox;
	/**
	 * Holds StringValue items built from the server's ids and names, or a saved value added by
	 * setInitializer or a refresh.
	 */
	private JComboBox captureQueueTextField;
	private JButton refreshButton;
	private JLabel captureQueueLabel;
	private JComboBox folderTypeTextField;
	private JLabel folderTypeLabel;	
	private JTextField hostNameTextField;
	private JLabel hostNameLabel;
	private JTextField webServicePathTextField;
	private JLabel webServicePathLabel;
	private JTextField loginIdTextField;
	private JLabel loginIdLabel;
	/**
	 * Declared as JTextField but holds a JPasswordField, so getText returns the typed password as
	 * a String.
	 */
	private JTextField passwordTextField;
	private JLabel passwordLabel;






}
