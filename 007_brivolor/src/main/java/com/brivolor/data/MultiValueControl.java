/*
 * MultiValueControl is a serializable holder that pairs a name, a control, a callback and two
 * string arrays of values and ids. Every constructor delegates down to the five-argument one,
 * which assigns each field through its setter; fields not passed stay null.
 */
package com.brivolor.data;

public class MultiValueControl implements java.io.Serializable {
	private String name = null;
	private String control = null;
	/**
	 * Both arrays are stored and returned as the same references, so changes a caller makes to the
	 * array show through here.
	 */
	private String[] values = null;
	private String[] ids = null;
	private String callback = null;

	/**
	 * With no arguments, every field is null.
	 */
	public MultiValueControl() {
		this(null, null, null, null);
	}

	public MultiValueControl(String name, String control, String[] values,
			String[] ids) {
		this(name, control, values, ids, null);
	}

	public MultiValueControl(String name, String control, String[] values,
			String[] ids, String callback) {
		setIds(ids);
		setName(name);
		setValues(values);
		setControl(control);
		setCallback(callback);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String[] getIds() {
		return this.ids;
	}

	public void setIds(String[] values) {
		this.ids = values;
	}

	public String[] getValues() {
		return this.values;
	}

	public void setValues(String[] values) {
		this.values = values;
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
}
