package com.brivolor.storage;

import com.brivolor.data.StringPair;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineMapping;

/**
 * Configuration for the printer driver launcher: the label shown when choosing a print
 * configuration, engine mappings with a default, and the text and XML output options.
 */
public class PrinterDriverLauncherEngineInitializer	extends DistributedEngineInitializer
{
	/**
	 * The trailing spaces are part of the default label text. Trimming them changes the string
	 * handed to the display.
	 */
	private String labelText = "Choose a print configuration:           ";
	/**
	 * Engine mappings, the default mapping and the image text mappings start as null. Their
	 * setters store them as given, with no copy or validation.
	 */
	private EngineMapping[] engineMappings;
	private EngineMapping defaultEngineMapping;
	private StringPair[] imageTextEngineMappings;
	private boolean imageTextIndividualFiles = false;
	/**
	 * Text files are collected by default. XML generation, environment variables in XML and
	 * XML-only processing are off by default. These flags are set independently, with no
	 * cross-check here.
	 */
	private boolean sendTextFiles = true;
	private boolean generateXMLFile = false;
	private boolean outputEnvironmentVariablesToXML = false;
	private boolean passXMLForProcessing = false;

    public PrinterDriverLauncherEngineInitializer()
    {
        super();
    }

    public PrinterDriverLauncherEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return	Returns the engineMappings.
     */
    public EngineMapping[] getEngineMappings()
    {
        return engineMappings;
    }
    /**
     * @param values The engineMappings to set.
     */
    public void setEngineMappings(EngineMapping[] values)
    {
        this.engineMappings = values;
    }
    /**
     * @return	Returns the defaultEngineMapping.
     */
    public EngineMapping getDefaultEngineMapping()
    {
        return defaultEngineMapping;
    }
    /**
     * @param value The defaultEngineMapping to set.
     */
    public void setDefaultEngineMapping(EngineMapping value)
    {
        this.defaultEngineMapping = value;
    }
	/**
	 * @return Returns the labelText.
	 */
	public String getLabelText()
	{
		return labelText;
	}
	/**
	 * @param value The labelText to set.
	 */
	public void setLabelText(String value)
	{
		this.labelText = value;
	}
	/**
	 * Sets the image text engine mappings.  First item in string pair is the extension to be matched.
	 * The second item is the engine mapping to be used for that extension.
	 *
	 * @param values
	 */
	public void setImageTextEngineMappings(StringPair[] values)
	{
		// Each pair maps a file extension to an engine mapping. Duplicate extensions are not
		// rejected here.
		imageTextEngineMappings = values;
	}
	/**
	 * Gets the image text engine mappings.  First item in string pair is the extension to be matched.
	 * The second item is the engine mapping to be used for that extension.
	 *
	 * @return
	 */
	public StringPair[] getImageTextEngineMappings()
	{
		return imageTextEngineMappings;
	}
	/**
	 * Gets whether the image text files are to be sent as individual files.
	 *
	 * @return
	 */
	public boolean getImageTextIndividualFiles()
	{
		return imageTextIndividualFiles;
	}
	/**
	 * Sets whether the image text files are to be sent as individual files.
	 *
	 * @param value
	 */
	public void setImageTextIndividualFiles(boolean value)
	{
		imageTextIndividualFiles = value;
	}
	/**
	 * Returns whether or not text files are to be collected
	 *
	 * @return
	 */
	public boolean getSendTextFiles()
	{
		return sendTextFiles;
	}
	/**
	 * Sets whether or not text files are to be collected
	 *
	 * @param value
	 */
	public void setSendTextFiles(boolean value)
	{
		this.sendTextFiles = value;
	}
	/**
	 * Gets whether or not an xml file is to be created
	 *
	 * @return
	 */
	public boolean getGenerateXMLFile()
	{
		return generateXMLFile;
	}
	/**
	 * Sets whether or not an xml file is to be created
	 *
	 * @param value
	 */
	public void setGenerateXMLFile(boolean value)
	{
		this.generateXMLFile = value;
	}
	/**
	 * Gets whether or not environment variables are to be passed in the
	 * generated xml file.
	 *
	 * @return
	 */
	public boolean getOutputEnvironmentVariablesToXML()
	{
		return outputEnvironmentVariablesToXML;
	}
	/**
	 * Sets whether or not environment variables are to be passed in the
	 * generated xml file.
	 *
	 */
	public void setOutputEnvironmentVariablesToXML(boolean value)
	{
		this.outputEnvironmentVariablesToXML = value;
	}
	/**
	 * Gets the passXMLForProcessing flag.
	 *
	 * If true, only the xml packet, which contains the list print files
	 * and the gui input, will be passed to the protected engine.
	 * The protected engine should then process and set any output files
	 * back to the DLE.
	 *
	 * @return
	 */
	public boolean getPassXMLForProcessing()
	{
		return passXMLForProcessing;
	}
	/**
	 * Sets the passXMLForProcessing flag.
	 *
	 * If true, only the xml packet, which contains the list print files
	 * and the gui input, will be passed to the protected engine.
	 * The protected engine should then process and set any output files
	 * back to the DLE.
	 *
	 */
	public void setPassXMLForProcessing(boolean value)
	{
		// When true, only the XML packet reaches the protected engine, which is then expected to
		// set output files back. The flag is stored independently of generateXMLFile.
		this.passXMLForProcessing = value;
	}
}
