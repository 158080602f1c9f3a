package org.misatro.ldap.objects;

import java.util.Collection;
import java.util.Set;

import javax.naming.Name;

import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.UnknownAttributeException;

/**
 * A directory entry whose attributes are checked against its enhanced schema classes.
 */
public interface IELdapEntry {

	public Name getDn();

	public void setLdapClassDefinitions(Set<IESchemaClassDefinition> classDefinitions);

	/**
	 * @throws UnknownAttributeException when none of the entry's classes allows the attribute
	 */
	public void setAttribute(IELdapAttribute attribute) throws UnknownAttributeException;

	public Collection<IELdapAttribute> getAttributes();

	/** The attributes set since the entry was loaded. */
	public Collection<IELdapAttribute> getModifications();
}
