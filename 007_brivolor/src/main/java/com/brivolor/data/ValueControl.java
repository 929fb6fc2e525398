/*
 * ValueControl is a serializable holder for one form value: name, control, value, id, callback,
 * reference value id, type id, data type and a required flag. The shorter constructors delegate to
 * the seven-argument one, which sets the text fields. The overloads that take a boolean set
 * required afterwards. No constructor sets dataType, so it is null until setDataType is called.
 */
package com.brivolor.data;

public class ValueControl implements java.io.Serializable {
	private String name = null;
	private String control = null;
	private String value = null;
	private String referenceValueId = null;
	private String id = null;
	private String callback = null;
	private String typeId = null;
	private String dataType = null;
	private boolean required = false;

	public ValueControl() {
		// With no arguments, all text fields are null and required is false.
		this(null, null, null, null);
	}

	public ValueControl(String name, String control, String value, String id) {
		this(name, control, value, id, false);
	}

	public ValueControl(String name, String control, String value, String id, boolean required) {
		// The null can only match the String callback overload, not the boolean one, so this calls
		// the five-argument callback constructor.
		this(name, control, value, id, null);
		// The delegated chain passes false to the six-argument constructor, which sets required to
		// false, so required must be assigned again here after delegation returns.
		this.required = required;
	}

	public ValueControl(String name, String control, String value, String id, String callback) {
		this(name, control, value, id, callback, false);
	}

	public ValueControl(String name, String control, String value, String id, String callback, boolean required)
	{
		// The reference value id and type id are left null by this path.
		this(name, control, value, id, callback, null, null);
		this.required = required;
	}

	public ValueControl(String name, String control, String value, String id,
			String callback, String referenceValueId, String typeId) {
		// Each setter assigns one field independently, so the order of these calls does not affect
		// the result.
		setId(id);
		setName(name);
		setValue(value);
		setControl(control);
		setCallback(callback);
		setReferenceValueId(referenceValueId);
		setTypeId(typeId);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getControl() {
		return this.control;
	}

	public void setControl(String value) {
		this.control = value;
	}

	public String getCallback() {
		return this.callback;
	}

	public void setCallback(String value) {
		this.callback = value;
	}

	public String getReferenceValueId() {
		return this.referenceValueId;
	}

	public void setReferenceValueId(String value) {
		this.referenceValueId = value;
	}

	public String getTypeId() {
		return this.typeId;
	}

	public void setTypeId(String value) {
		this.typeId = value;
	}

	public String getDataType() {
		return this.dataType;
	}

	public void setDataType(String value) {
		this.dataType = value;
	}

	public boolean getRequired() {
		return this.required;
	}

	public void setRequired(boolean value) {
		this.required = value;
	}
}
