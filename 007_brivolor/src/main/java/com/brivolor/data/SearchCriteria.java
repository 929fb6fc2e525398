/*
 * SearchCriteria describes a single search: which object type, which field, which operator, the
 * value to match, and whether case is ignored. A new instance defaults to OBJECT_FILE, FIELD_NAME
 * and OPERATOR_EQUAL, with a null value and case-sensitive matching. The static OBJECT_, FIELD_
 * and OPERATOR_ constants are aliases for the shared ObjectType, FieldType and OperatorType
 * constants, so callers can pick options through SearchCriteria alone. Every FieldType constant
 * except ORIGINAL_FILE_NAME has an alias here.
 */
package com.brivolor.data;

public class SearchCriteria implements java.io.Serializable {
	/**
	 * The explicit serialVersionUID keeps serialized instances readable as long as this number is
	 * left unchanged.
	 */
	static final long serialVersionUID = -5620330291133502951L;

	/**
	 * Stays null until setSearchValue is called; there is no default value.
	 */
	private Value searchValue = null;
	
	/**
	 * Static fields are not written when an instance is serialized; only the instance fields below
	 * are.
	 */
	public static final transient ObjectType OBJECT_FILE		= ObjectType.FILE;
	public static final transient ObjectType OBJECT_FOLDER		= ObjectType.FOLDER;
	public static final transient ObjectType OBJECT_FOLDER_TYPE	= ObjectType.FOLDER_TYPE;
	public static final transient ObjectType OBJECT_DOCUMENT_INDEX = ObjectType.DOCUMENT_INDEX;
	public static final transient ObjectType OBJECT_KEYWORD_TYPE= ObjectType.KEYWORD_TYPE;
	public static final transient ObjectType OBJECT_MIME_TYPE	= ObjectType.MIME_TYPE;
	public static final transient ObjectType OBJECT_ICON		= ObjectType.ICON;
	public static final transient ObjectType OBJECT_CONTROL_TYPE= ObjectType.CONTROL_TYPE;
	public static final transient ObjectType OBJECT_FOLDER_INDEX= ObjectType.FOLDER_INDEX;
	public static final transient ObjectType OBJECT_DUPLICATE_RULE= ObjectType.DUPLICATE_RULE;
	public static final transient ObjectType OBJECT_SEARCH_RULE	= ObjectType.SEARCH_RULE;
	public static final transient ObjectType OBJECT_AFTER_INDEX_EVENT= ObjectType.AFTER_INDEX_EVENT;
	public static final transient ObjectType OBJECT_DYNAMIC_NAME= ObjectType.DYNAMIC_NAME;
	public static final transient ObjectType OBJECT_USER_PROFILE_DATA = ObjectType.USER_PROFILE_DATA;
	
	/**
	 * FieldType equality ignores case, so setFieldType(FieldType.getFieldType("name")) equals
	 * FIELD_NAME even though it is a different object.
	 */
	public static final transient FieldType	FIELD_ID					= FieldType.ID;
	public static final transient FieldType	FIELD_PARENT_ID				= FieldType.PARENT_ID;
	public static final transient FieldType	FIELD_PARENT_NAME			= FieldType.PARENT_NAME;
	public static final transient FieldType	FIELD_HIERARCHY_PARENT_ID	= FieldType.HIERARCHY_PARENT_ID;
	public static final transient FieldType	FIELD_HIERARCHY_PARENT_NAME	= FieldType.HIERARCHY_PARENT_NAME;
	public static final transient FieldType	FIELD_NAME					= FieldType.NAME;
	public static final transient FieldType	FIELD_TEXT					= FieldType.TEXT;
	public static final transient FieldType	FIELD_KEYWORD_TYPE_NAME		= FieldType.KEYWORD_TYPE_NAME;
	public static final transient FieldType	FIELD_KEYWORD_TYPE_ID		= FieldType.KEYWORD_TYPE_ID;
	public static final transient FieldType	FIELD_KEYWORD_TYPE_VALUE	= FieldType.KEYWORD_TYPE_VALUE;
	public static final transient FieldType FIELD_TYPE_ID				= FieldType.TYPE_ID;
	public static final transient FieldType FIELD_SECURITY_OBJECT_PERMISSION= FieldType.SECURITY_OBJECT_PERMISSION;
	public static final transient FieldType FIELD_SECURITY_PERMISSION_TYPE= FieldType.SECURITY_PERMISSION_TYPE;
	public static final transient FieldType FIELD_CAPTURE_USE			= FieldType.CAPTURE_USE;
	public static final transient FieldType FIELD_INDEX_USE				= FieldType.INDEX_USE;
	
	public static final transient OperatorType OPERATOR_EQUAL			= OperatorType.EQUAL;
	public static final transient OperatorType OPERATOR_LIKE			= OperatorType.LIKE;

	/**
	 * The static aliases are set when the class initializes, which happens before any instance
	 * exists, so these defaults always refer to the shared constants.
	 */
	private ObjectType objectType = OBJECT_FILE;
	private FieldType fieldType = FIELD_NAME;
	private OperatorType operatorType = OPERATOR_EQUAL;

	public ObjectType getObjectType() {
		return this.objectType;
	}

	/**
	 * No null check is made here or in the other setters, so a null type is stored as given.
	 */
	public void setObjectType(ObjectType value) {
		this.objectType = value;
	}

	public FieldType getFieldType() {
		return this.fieldType;
	}

	public void setFieldType(FieldType value) {
		this.fieldType = value;
	}

	public OperatorType getOperatorType() {
		return this.operatorType;
	}

	public void setOperatorType(OperatorType value) {
		this.operatorType = value;
	}
	
	public Value getSearchValue(){
		return searchValue;
	}
	
	public void setSearchValue(Value value){
		this.searchValue = value;
	}

	/**
	 * Although it is declared after the methods, this field is still set to false when each
	 * instance is constructed, so matching is case-sensitive unless changed.
	 */
	private boolean ignoreCase = false;

	public boolean getIgnoreCase(){
		return ignoreCase;
	}

	public void setIgnoreCase(boolean value){
		this.ignoreCase = value;
	}
    
}
