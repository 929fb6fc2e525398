package com.brivolor.email;

import java.io.InputStream;
import java.io.Serializable;

public final class EmailAttachment implements Serializable {
	static final long serialVersionUID = 2690589347073916286L;
	private byte[] bytes = null;
	private String mimeType = null;
	private String name = null;
	private transient InputStream inputStream = null;

	public EmailAttachment() {
	}

	/**
	 * 
	 * @returns The bytes that compose the image of the attachment.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] value) {
		bytes = value;
	}

	/**
	 * 
	 * @returns The mime type associated with the bytes.
	 */
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String value) {
		mimeType = value;
	}

	/**
	 * 
	 * @returns The name of the attachment as it will appear in the email.
	 */
	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * 
	 * The input stream is transient and is not kept when the attachment is
	 * serialized.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * 
	 * The input stream is transient and is not kept when the attachment is
	 * serialized.
	 * 
	 * @param value
	 */
	public void setInputStream(InputStream value) {
		inputStream = value;
	}

}
