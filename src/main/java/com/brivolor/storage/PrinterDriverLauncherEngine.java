package com.brivolor.storage;

import com.brivolor.data.GUIInput;
import com.brivolor.data.StringPair;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineMapping;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.Env;
import com.brivolor.security.LicenseEngine;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user choose one of the print configurations of its settings (the engine mappings, each
 * naming a PrinterDriverEngine) and prints the files through the printer driver chosen. Files whose
 * extension the image text engine mappings name go to that mapping without a question.
 * With generateXMLFile a packet (PrinterDriverLauncherEnginePacket: the output folder and files,
 * the configuration chosen and, with outputEnvironmentVariablesToXML, the environment) is written
 * beside the outputs as "&lt;first output file&gt;.xml"; with passXMLForProcessing only such a
 * packet, listing the print files, is handed to the printer driver, which leaves the print files
 * in place.
 */
public class PrinterDriverLauncherEngine extends DistributedEngine {

	public PrinterDriverLauncherEngine(String engineName) throws InitializeException {super(engineName);}

	/**
	 * Returns the default engine initializer for this engine: one print configuration, the
	 * "Printer Driver Engine", which is also the default one.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String engineName) throws InitializeException {
		PrinterDriverLauncherEngineInitializer ei = new PrinterDriverLauncherEngineInitializer(engineName);
		EngineMapping m = new EngineMapping("Printer Driver Engine", "Printer Driver Engine");
		ei.setEngineMappings(new EngineMapping[] {m});
		ei.setDefaultEngineMapping(m);
		return ei;
	}

	private PrinterDriverLauncherEngineInitializer getLauncherProperties() {return (PrinterDriverLauncherEngineInitializer) getProperties();}

	/**
	 * Prints the files (with their "&lt;file&gt;.txt" text files when sendTextFiles is on) through
	 * the printer driver of the configuration the user chooses.
	 *
	 * @return true when the files were handed to a printer driver, false when there were none
	 * @throws VetoException if the user cancels the choice
	 */
	public boolean launch(String[] fileNames) throws DataResourceException, VetoException {
		String[] textFiles = getLauncherProperties().getSendTextFiles() ? PrinterDriverEngine.getAssociatedTextFiles(fileNames) : null;
		return launch(fileNames, textFiles, true, null, true);
	}

	/**
	 * Prints the files through the printer driver of the configuration chosen, with the arguments
	 * of PrinterDriverEngine.printFiles. autoRenameExtension (else the first file's extension) is
	 * looked up in the image text engine mappings first; with imageTextIndividualFiles the files
	 * of such a mapping are printed one by one.
	 *
	 * @return true when the files were handed to a printer driver, false when there were none
	 * @throws VetoException if the user cancels the choice
	 */
	public boolean launch(String[] fileNames, String[] textFiles, boolean encodeImages, String autoRenameExtension, boolean autoRenameFiles) throws DataResourceException, VetoException {
		if ((fileNames == null) || (fileNames.length <= 0)) return false;
		PrinterDriverLauncherEngineInitializer ei = getLauncherProperties();
		if (!ei.getSendTextFiles()) textFiles = null;
		EngineMapping m = getImageTextEngineMapping(autoRenameExtension != null ? autoRenameExtension : fileNames[0]);
		boolean individual = (m != null) && ei.getImageTextIndividualFiles();
		if (m == null) m = chooseEngineMapping();
		String label = ei.getLabelText() != null ? ei.getLabelText().trim() : null;
		GUIInput[] input = new GUIInput[] {new GUIInput(label, m.toString())};
		PrinterDriverEngine pde = getPrinterDriverEngine(m.getEngineName());

		if (ei.getPassXMLForProcessing()) {
			String xml = writePacket(fileNames, input);
			pde.printFiles(new String[] {xml}, null, false, null, false);
			return true;
		}

		// the printer driver's outputs are collected for the packet
		final ArrayList<String> outputs = new ArrayList<String>();
		ImportListener[] before = pde.getImportListeners();
		pde.addImportListener(new ImportListener() {
			public void beforeImportFiles(ImportEngine ie, String[] fileNames, String[] textFiles) {}

			public String[] afterImportFiles(ImportEngine ie, String[] fileNames, String[] textFiles, String[] result) {
				if (result != null)
					for (int i = 0; i < result.length; i++) outputs.add(result[i]);
				return result;
			}

			public void afterImportFile(ImportEngine ie, String[] fileNames, int index, String fileName, String textFile, String outputFile) {}
		});
		try {
			if (individual) {
				for (int i = 0; i < fileNames.length; i++) {
					String[] tf = ((textFiles != null) && (i < textFiles.length)) ? new String[] {textFiles[i]} : null;
					pde.printFiles(new String[] {fileNames[i]}, tf, encodeImages, autoRenameExtension, autoRenameFiles);
				}
			} else
				pde.printFiles(fileNames, textFiles, encodeImages, autoRenameExtension, autoRenameFiles);
		} finally {
			pde.setImportListeners(before);
		}
		if (ei.getGenerateXMLFile() && (outputs.size() > 0))
			writePacket(outputs.toArray(new String[outputs.size()]), input);
		return true;
	}

	/**
	 * Lets the user choose a print configuration and shows the settings of its printer driver.
	 *
	 * @throws VetoException if the user cancels the choice
	 */
	public void showSettings() throws DataResourceException, VetoException {
		EngineMapping m = chooseEngineMapping();
		getPrinterDriverEngine(m.getEngineName()).showPropertiesDialog();
	}

	/**
	 * Returns the mapping the image text engine mappings give the extension of a file name (or an
	 * extension such as "txt"), or null. The second item of a pair names an engine mapping (by its
	 * name or engine name), else a printer driver engine.
	 */
	private EngineMapping getImageTextEngineMapping(String fileName) {
		StringPair[] ps = getLauncherProperties().getImageTextEngineMappings();
		if ((ps == null) || (fileName == null)) return null;
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < ps.length; i++) {
			if ((ps[i] == null) || (ps[i].getFirst() == null) || (ps[i].getSecond() == null)) continue;
			String pe = ps[i].getFirst().startsWith(".") ? ps[i].getFirst().substring(1) : ps[i].getFirst();
			if (!pe.equalsIgnoreCase(ext)) continue;
			EngineMapping[] ms = getLauncherProperties().getEngineMappings();
			if (ms != null)
				for (int j = 0; j < ms.length; j++)
					if ((ms[j] != null) && (ps[i].getSecond().equalsIgnoreCase(ms[j].getName()) || ps[i].getSecond().equalsIgnoreCase(ms[j].getEngineName())))
						return ms[j];
			return new EngineMapping(ps[i].getSecond(), ps[i].getSecond());
		}
		return null;
	}

	/**
	 * Asks which print configuration to use, the default one chosen at first. With one
	 * configuration, or without a display, the default one (else the first) is taken unasked.
	 *
	 * @throws VetoException if the user cancels
	 */
	private EngineMapping chooseEngineMapping() throws DataResourceException, VetoException {
		PrinterDriverLauncherEngineInitializer ei = getLauncherProperties();
		EngineMapping[] ms = ei.getEngineMappings();
		EngineMapping d = ei.getDefaultEngineMapping();
		if ((ms == null) || (ms.length <= 0)) {
			if (d != null) return d;
			throw new DataResourceException("No print configuration (engine mapping) is set for '" + getName() + "'.");
		}
		int sel = 0;
		if (d != null)
			for (int i = 0; i < ms.length; i++)
				if ((ms[i] != null) && (d.getEngineName() != null) && d.getEngineName().equals(ms[i].getEngineName())) sel = i;
		if ((ms.length == 1) || GUIUtility.isHeadless()) return ms[sel];

		JComboBox<EngineMapping> cb = new JComboBox<EngineMapping>(ms);
		cb.setSelectedIndex(sel);
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.add(new JLabel(ei.getLabelText()), BorderLayout.NORTH);
		p.add(cb, BorderLayout.CENTER);
		if ((!GUIUtility.showOKCancelDialog(null, p, getName())) || (cb.getSelectedItem() == null))
			throw new VetoException("No print configuration was chosen.");
		return (EngineMapping) cb.getSelectedItem();
	}

	/**
	 * Returns the printer driver engine of a name: the running one, restarted, or a new one built
	 * from its XML.
	 */
	private PrinterDriverEngine getPrinterDriverEngine(String engineName) throws DataResourceException {
		if (engineName == null) throw new DataResourceException("The print configuration chosen names no printer driver engine.");
		Engine e = EngineRegistry.getEngine(engineName);
		if (e instanceof PrinterDriverEngine) {
			e.restart();
			return (PrinterDriverEngine) e;
		}
		LicenseEngine.addAutoLicense(engineName);
		try {
			return new PrinterDriverEngine(engineName);
		} catch (InitializeException ie) {
			throw new DataResourceException(ie.getMessage(), ie);
		} finally {
			LicenseEngine.removeAutoLicense(engineName);
		}
	}

	/**
	 * Writes the packet of a job as "&lt;first file&gt;.xml" and returns its path.
	 */
	private String writePacket(String[] files, GUIInput[] input) throws DataResourceException {
		PrinterDriverLauncherEnginePacket p = new PrinterDriverLauncherEnginePacket();
		File first = new File(files[0]).getAbsoluteFile();
		p.setOutputDirectory(first.getParent());
		p.setOutputFiles(files);
		p.setGUIInput(input);
		if (getLauncherProperties().getOutputEnvironmentVariablesToXML()) {
			ArrayList<Env> env = new ArrayList<Env>();
			for (Map.Entry<String, String> v : new TreeMap<String, String>(System.getenv()).entrySet())
				env.add(new Env(v.getKey(), v.getValue()));
			p.setEnvironmentVariables(env.toArray(new Env[env.size()]));
		}
		String fn = first.getPath() + ".xml";
		try {
			FileUtility.write(fn, XMLUtility.encode(p).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ioe) {
			throw new DataResourceException("The job packet '" + fn + "' could not be written: " + ioe.getMessage(), ioe);
		}
		return fn;
	}
}
