package com.brivolor.storage;

import com.brivolor.data.GUIInput;
import com.brivolor.security.Env;

import java.io.Serializable;

/**
 * Carries a job's output directory, output files, GUI input and environment variables. With no
 * declared serialVersionUID, the serial version is computed from the class shape, so changing its
 * members can make packets written earlier unreadable.
 */
public class PrinterDriverLauncherEnginePacket	implements Serializable
{
    /**
     * Fields are package-private and null until set. They are not transient, so GUIInput and Env
     * must be serializable whenever these arrays hold elements.
     */
    String outputDirectory = null;
    String[] outputFiles = null;
    GUIInput[] guiInput = null;
    Env[] environmentVariables = null;

    /**
     * Sets the output directory for the job's file output.
     * @param value The output directory
     */
    public void setOutputDirectory(String value)
    {
        this.outputDirectory = value;
    }

    /**
     * Gets the output directory for the job's file output.
     * @return The output directory
     */
    public String getOutputDirectory()
    {
        return this.outputDirectory;
    }

    /**
     * Sets the output files for the job.  These could be single print files or generated files.
     * @param value The output files (full path)
     */
    public void setOutputFiles(String[] value)
    {
        // The array is kept as given, not copied, and each entry is a full path.
        this.outputFiles = value;
    }

    /**
     * Gets the output files for the job.  These could be single print files or generated files.
     * @return The output files (full path)
     */
    public String[] getOutputFiles()
    {
        return this.outputFiles;
    }

    /**
     * Sets the environment variables from a print job
     * @param value The environment variables
     */
    public void setEnvironmentVariables(Env[] value)
    {
        this.environmentVariables = value;
    }

    /**
     * Gets the environment variables for the job's files.
     * @return The environment variables
     */
    public Env[] getEnvironmentVariables()
    {
        return this.environmentVariables;
    }

    /**
     * Sets the gui input for the job's files.
     * @param value The gui input
     */
    public void setGUIInput(GUIInput[] value)
    {
        this.guiInput = value;
    }

    /**
     * Gets the gui input for the job's files.
     * @return The gui input
     */
    public GUIInput[] getGUIInput()
    {
        return this.guiInput;
    }

}
