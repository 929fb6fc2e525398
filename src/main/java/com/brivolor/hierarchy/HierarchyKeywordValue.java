package com.brivolor.hierarchy;

import com.brivolor.data.Id;
import com.brivolor.data.Value;

/**
 * HierarchyKeywordValue is a keyword of a stored file or folder: its name and its value (a
 * JavaBean).
 */
public class HierarchyKeywordValue extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private Value value = null;             //the value of the keyword

    /**
     * Constructs a keyword with no id (used by the XML decoder).
     */
    public HierarchyKeywordValue()
    {
    }

    /**
     * @param id the id of the keyword (an EmptyId until it is stored)
     */
    public HierarchyKeywordValue(Id id)
    {
        super(id);
    }

    /**
     * @return the value of the keyword
     */
    public Value getValue()
    {
        return value;
    }

    /**
     * @param value the value of the keyword
     */
    public void setValue(Value value)
    {
        this.value = value;
    }
}
