package com.brivolor.data;

/**
 * ValueSet is one row of a query's result.
 */
public class ValueSet implements java.io.Serializable
{
    static final long serialVersionUID = 1L;
}//end class
