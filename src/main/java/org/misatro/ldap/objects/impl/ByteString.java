/*
 * Holds an attribute value as bytes plus, when decoding succeeds, its UTF-8 text, so one type
 * serves both text and binary directory values. The byte-array constructor, setValue(byte[]) and
 * the copy constructor clone the bytes, and value() returns a clone, so callers cannot reach the
 * stored array. Instances order by length before content, which lets them sit in sorted sets.
 */
package org.misatro.ldap.objects.impl;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.misatro.ldap.objects.IByteString;

public class ByteString implements IByteString, Comparable<ByteString> {

	public static final String ENCODING = "UTF-8";
	final Log logger = LogFactory.getLog(ByteString.class);
	private byte[] value;
	private String stringValue;
	private boolean isString;

	public ByteString(){
	}
	
	public ByteString(IByteString byteString) {
		this.value = byteString.value().clone();
		this.stringValue = byteString.stringValue();
		this.isString = byteString.isString();
	}
	
	public ByteString(String s) {
		setValue(s);
	}

	public ByteString(byte[] b) {
		setValue(b);
	}
	
	/**
	 * Decoding with a supported charset replaces malformed byte sequences rather than throwing, so
	 * the catch runs only if UTF-8 cannot be loaded.
	 */
	public void setValue(byte[] value) {
		this.value = value.clone();
		try {
			this.stringValue = new String(this.value, ENCODING);
			isString = true;
		} catch(Exception e) {
			isString = false;
			logger.warn("Unable to retrieve a String for " +ENCODING +" encoding");
		}
	}
	
	/**
	 * Encodes with ENCODING, the charset setValue(byte[]) decodes with.
	 */
	public void setValue(String stringValue) {
		this.value = stringValue.getBytes(Charset.forName(ENCODING));
		this.stringValue = stringValue;
		isString = true;
	}

	public String stringValue() {
		return stringValue;
	}
	
	public byte[] value() {
		return null == value ? null : value.clone();
	}
	
	@Override
	public String toString() {
		if (this.isString) return this.stringValue();
		if (null != this.value) return "binary value";
		return null;
	}
	
	public boolean isString() {
		return isString;
	}

	/**
	 * Shorter arrays sort first, e.g. 2 bytes before 3; at equal length bytes compare as Java's
	 * signed values, so 0x80 (-128) sorts below 0x01.
	 */
	public int compareTo(ByteString b) {
		byte[] value2 = b.value;
		int sgn = 0;
		// First length, then byte by byte
		if (value2.length == value.length) {
			for (int i = 0 ; i < value.length ; i++) {
				if (value[i] > value2[i]) {
					sgn = +1;
				} else if (value[i] < value2[i]) {
					sgn = -1;
				}
			}
		} else {
			sgn = value.length - value2.length;
		}
		return sgn;
	}
	
	/**
	 * Requires equal bytes, the same text flag and equal text; hashCode uses only the bytes, which
	 * equal objects share.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof ByteString) {
			ByteString bs = (ByteString) o;
			equal = Arrays.equals(value, bs.value());
			equal &= isString == bs.isString();
			equal &= (null == stringValue ? null == bs.stringValue : stringValue.equals(bs.stringValue));
		}
		return equal;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}
