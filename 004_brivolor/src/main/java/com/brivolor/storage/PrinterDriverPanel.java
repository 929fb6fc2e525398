/*
 * Builds a tabbed Swing panel that edits the settings of the printer driver's sub-engines (image
 * import, email, FTP, HTTP, engine selection, database import, SOAP and remote storage) and shows
 * it in an OK/Cancel dialog. Initializers come in through setInitializers, which routes each one
 * to the sub-panel that handles its type. They come back out through getInitializers, which reads
 * every sub-panel again and builds a new array. setInitializer decides which tabs are added, so
 * the panel shows no engine tabs until it has been called. Cancelling either dialog throws
 * VetoException instead of returning a value.
 */
package com.brivolor.storage;

import com.brivolor.data.BooleanValue;
import com.brivolor.distributed.FileTransferProtocolEngine;
import com.brivolor.distributed.FileTransferProtocolEngineInitializer;
import com.brivolor.distributed.FileTransferProtocolEnginePanel;
import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.distributed.HyperTextTransferProtocolEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocolEnginePanel;
import com.brivolor.email.EmailEngine;
import com.brivolor.email.EmailEngineInitializer;
import com.brivolor.email.EmailEnginePanel;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.engine.EngineSelectionPanel;
import com.brivolor.engine.SelectionEngineInitializer;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.BaseTabbedPane;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.soap.SOAPEngine;
import com.brivolor.soap.SOAPEngineInitializer;
import com.brivolor.soap.SOAPEnginePanel;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PrinterDriverPanel extends EnginePanel {

	// Used for serialization.
	static final long serialVersionUID = 9037349068822630290L;

	/**
	 * Holds the array last stored by setInitializers or last built by getInitializers; showGUI
	 * checks it for null to decide whether defaults are needed.
	 */
	private EngineInitializer [] initializers = null;
	private EngineSelectionPanel es = null;
	private ImageDirectoryImportEnginePanel ip = null;
	private EmailEnginePanel ep = null;
	private FileTransferProtocolEnginePanel fp = null;
	private HyperTextTransferProtocolEnginePanel hp = null;

	/**
	 * Created lazily by getInitializer when setInitializer has not supplied one; in setInitializer
	 * its tab-visibility flags choose which tabs appear.
	 */
	private PrinterDriverEngineInitializer printerDriverEngineInitializer = null;

	public PrinterDriverPanel() {
		// The sub-panels are created here, but they are not added as tabs until setInitializer
		// runs.
		initComponents();
	}

	/**
	 * Test main
	 */
	public static void main(String[] args) {

		try {

			// Opens the dialog with the default initializers; a cancel raises VetoException, which
			// is ignored here.
			PrinterDriverPanel.showDialog(null, null);

		} catch (VetoException t) {
			// Ignored
		}
	}

	/**
	 * This method will show this panel in a dialog.
	 */
	public static final EngineInitializer [] showDialog(JFrame parent, EngineInitializer [] initializers) throws VetoException {

		// With no input this builds eight defaults: seven static engine initializers plus a
		// selection initializer that lists six engines, all switched on.
		if (initializers == null) {

			initializers = new EngineInitializer[8];
			initializers[0] = ImageDirectoryImportEngine.getStaticInitializer();
			initializers[1] = EmailEngine.getStaticInitializer();
			initializers[2] = FileTransferProtocolEngine.getStaticInitializer();
			initializers[3] = HyperTextTransferProtocolEngine.getStaticInitializer();
			initializers[4] = DatabaseImportEngine.getStaticInitializer();
			initializers[5] = SOAPEngine.getStaticInitializer();
			initializers[6] = RemoteStorageEngine.getStaticInitializer();
			SelectionEngineInitializer sel = new SelectionEngineInitializer();
			BooleanValue[] bs = new BooleanValue[6];
			bs[0] = new BooleanValue("Email Engine", true);
			bs[1] = new BooleanValue("FTP Engine", true);
			bs[2] = new BooleanValue("HTTP Engine", true);
			bs[3] = new BooleanValue("Database Import Engine", true);
			bs[4] = new BooleanValue("SOAP Engine", true);
			bs[5] = new BooleanValue("Remote Storage Engine", true);
			sel.setEngines(bs);
			initializers[7] = sel;
		}

		PrinterDriverPanel ip = new PrinterDriverPanel();
		// A null initializer takes the else branch of setInitializer, which adds all nine tabs;
		// the next line then hands each initializer to its sub-panel.
		ip.setInitializer((EngineInitializer) null);
		ip.setInitializers(initializers);

		Object [] options = new Object [] {"OK", "CANCEL"};
		JOptionPane jpz = new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);

		JDialog jd = jpz.createDialog(null, "ES Printer Driver Settings");
		GUIUtility.setAlwaysOnTop(jd, true);
		jd.setVisible(true);
		jd.dispose();

		// getValue returns the chosen option object, or something else (such as null) when the
		// dialog is closed without pressing a button.
		Object reslt = jpz.getValue();

		int result = 1;

		// Only the "OK" button maps to 0, which equals JOptionPane.OK_OPTION; closing the window
		// leaves 1 and ends in VetoException.
		if (reslt != null && reslt.equals(options[0])) {
			result = 0;
		}

		if (result == JOptionPane.OK_OPTION) {
			return ip.getInitializers();
		}

		throw new VetoException();
	}

	/**
	 * Gets the associated initializer object.
	 */
	public EngineInitializer getInitializer() {

		// Reuses the same instance on later calls, so tab-visibility flags set on it by
		// setInitializer are kept.
		if (this.printerDriverEngineInitializer == null) {
			this.printerDriverEngineInitializer = new PrinterDriverEngineInitializer();
		}

		// Refreshes the wrapped list on every call by reading all sub-panels through
		// getInitializers, which also replaces this.initializers.
		this.printerDriverEngineInitializer.setProtectedEngineInitializers(getInitializers());

		return this.printerDriverEngineInitializer;
	}

	/**
	 * Gets the engine initializers.
	 */
	public EngineInitializer[] getInitializers() {

		// Both branches start from a new one-slot array, so the result depends only on the current
		// sub-panel state and not on what was stored before.
		if (this.initializers == null || this.initializers.length < 1) {
			this.initializers = new EngineInitializer[1];
		}
		else {
			this.initializers = new EngineInitializer[1];
		}

		EngineInitializer ie = null;

		// The image import initializer always takes slot 0 and is stored without a null check.
		ie = ip.getInitializer();
		this.initializers[0] = ie;

		// The sections that follow each append one initializer when its sub-panel returns
		// non-null. The order is email, FTP, HTTP, selection, database, SOAP and remote storage.
		// For example, if only email and FTP return values, the result is [image, email, FTP],
		// with length 3.
		ie = ep.getInitializer();

		if (ie != null) {

			EmailEngineInitializer ee = (EmailEngineInitializer) ie;
			String tmp = ee.getSMTPServerName();

			// incrementArraySize returns an array one slot longer, and the new last slot then
			// receives the initializer.
			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		//Now Check FTP
		ie = this.fp.getInitializer();

		if (ie != null) {

			FileTransferProtocolEngineInitializer fe = (FileTransferProtocolEngineInitializer) ie;
			String tmp = fe.getRemoteHostName();

			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		//Now Check HTTP
		ie = this.hp.getInitializer();

		if (ie != null) {

			HyperTextTransferProtocolEngineInitializer fe = (HyperTextTransferProtocolEngineInitializer) ie;
			String tmp = fe.getURL();

			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		// And now the selection engine
		ie = this.es.getInitializer();

		if (ie != null) {

			SelectionEngineInitializer fe = (SelectionEngineInitializer) ie;

			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		// And now the Database import engine
		ie = this.dip.getInitializer();

		if (ie != null) {

			DatabaseImportEngineInitializer fe = (DatabaseImportEngineInitializer) ie;

			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		// And now the SOAP engine
		ie = this.sdip.getInitializer();

		if (ie != null) {

			SOAPEngineInitializer fe = (SOAPEngineInitializer) ie;

			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		// And now the remote storage engine
		ie = this.rsep.getInitializer();

		if (ie != null) {

			RemoteStorageEngineInitializer fe = (RemoteStorageEngineInitializer) ie;

			this.initializers = (EngineInitializer []) ArrayUtility.incrementArraySize(this.initializers);
			this.initializers[this.initializers.length-1] = ie;
		}

		// Also left in this.initializers, so showGUI and getInitializer see the same array that is
		// returned.
		return this.initializers;
	}

	private BaseTabbedPane tabbedPane;
	private DatabaseImportEnginePanel dip = null;
	private SOAPEnginePanel sdip = null;
	private RemoteStorageEnginePanel rsep = null;
	private PrinterDriverAboutPanel ap = null;

	/**
	 * Sets the associated initializer.
	 */
	public void setInitializer(EngineInitializer value) {

		// A printer driver initializer carries the wrapped engine initializers and one visibility
		// flag per engine tab. Any other value, including null, shows every tab.
		if (value instanceof PrinterDriverEngineInitializer) {
			this.printerDriverEngineInitializer = (PrinterDriverEngineInitializer) value;

			EngineInitializer [] egs = this.printerDriverEngineInitializer.getEngineInitializers();

			this.setInitializers(egs);
			// Tabs are appended to tabbedPane rather than replaced; the callers shown run this
			// once, on a freshly built panel.
			if ( this.printerDriverEngineInitializer.getImageDirectoryImportEngineTabVisible()) tabbedPane.add("Image", ip);
			if (this.printerDriverEngineInitializer.getEngineSelectionTabVisible()) tabbedPane.add("Engines", es);
			if (this.printerDriverEngineInitializer.getEmailEngineTabVisible()) tabbedPane.add("Email", ep);
			if (this.printerDriverEngineInitializer.getFTPEngineTabVisible()) tabbedPane.add("FTP", fp);
			if (this.printerDriverEngineInitializer.getHTTPEngineTabVisible()) tabbedPane.add("HTTP", hp);
			if (this.printerDriverEngineInitializer.getDatabaseImportEngineTabVisible()) tabbedPane.add("Database", dip);
			if (this.printerDriverEngineInitializer.getSOAPEngineTabVisible()) tabbedPane.add("SOAP", sdip);
			if (this.printerDriverEngineInitializer.getRemoteStorageEngineTabVisible()) tabbedPane.add("Storage", rsep);

			// The About tab is added in both branches, always last.
			tabbedPane.add("About", ap);

		} else {

			tabbedPane.add("Image", ip);
			tabbedPane.add("Engines", es);
			tabbedPane.add("Email", ep);
			tabbedPane.add("FTP", fp);
			tabbedPane.add("HTTP", hp);
			tabbedPane.add("Database", dip);
			tabbedPane.add("SOAP", sdip);
			tabbedPane.add("Storage", rsep);
			tabbedPane.add("About", ap);

			// Clears the stored array, so a later showGUI on this panel rebuilds the defaults.
			this.setInitializers(null);
		}
	}

	/**
	 * Sets this associated initializers.
	 */
	public void setInitializers(EngineInitializer[] values) {

		EngineInitializer ie = null;

		// Each element goes to the first sub-panel whose initializer type it matches. Null
		// elements and elements of other types are skipped, and null input changes no sub-panel.
		if (values != null) {
			for (int i=0;i<values.length;i++) {
				if (values[i] instanceof ImageDirectoryImportEngineInitializer) {
					this.ip.setInitializer(values[i]);
				}
				else if (values[i] instanceof DatabaseImportEngineInitializer) {
					this.dip.setInitializer(values[i]);
				}
				else if (values[i] instanceof EmailEngineInitializer) {
					this.ep.setInitializer(values[i]);
				}
				else if (values[i] instanceof FileTransferProtocolEngineInitializer) {
					this.fp.setInitializer(values[i]);
				}
				else if (values[i] instanceof HyperTextTransferProtocolEngineInitializer) {
					this.hp.setInitializer(values[i]);
				}
				else if (values[i] instanceof SelectionEngineInitializer) {
					this.es.setInitializer(values[i]);
				}
				else if (values[i] instanceof SOAPEngineInitializer) {
					this.sdip.setInitializer(values[i]);
				}
				else if (values[i] instanceof RemoteStorageEngineInitializer) {
					this.rsep.setInitializer(values[i]);
				}
			}
		}

		// The array reference is kept as given, including null, so it replaces whatever was stored
		// before.
		this.initializers = values;
	}

	public void showGUI(JFrame parent, boolean modal) throws VetoException {

		if (this.initializers == null) {

			// Uses the printer driver initializer set earlier, if any; otherwise the defaults below.
			EngineInitializer eil = this.printerDriverEngineInitializer;

			if (eil instanceof PrinterDriverEngineInitializer) {
				this.initializers = ((PrinterDriverEngineInitializer) eil).getEngineInitializers();
			}
			else {

				this.initializers = new EngineInitializer[8];
				this.initializers[0] = ImageDirectoryImportEngine.getStaticInitializer();
				this.initializers[1] = EmailEngine.getStaticInitializer();
				this.initializers[2] = FileTransferProtocolEngine.getStaticInitializer();
				this.initializers[3] = HyperTextTransferProtocolEngine.getStaticInitializer();
				this.initializers[4] = DatabaseImportEngine.getStaticInitializer();
				this.initializers[5] = SOAPEngine.getStaticInitializer();
				this.initializers[6] = RemoteStorageEngine.getStaticInitializer();
				SelectionEngineInitializer sel = new SelectionEngineInitializer();
				BooleanValue[] bs = new BooleanValue[6];
				bs[0] = new BooleanValue("Email Engine", true);
				bs[1] = new BooleanValue("FTP Engine", true);
				bs[2] = new BooleanValue("HTTP Engine", true);
				bs[3] = new BooleanValue("Database Import Engine", true);
				bs[4] = new BooleanValue("SOAP Engine", true);
				bs[5] = new BooleanValue("Remote Storage Engine", true);
				sel.setEngines(bs);
				this.initializers[7] = sel;
			}

			// Pushes the prepared initializers into the sub-panels so the rebuild below keeps them.
			this.setInitializers(this.initializers);
		}

		// The edits are made on a second panel; this panel's sub-panels change only if the user
		// presses OK.
		PrinterDriverPanel ip = new PrinterDriverPanel();

		// getInitializer reads this panel's sub-panels and puts the result into this.initializers,
		// which the next line passes on.
		EngineInitializer eil = this.getInitializer();

		((PrinterDriverEngineInitializer) eil).setProtectedEngineInitializers(initializers);

		// Passing a printer driver initializer selects the flag-driven branch of setInitializer,
		// so tab visibility follows its flags.
		ip.setInitializer(eil);

		Object [] options = new Object [] {"OK", "CANCEL"};
		JOptionPane jpz = new JOptionPane(ip);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);

		JDialog jd = jpz.createDialog(null, "ES Printer Driver Settings");
		GUIUtility.setAlwaysOnTop(jd, true);
		jd.setVisible(true);
		jd.dispose();

		Object reslt = jpz.getValue();

		int result = 1;

		if (reslt != null && reslt.equals(options[0])) {
			result = 0;
		}

		if (result == JOptionPane.OK_OPTION) {
			// On OK, the dialog panel's values are copied into this panel's sub-panels and stored
			// array.
			this.setInitializers(ip.getInitializers());

		} else {
			// On cancel or close, the caller gets VetoException and this panel's sub-panels are
			// left as they were.
			throw new VetoException();
		}
	}

    private void initComponents() {

        tabbedPane = new BaseTabbedPane();
        es = new EngineSelectionPanel();
        ip = new ImageDirectoryImportEnginePanel();
        ep = new EmailEnginePanel();
        fp = new FileTransferProtocolEnginePanel();
        hp = new HyperTextTransferProtocolEnginePanel();
        sdip = new SOAPEnginePanel();
        dip = new DatabaseImportEnginePanel();
        // sdip is assigned a new SOAPEnginePanel a second time; only this later instance is used
        // afterwards.
        sdip = new SOAPEnginePanel();
        rsep = new RemoteStorageEnginePanel();
        ap = new PrinterDriverAboutPanel();

        // Puts the engine version into the About text.
        String msg = "Printer Driver Engine\n\nVersion " + PrinterDriverEngine.getVersion() + "\n\n" +
        		"Copyright \u00a9 2005-2011 Northwind Systems Inc.  All rights reserved.\n" +
        		"http://www.vendor.example";

        ap.setText(msg);

        // Sets the panel's preferred size to 520 by 443 pixels, which fixes the size of the dialog
        // content.
        setPreferredSize(new Dimension(520, 443));

        add(tabbedPane);
    }

}
