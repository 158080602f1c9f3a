package org.misatro.ldap.objects;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.misatro.eschema.IESchemaAttributeDefinition;

/**
 * An LDAP attribute with the changes of its values against a baseline.
 */
public interface IELdapAttribute {

	/** How a value differs from the baseline. */
	public enum ValueState { ADD, MODIFY, REMOVE }

	public String getId();

	public IByteString getValue();

	public Set<IByteString> getValues();

	public boolean isModified();

	public void setValue(IByteString newValue);

	public void setValues(Collection<IByteString> list);

	public void setValues(String ... stringValues);

	public void setValues(Set<IByteString> newValues);

	public Map<IByteString, ValueState> getModifications();

	public void setModified();

	public boolean isEmpty();

	public IESchemaAttributeDefinition getAttributeDefinition();

	public void setAttributeDefinition(IESchemaAttributeDefinition definition);

	public IESchemaAttributeDefinition getTopAttributeDefinition();
}
