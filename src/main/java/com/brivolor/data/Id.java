package com.brivolor.data;

import java.io.Serializable;

/**
 * Id is the parent of the ids that name a stored object (StringId...). An id's text is its
 * toString().
 */
public abstract class Id implements Serializable
{
    static final long serialVersionUID = 1L;
}
