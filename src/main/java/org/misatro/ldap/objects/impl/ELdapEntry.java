/*
 * Holds one directory entry's attributes by id. An attribute is taken only when some class
 * definition of the entry lists its id as required or optional, and each accepted attribute is
 * also recorded as a modification. Class definitions must be set before any attribute, because the
 * default set is empty and rejects every id.
 */
package org.misatro.ldap.objects.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.LdapName;

import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.UnknownAttributeException;
import org.misatro.ldap.objects.IELdapAttribute;
import org.misatro.ldap.objects.IELdapEntry;

/**
 * Attributes keyed by id. Only an id that one of the entry's class definitions lists as required
 * or optional is accepted, so the class definitions must be set first.
 */
public class ELdapEntry implements IELdapEntry {

	private LdapName dn;
	private Set<IESchemaClassDefinition> ldapClassDefinitions = new HashSet<IESchemaClassDefinition>();
	/**
	 * Keyed by id, so a second attribute with the same id replaces the first here.
	 */
	private Map<String, IELdapAttribute> attributes = new HashMap<String, IELdapAttribute>();
	/**
	 * Both of two same-id attributes stay in this list, in call order.
	 */
	private List<IELdapAttribute> modifications = new ArrayList<IELdapAttribute>();

	public ELdapEntry(LdapName dn) {
		this.dn = dn;
	}

	public LdapName getDn() {
		return dn;
	}

	public void setLdapClassDefinitions(Set<IESchemaClassDefinition> classDefinitions) {
		// Keeps the caller's set itself, so later changes to that set change what setAttribute
		// accepts.
		ldapClassDefinitions = classDefinitions;
	}

	public void setAttribute(IELdapAttribute attribute) throws UnknownAttributeException {
		String id = attribute.getId();
		// Stops at the first class that allows the id. For example, objectClass passes through a
		// top class that requires it.
		for (IESchemaClassDefinition classDefinition : ldapClassDefinitions) {
			if (classDefinition.getRequiredAttributeNames().contains(id)
					|| classDefinition.getOptionalAttributeNames().contains(id)) {
				attributes.put(id, attribute);
				modifications.add(attribute);
				return;
			}
		}
		throw new UnknownAttributeException("Attribute '" + id + "' is not allowed for entry " + dn);
	}

	public Collection<IELdapAttribute> getAttributes() {
		return attributes.values();
	}

	public List<IELdapAttribute> getModifications() {
		return modifications;
	}
}
