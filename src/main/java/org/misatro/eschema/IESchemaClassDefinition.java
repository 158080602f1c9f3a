package org.misatro.eschema;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A schema class: its attribute names and definitions, its parents and its labels.
 */
public interface IESchemaClassDefinition {

	public enum ClassNature { STRUCTURAL }

	public String getClassName();

	public List<IESchemaClassDefinition> getParents();

	public ClassNature getNature();

	public Map<String, IESchemaAttributeDefinition> getAttributeDefinitions();

	/** The definition of that name among this class's own. */
	public IESchemaAttributeDefinition getAttributeDefinition(String name);

	/** This class's own attribute definitions and those of all its parents. */
	public Set<IESchemaAttributeDefinition> getAttributesFullList();

	public Set<String> getOptionalAttributeNames();

	public Set<String> getRequiredAttributeNames();

	public String getOid();

	public boolean isFiltrable();

	public String getDescription();

	public String getShortLabel();

	public String getLargeLabel();

	public String getPrintLabel();

	public void setAttributeDefinitions(Map<String, IESchemaAttributeDefinition> attributeDefinitions);

	public void setDescription(String description);

	public void setFiltrable(boolean filtrable);

	public void setLargeLabel(String largeLabel);

	public void setNature(ClassNature nature);

	public void setOid(String oid);

	public void setOptionalAttributeNames(Set<String> optionalAttributeNames);

	public void setPrintLabel(String printLabel);

	public void setRequiredAttributeNames(Set<String> requiredAttributeNames);

	public void setShortLabel(String shortLabel);
}
