package org.misatro.ldap.objects;

/**
 * A directory value: its raw bytes, and its text when it has one.
 */
public interface IByteString {

	public byte[] value();

	public String stringValue();

	public boolean isString();
}
