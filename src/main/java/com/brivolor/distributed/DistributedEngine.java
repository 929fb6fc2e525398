package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.security.LicenseEngine;

import java.io.IOException;

/**
 * DistributedEngine is the parent of the product engines. It adds to Engine the licence check
 * made when the engine is built and before its paid operations (isLicensed, useDemoLicense), and
 * the settings screen shown before the work (checkForGUIDisplay).
 */
public class DistributedEngine extends Engine
{
    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public DistributedEngine()
    {
        super();
    }

    /**
     * Constructs and initializes an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized or may not start
     */
    public DistributedEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Constructs and initializes an engine from an XML configuration.
     *
     * @param name the common name of the engine
     * @param xmlString the XML of the settings
     * @throws InitializeException if the engine cannot be initialized or may not start
     */
    public DistributedEngine(String name, String xmlString) throws InitializeException
    {
        super(name, xmlString);
    }

    /**
     * Constructs and initializes an engine with the given settings.
     *
     * @param name the common name of the engine
     * @param dei the settings
     * @throws InitializeException if the engine cannot be initialized or may not start
     */
    public DistributedEngine(String name, DistributedEngineInitializer dei) throws InitializeException
    {
        super(name, dei);
    }

    /**
     * An engine may start when it is licensed, or as the demo.
     */
    protected void checkLicense() throws InitializeException
    {
        if (!isLicensed() && !LicenseEngine.isDemoLicensedStatic())
        {
            throw new InitializeException("The engine '" + getName() + "' is not licensed.", null);
        }
    }

    /**
     * @return true while the main that builds this engine covers it (see LicenseEngine)
     * @throws InitializeException if the licence cannot be checked
     */
    public boolean isLicensed() throws InitializeException
    {
        return LicenseEngine.isAutoLicensed(getName());
    }

    /**
     * @return the name the engine's licence is issued under
     */
    public String getLicenseName()
    {
        return getClass().getName();
    }

    /**
     * Runs before a paid operation. Without an installed licence the operation runs as the demo,
     * and that is written to the log.
     *
     * @throws DataResourceException if the licence cannot be checked
     * @throws FriendlyException if the operation may not run
     */
    public void useDemoLicense() throws DataResourceException, FriendlyException
    {
        if (LicenseEngine.isDemoLicensedStatic())
        {
            log("'" + getLicenseName() + "' runs as the demo of " + LicenseEngine.mp + " " + LicenseEngine.productVersion + ".", "info");
        }
    }

    /**
     * Shows the engine's settings screen (the EnginePanel its GUIClassName names) when ShowGUI is
     * on. OK takes the settings entered; Cancel stops the work.
     *
     * @throws VetoException if the user cancels
     */
    public void checkForGUIDisplay() throws VetoException
    {
        EngineInitializer ei = getProperties();
        if (!(ei instanceof DistributedEngineInitializer) || !ei.getShowGUI())
        {
            return;
        }
        String cn = ((DistributedEngineInitializer) ei).getGUIClassName();
        if (cn == null || cn.trim().length() == 0)
        {
            return;
        }
        // A Class's toString() ("class a.b.C") is accepted as well as its name.
        if (cn.startsWith("class "))
        {
            cn = cn.substring("class ".length());
        }
        EnginePanel panel;
        try
        {
            panel = (EnginePanel) Class.forName(cn.trim()).getDeclaredConstructor().newInstance();
            panel.setInitializer(copyPropertiesForGUI());
        }
        catch (Exception e)
        {
            log(e, "error");
            return;
        }
        if (!GUIUtility.showOKCancelDialog(null, panel, getName()))
        {
            throw new VetoException("The settings of '" + getName() + "' were cancelled.");
        }
        try
        {
            setProperties(panel.getInitializer());
        }
        catch (DataResourceException dre)
        {
            throw new VetoException(dre.getMessage(), dre);
        }
    }

    /**
     * @return the copy of the settings that the settings screen shown before the work edits
     * @throws IOException if the settings cannot be copied
     */
    protected EngineInitializer copyPropertiesForGUI() throws IOException
    {
        return (EngineInitializer) SerialUtility.copy(getProperties());
    }
}
