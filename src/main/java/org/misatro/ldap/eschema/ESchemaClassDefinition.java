/*
 * Describes an object class of the schema: its name, parent classes, nature, OID, labels, a filter
 * flag, the names of required and optional attributes, and a map of attribute definitions keyed by
 * attribute name. Lookups by name through containsAttribute and getAttributeDefinition read only
 * this class's own map. getAttributesFullList, by contrast, walks the parent chain to gather
 * inherited definitions too. The copy constructor shares collections with its source instead of
 * copying them, and the setters store the caller's collections directly, so those collections are
 * shared state between their holders.
 */
package org.misatro.ldap.eschema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.IESchemaClassDefinition;

public class ESchemaClassDefinition implements IESchemaClassDefinition {
	private String className;
	private List<IESchemaClassDefinition> parents;
	/**
	 * Package-visible unlike the other fields; null after the name-only constructor until
	 * setNature or the copy constructor assigns it.
	 */
	ClassNature nature;
	/**
	 * Keyed by IESchemaAttributeDefinition.getAttributeName; starts empty so lookups work before
	 * any definitions are set.
	 */
	private Map<String, IESchemaAttributeDefinition> attributeDefinitions = new HashMap<String, IESchemaAttributeDefinition>();
	private Set<String> optionalAttributeNames;
	private Set<String> requiredAttributeNames;
	private String oid;
	private boolean filtrable;
	private String description;
	private String shortLabel;
	private String largeLabel;
	private String printLabel;
	
	/**
	 * Preset class with STRUCTURAL nature and texts built from the name, e.g. "person" gives
	 * largeLabel "personLargeLabel"; parents and attribute-name sets stay empty from the
	 * constructor.
	 */
	public static ESchemaClassDefinition defaultESchemaClass(String name) {
		ESchemaClassDefinition classDefinition = new ESchemaClassDefinition(name);
		classDefinition.setDescription("Description for '" +name+ "'");
		classDefinition.setFiltrable(true);
		classDefinition.setNature(ClassNature.STRUCTURAL);
		classDefinition.setOid("0.0.0.0.0");
		classDefinition.setLargeLabel(name+"LargeLabel");
		classDefinition.setPrintLabel(name+"PrintLabel");
		classDefinition.setShortLabel(name+"ShortLabel");
		return classDefinition;
	}
	
	/**
	 * Starts with empty parents and attribute-name collections so getAttributesFullList and the
	 * name-set getters return no null right after construction.
	 */
	public ESchemaClassDefinition(String className) {
		this.parents = new ArrayList<IESchemaClassDefinition>();
		this.optionalAttributeNames = new HashSet<String>();
		this.requiredAttributeNames = new HashSet<String>();
		this.className = className;
	}
	
	/**
	 * Takes the source's parents list, attribute map and name sets by reference, so adding a
	 * parent or attribute through either object changes both. The empty collections made by
	 * this(...) are discarded, and a null source fails at the first call on it.
	 */
	public ESchemaClassDefinition(IESchemaClassDefinition source) {
		this(source.getClassName());
		this.parents = source.getParents();
		this.nature = source.getNature();
		this.attributeDefinitions = source.getAttributeDefinitions();
		this.optionalAttributeNames = source.getOptionalAttributeNames();
		this.requiredAttributeNames = source.getRequiredAttributeNames();
		this.oid = source.getOid();
		this.filtrable = source.isFiltrable();
		this.description = source.getDescription();
		this.shortLabel = source.getShortLabel();
		this.largeLabel = source.getLargeLabel();
		this.printLabel = source.getPrintLabel();
	}
	
	public String getClassName() {
		return this.className;
	}

	public ClassNature getNature() {
		return this.nature;
	}

	public Map<String, IESchemaAttributeDefinition> getAttributeDefinitions() {
		return this.attributeDefinitions;
	}

	/**
	 * Rebuilds the map from scratch, so definitions missing from the given set are dropped. When
	 * two definitions share a name, whichever the set's iterator yields last is kept. The argument
	 * must not be null.
	 */
	public void setAttributeDefinition(Set<IESchemaAttributeDefinition> attributeDefinitions) {
		this.attributeDefinitions = new HashMap<String, IESchemaAttributeDefinition>();
		Iterator<IESchemaAttributeDefinition> adIter = attributeDefinitions.iterator();
		while (adIter.hasNext()) {
			IESchemaAttributeDefinition definition = adIter.next();
			this.attributeDefinitions.put(definition.getAttributeName(), definition);
		}
	}

	/**
	 * Checks this class's own map only; an attribute defined only in a parent gives false, as does
	 * getAttributeDefinition, which returns null for it.
	 */
	public boolean containsAttribute(String name) {
		return attributeDefinitions.containsKey(name);
	}

	/** {@inheritDoc} */
	public IESchemaAttributeDefinition getAttributeDefinition(String name) {
		return attributeDefinitions.get(name);
	}
	
	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#getAttributesFullList()
	 */
	public Set<IESchemaAttributeDefinition> getAttributesFullList() {
		// Collects own definitions, then each parent's full list recursively, e.g. class A owning
		// cn with parent B owning sn gives {cn, sn}. The set keeps a definition reached twice
		// through different parents only once when equals matches. The recursion keeps no visited
		// set, so parents must not form a cycle.
		Set<IESchemaAttributeDefinition> set = new HashSet<IESchemaAttributeDefinition>();
		// The null checks let this walk survive setAttributeDefinitions(null) or setParents(null).
		if (null != attributeDefinitions) set.addAll(attributeDefinitions.values());
		if (null != parents) {
			Iterator<IESchemaClassDefinition> parentsIter = parents.iterator();
			while (parentsIter.hasNext()) {
				IESchemaClassDefinition classDefinition = parentsIter.next();
				set.addAll(classDefinition.getAttributesFullList());
			}
		}
		return set;
	}
	
	public Set<String> getRequiredAttributeNames() {
		return requiredAttributeNames;
	}
	
	public Set<String> getOptionalAttributeNames() {
		return optionalAttributeNames;
	}

	public String getOid() {
		return oid;
	}

	public boolean isFiltrable() {
		return filtrable;
	}

	public String getDescription() {
		return description;
	}

	public String getPrintLabel() {
		return printLabel;
	}

	public String getLargeLabel() {
		return largeLabel;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public List<IESchemaClassDefinition> getParents() {
		return parents;
	}
	
	/**
	 * Stores the caller's list, so later edits to it change this class's ancestry.
	 */
	public void setParents(List<IESchemaClassDefinition> parentClassDefinitions) {
		parents = parentClassDefinitions;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setAttributeDefinitions(java.util.Map)
	 */
	public void setAttributeDefinitions(Map<String, IESchemaAttributeDefinition> attributeDefinitions) {
		this.attributeDefinitions = attributeDefinitions;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setFiltrable(boolean)
	 */
	public void setFiltrable(boolean filtrable) {
		this.filtrable = filtrable;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setLargeLabel(java.lang.String)
	 */
	public void setLargeLabel(String largeLabel) {
		this.largeLabel = largeLabel;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setNature(org.misatro.eschema.IESchemaClassDefinition.ClassNature)
	 */
	public void setNature(ClassNature nature) {
		this.nature = nature;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setOid(java.lang.String)
	 */
	public void setOid(String oid) {
		this.oid = oid;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setOptionalAttributeNames(java.util.Set)
	 */
	public void setOptionalAttributeNames(Set<String> optionalAttributeNames) {
		this.optionalAttributeNames = optionalAttributeNames;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setPrintLabel(java.lang.String)
	 */
	public void setPrintLabel(String printLabel) {
		this.printLabel = printLabel;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setRequiredAttributeNames(java.util.Set)
	 */
	public void setRequiredAttributeNames(Set<String> requiredAttributeNames) {
		this.requiredAttributeNames = requiredAttributeNames;
	}

	/**
	 * @see org.misatro.eschema.IESchemaClassDefinition#setShortLabel(java.lang.String)
	 */
	public void setShortLabel(String shortLabel) {
		this.shortLabel = shortLabel;
	}
}
