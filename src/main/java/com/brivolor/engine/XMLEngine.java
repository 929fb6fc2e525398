package com.brivolor.engine;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * XMLEngine keeps the XML directory, where each engine named N keeps its settings in the file
 * N.xml (one EngineInitializer bean, see XMLUtility), and builds engines from those files.
 */
public class XMLEngine
{
    private static String xmlDirectory = null;

    /**
     * Sets the XML directory. Given the path of a file (an engine's XML file), the folder that
     * holds it is taken.
     *
     * @param value a folder, or the path of a file in it
     */
    public static synchronized void setXMLDirectory(String value)
    {
        if (value == null)
        {
            xmlDirectory = null;
            return;
        }
        File f = new File(value);
        if (f.isFile() || value.toLowerCase().endsWith(".xml"))
        {
            f = f.getAbsoluteFile().getParentFile();
        }
        xmlDirectory = f.getAbsolutePath();
    }

    /**
     * @return the XML directory; the working directory until one is set
     * @throws IOException if the working directory cannot be found
     */
    public static synchronized String getXMLDirectory() throws IOException
    {
        if (xmlDirectory == null)
        {
            return new File(FileUtility.getWorkingDirectory()).getCanonicalPath();
        }
        return xmlDirectory;
    }

    /**
     * Returns the path of an engine's XML file: the one in the XML directory, else the one in the
     * working directory if only that exists, else the path it would have in the XML directory.
     *
     * @param engineName the engine name
     * @return the path of the engine's XML file
     * @throws IOException if the directories cannot be found
     */
    public static String getEngineXMLFullPathName(String engineName) throws IOException
    {
        File f = new File(getXMLDirectory(), engineName + ".xml");
        // A name that is a full path (a sync item's remote storage engine) names its file itself.
        if (new File(engineName).isAbsolute())
        {
            f = new File(engineName + ".xml");
        }
        else if (!f.exists())
        {
            File w = new File(FileUtility.getWorkingDirectory(), engineName + ".xml");
            if (w.exists())
            {
                f = w;
            }
        }
        return f.getCanonicalPath();
    }

    /**
     * Reads the settings of an engine from its XML file.
     *
     * @param engineName the engine name
     * @return the settings, or null if the engine has no XML file
     * @throws DataResourceException if the file cannot be read
     */
    public static EngineInitializer getEngineInitializerFromXML(String engineName) throws DataResourceException
    {
        try
        {
            File f = new File(getEngineXMLFullPathName(engineName));
            if (!f.exists())
            {
                return null;
            }
            return getEngineInitializerFromXMLFile(f.getPath());
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Reads engine settings from an XML file.
     *
     * @param fileName the path of the file
     * @return the settings
     * @throws DataResourceException if the file cannot be read or holds no settings
     */
    public static EngineInitializer getEngineInitializerFromXMLFile(String fileName) throws DataResourceException
    {
        try
        {
            String xml = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
            Object o = XMLUtility.decode(xml);
            if (!(o instanceof EngineInitializer))
            {
                throw new DataResourceException("The file '" + fileName + "' does not hold engine settings.");
            }
            return (EngineInitializer) o;
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The engine settings file '" + fileName + "' could not be read: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Writes an engine's settings to its XML file in the XML directory.
     *
     * @param engineName the engine name
     * @param initializer the settings
     * @throws DataResourceException if the file cannot be written
     */
    public static void writeEngineInitializer(String engineName, EngineInitializer initializer) throws DataResourceException
    {
        try
        {
            writeEngineInitializer(engineName, initializer, getXMLDirectory());
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Writes an engine's settings to the file engineName.xml of a folder.
     *
     * @param engineName the engine name
     * @param initializer the settings
     * @param directory the folder
     * @throws DataResourceException if the file cannot be written
     */
    public static void writeEngineInitializer(String engineName, EngineInitializer initializer, String directory)
        throws DataResourceException
    {
        File f = new File(engineName).isAbsolute() ? new File(engineName + ".xml") : new File(directory, engineName + ".xml");
        try
        {
            if (f.getParentFile() != null)
            {
                f.getParentFile().mkdirs();
            }
            Files.write(f.toPath(), XMLUtility.encode(initializer).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The engine settings file '" + f.getPath() + "' could not be written: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Returns the class of the engine an XML file is for: the class of its initializer without
     * the word "Initializer" (PrinterDriverEngineInitializer is for PrinterDriverEngine).
     *
     * @param engineName the engine name
     * @return the engine class name, or null if the engine has no XML file
     * @throws DataResourceException if the file cannot be read
     */
    public static String getEngineClassFromXML(String engineName) throws DataResourceException
    {
        EngineInitializer ei = getEngineInitializerFromXML(engineName);
        if (ei == null)
        {
            return null;
        }
        String cn = ei.getClass().getName();
        return cn.endsWith("Initializer") ? cn.substring(0, cn.length() - "Initializer".length()) : cn;
    }

    /**
     * Starts the engine that an XML file is for, with the settings it holds.
     *
     * @param engineName the engine name
     * @return the running engine
     * @throws InitializeException if the file is missing or the engine cannot be started
     */
    public static Engine startEngineFromXML(String engineName) throws InitializeException
    {
        try
        {
            EngineInitializer ei = getEngineInitializerFromXML(engineName);
            if (ei == null)
            {
                throw new InitializeException("The engine '" + engineName + "' has no XML file in '" + getXMLDirectory() + "'.", null);
            }
            Class<?> ec = Class.forName(getEngineClassFromXML(engineName));
            for (Constructor<?> c : ec.getConstructors())
            {
                Class<?>[] pt = c.getParameterTypes();
                if (pt.length == 2 && pt[0] == String.class && pt[1].isInstance(ei))
                {
                    return (Engine) c.newInstance(engineName, ei);
                }
            }
            throw new InitializeException("The engine class '" + ec.getName() + "' cannot be started from its settings.", null);
        }
        catch (InitializeException ie)
        {
            throw ie;
        }
        catch (java.lang.reflect.InvocationTargetException ite)
        {
            Throwable t = ite.getTargetException();
            if (t instanceof InitializeException)
            {
                throw (InitializeException) t;
            }
            throw new InitializeException(t.getMessage(), t);
        }
        catch (Exception e)
        {
            throw new InitializeException("The engine '" + engineName + "' could not be started: " + e.getMessage(), e);
        }
    }
}
