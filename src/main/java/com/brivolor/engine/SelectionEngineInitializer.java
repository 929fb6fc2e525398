package com.brivolor.engine;

import com.brivolor.data.BooleanValue;

/**
 * SelectionEngineInitializer holds which engines of a group are used: one BooleanValue per engine,
 * named after it and true when it is used (the Engines tab of the printer driver settings).
 */
public class SelectionEngineInitializer extends EngineInitializer
{
    static final long serialVersionUID = 1L;

    private BooleanValue[] engines = null;

    /**
     * Constructs an empty selection.
     */
    public SelectionEngineInitializer()
    {
    }

    /**
     * @return one value per engine: its name and whether it is used
     */
    public BooleanValue[] getEngines()
    {
        return engines;
    }

    /**
     * @param values one value per engine: its name and whether it is used
     */
    public void setEngines(BooleanValue[] values)
    {
        engines = values;
    }
}
