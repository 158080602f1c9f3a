package org.misatro.ldap;

/**
 * An attribute that none of an entry's schema classes allows.
 */
public class UnknownAttributeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownAttributeException(String message) {
		super(message);
	}
}
