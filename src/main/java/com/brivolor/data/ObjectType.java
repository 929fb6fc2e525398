package com.brivolor.data;

/**
 * ObjectType names the kind of stored object a search looks for. Constants are matched by their
 * text, ignoring case, so a copy made by deserialization still equals the constant here.
 */
public final class ObjectType implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    public static final transient ObjectType FILE = new ObjectType("FILE");
    public static final transient ObjectType FOLDER = new ObjectType("FOLDER");
    public static final transient ObjectType FOLDER_TYPE = new ObjectType("FOLDERTYPE");
    public static final transient ObjectType DOCUMENT_INDEX = new ObjectType("DOCUMENTINDEX");
    public static final transient ObjectType KEYWORD_TYPE = new ObjectType("KEYWORDTYPE");
    public static final transient ObjectType MIME_TYPE = new ObjectType("MIMETYPE");
    public static final transient ObjectType ICON = new ObjectType("ICON");
    public static final transient ObjectType CONTROL_TYPE = new ObjectType("CONTROLTYPE");
    public static final transient ObjectType FOLDER_INDEX = new ObjectType("FOLDERINDEX");
    public static final transient ObjectType DUPLICATE_RULE = new ObjectType("DUPLICATERULE");
    public static final transient ObjectType SEARCH_RULE = new ObjectType("SEARCHRULE");
    public static final transient ObjectType AFTER_INDEX_EVENT = new ObjectType("AFTERINDEXEVENT");
    public static final transient ObjectType DYNAMIC_NAME = new ObjectType("DYNAMICNAME");
    public static final transient ObjectType USER_PROFILE_DATA = new ObjectType("USERPROFILEDATA");

    private String stringRep = null;

    /**
     * @param value the text of the ObjectType
     */
    protected ObjectType(String value)
    {
        this.stringRep = value;
    }

    public String toString()
    {
        return stringRep;
    }

    /**
     * Equal to another ObjectType with the same text, ignoring case.
     */
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof ObjectType && stringRep != null && stringRep.equalsIgnoreCase(obj.toString()));
    }

    public int hashCode()
    {
        return stringRep == null ? 0 : stringRep.toLowerCase().hashCode();
    }
}
