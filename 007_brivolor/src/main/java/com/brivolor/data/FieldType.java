/*
 * FieldType models a named field as a case-insensitive text token. The constants are built from
 * fixed strings. getFieldType wraps any string in a new instance, and equals and hashCode both
 * ignore case, so a looked-up instance matches the constant with the same text. An instance built
 * with the no-argument constructor has null text; two such instances are equal and hash to 0.
 */
package com.brivolor.data;

public final class FieldType implements java.io.Serializable {
	public static final transient FieldType ID							= new FieldType("ID");
	public static final transient FieldType PARENT_ID					= new FieldType("PARENTID");
	public static final transient FieldType PARENT_NAME					= new FieldType("PARENTNAME");
	public static final transient FieldType HIERARCHY_PARENT_ID			= new FieldType("HIERARCHYPARENTID");
	public static final transient FieldType HIERARCHY_PARENT_NAME		= new FieldType("HIERARCHYPARENTNAME");
	public static final transient FieldType NAME						= new FieldType("NAME");
	public static final transient FieldType TEXT						= new FieldType("TEXT");
	public static final transient FieldType ORIGINAL_FILE_NAME			= new FieldType("ORIGINAL FILE NAME");
	public static final transient FieldType KEYWORD_TYPE_NAME			= new FieldType("KEYWORDTYPENAME");
	public static final transient FieldType KEYWORD_TYPE_ID				= new FieldType("KEYWORDTYPEID");
	public static final transient FieldType KEYWORD_TYPE_VALUE			= new FieldType("STRINGVALUE");
	public static final transient FieldType SECURITY_OBJECT_PERMISSION	= new FieldType("permission");
	public static final transient FieldType SECURITY_PERMISSION_TYPE	= new FieldType("es_permissionType.name");
	public static final transient FieldType TYPE_ID						= new FieldType("TYPEID");
	public static final transient FieldType CAPTURE_USE					= new FieldType("CAPTUREUSE");
	public static final transient FieldType INDEX_USE					= new FieldType("INDEXUSE");


	static final long serialVersionUID = 4066149421577530408L;

	/**
	 * Stays null only when the public no-argument constructor is used; equals and hashCode both
	 * handle that case.
	 */
	private String stringRep = null;

	public FieldType() {

	}
	
	protected FieldType(String value){
		this.stringRep = value;
	}

	/**
	 * Returns the field type with the given text (equal to the constant of that text, see equals).
	 */
	public static FieldType getFieldType(String value) {
		// Builds a new object on every call, so compare with equals, not ==;
		// getFieldType("name").equals(NAME) is true while getFieldType("name") == NAME is false.
		return new FieldType(value);
	}

	public String toString(){
        return this.stringRep;
    }

	public boolean equals(Object obj)
    {
		if(obj == this) 
			return true;
			
		// Compares obj's toString, so a subclass overriding toString is matched by its text,
		// ignoring case.
		if((obj instanceof FieldType) &&
		   (this.toString() == null ? obj.toString() == null : this.toString().equalsIgnoreCase(obj.toString())))
		     return true;

		return false;
    }

	public int hashCode()
	{
		int h = 0;
		if(this.stringRep != null)
			for(int i = 0; i < this.stringRep.length(); i++)
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.stringRep.charAt(i)));
		return h;
	}
}
