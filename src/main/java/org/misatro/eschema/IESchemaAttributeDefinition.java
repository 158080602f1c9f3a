/*
 * Read-only view of one attribute's schema facts and display settings: how it is named and
 * labelled, whether it is shown, required, multi-valued or filterable, and which operators and
 * values it offers.
 */
package org.misatro.eschema;

import java.util.Set;

import org.misatro.ldap.objects.IByteString;

/**
 * Display and schema metadata for one attribute.
 */
public interface IESchemaAttributeDefinition {

	public String getAttributeName();

	public String getType();

	public String getOid();

	public String getDescription();

	public String getLargeLabel();

	public String getPrintLabel();

	public String getShortLabel();

	public int getPrecedence();

	public boolean isVisible();

	public boolean isMultiValued();

	public boolean isMandatory();

	public boolean isFiltrable();

	public boolean isChosenInList();

	public Set<ILdapOperator> getOperators();

	public IByteString getDefaultValue();

	public Set<IByteString> getPossibleValues();
}
