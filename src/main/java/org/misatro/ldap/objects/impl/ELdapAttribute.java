/*
 * Represents one directory attribute: an id, a set of ByteString values, an optional schema
 * definition and a map recording how the current values differ from a baseline set. Constructors
 * load values from a JNDI Attribute, an enumeration or a collection, either as the unchanged
 * baseline or, with createAsModified, as pending additions. Every setValues overload ends in
 * setValues(Set), which recomputes the modification map against previousValues. setModified then
 * makes the current values the new baseline and empties the map. The sorted set and map order
 * entries with ByteString.compareTo, so the values they hold must be ByteString instances.
 */
package org.misatro.ldap.objects.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.ldap.objects.IByteString;
import org.misatro.ldap.objects.IELdapAttribute;

public class ELdapAttribute implements Serializable, Cloneable, IELdapAttribute {

	private static final long serialVersionUID = 6150315831201321022L;
	final Log logger = LogFactory.getLog(ELdapAttribute.class);
	
	private String id;
	private Set<IByteString> values = new TreeSet<IByteString>();
	private Map<IByteString, ValueState> modifications = new TreeMap<IByteString, ValueState>();
	/**
	 * Starts as the very same set object as values, so values added while loading also form the
	 * baseline; setValues later installs a new values set while this one stays.
	 */
	private Set<IByteString> previousValues = values;
	private IESchemaAttributeDefinition attributeDefinition;
	
	public ELdapAttribute(final Attribute attribute) throws NamingException {
		this(attribute, false);
	}

	public ELdapAttribute(final Attribute attribute, final boolean createAsModified) throws NamingException {
		this(attribute.getAll(), attribute.getID(), createAsModified);
	}
	
	/**
	 * Elements that are not byte[], String or IByteString are skipped. With createAsModified the
	 * loaded values are moved aside and both fields reset to one empty set. setValues then records
	 * every value as ADD, because the baseline size is 0.
	 */
	public ELdapAttribute(final Enumeration list, final String attrId, final boolean createAsModified) {
		this(attrId);
		while(list.hasMoreElements()) {
			ByteString bs = null;
			Object value = list.nextElement();
			if (value instanceof byte[]) {
				bs = new ByteString((byte[]) value);
			} else if (value instanceof String) {
				bs = new ByteString((String) value);
			} else if (value instanceof IByteString) {
				bs = new ByteString((IByteString) value);
			}
			if (null != bs) {
				values.add(bs);
			}
		}
		if (createAsModified) {
			Set<IByteString> newValues = values;
			values = previousValues = new TreeSet<IByteString>();
			if (logger.isDebugEnabled()) logger.debug(newValues +"; "+ values);
			setValues(newValues);
			if (logger.isDebugEnabled()) logger.debug("creating Ldap Attribute to write in directory. Modification state is " +isModified());
		}
	}
	
	public ELdapAttribute(final Collection<IByteString> coll, final String attrId, final boolean createAsModified) {
		this(Collections.enumeration(coll), attrId, createAsModified);
	}
	
	public ELdapAttribute(String attributeName) {
		id = attributeName;
	}
	
	/**
	 * Create a blank ldap attribute
	 * @param def
	 */
	public ELdapAttribute(IESchemaAttributeDefinition def) {
		this(def.getAttributeName());
		attributeDefinition = def;
	}
	
	/**
	 * Create a new ldap attribute from a source ldap attribute. 
	 * The values are copied, so modifications of the values in the source attribute
	 * do not impact the new instance and reciprocally.
	 * @param source the attribute to copy. Can not be null
	 * @throws IllegalArgumentException if the source IELdapAttribute is null 
	 */
	public ELdapAttribute(IELdapAttribute source) {
		if (null == source) throw new IllegalArgumentException("source IELdapAttribute can not be null in a copy constructor");
		this.id = source.getId();
		this.attributeDefinition = source.getAttributeDefinition();
		Set<IByteString> values = new HashSet<IByteString>();
		Iterator<IByteString> valuesIter = source.getValues().iterator();
		while (valuesIter.hasNext()) {
			IByteString value = valuesIter.next();
			values.add(new ByteString(value));
		}
		// The new object's baseline is still empty, so each copied value is recorded as ADD and
		// isModified is true unless the source had no values.
		setValues(values);
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the first value in iteration order: compareTo order for the sorted set, but hash
	 * order once setValues has installed a HashSet.
	 */
	public IByteString getValue() {
		if (values.size() > 0) {
			return values.iterator().next();
		}
		return null;
	}

	public Set<IByteString> getValues() {
		return values;
	}
	
	public boolean isModified() {
		return modifications.size() > 0;
	}

	/**
	 * The TreeSet rejects a null value and any value that is not a ByteString.
	 */
	public void setValue(IByteString newValue) {
		Set<IByteString> newValues = new TreeSet<IByteString>();
		newValues.add(newValue);
		setValues(newValues);
	}
	
	public void setValues(Collection<IByteString> list) {
		Set<IByteString> newValues = new TreeSet<IByteString>();
		newValues.addAll(list);
		setValues(newValues);
	}

	public void setValues(String ... stringValues) {
		Set<IByteString> newValues = new TreeSet<IByteString>();
		for (String s : stringValues) {
			newValues.add(new ByteString(s));
		}
		setValues(newValues);
	}
	
	public void setValues(Set<IByteString> newValues) {
		if (newValues == null) {
			newValues = new HashSet<IByteString>();
		}
		// When the new values equal the current ones the method returns with the modification map
		// untouched; this check runs before null entries are filtered out.
		if (!values.equals(newValues)) {
			Collection<IByteString> deletedValues = new LinkedList<IByteString>();
			// Diffs against previousValues rather than the current values, so repeated calls
			// without setModified each describe the whole change since the baseline.
			deletedValues.addAll(previousValues);
			newValues = getEmptyFiltered(newValues);
			Iterator<IByteString> newValuesIter = newValues.iterator();
			modifications.clear();
			// index counts positions in the new set's iteration order: a value absent from the
			// baseline becomes MODIFY at a position the baseline also had, and ADD beyond it.
			int index = 0;
			int previousSize = previousValues.size();
			while(newValuesIter.hasNext()) {
				IByteString currentValue = newValuesIter.next();
				if (deletedValues.contains(currentValue)) {
					deletedValues.remove(currentValue);
				} else {
					if (index < previousSize) {
						modifications.put(currentValue, ValueState.MODIFY);
					} else {
						modifications.put(currentValue, ValueState.ADD);
					}
				}
				index++;
			}
			// Leftover baseline values become REMOVE only for positions the new set did not fill.
			// With baseline {a,b} and new {a}, index ends at 1, so b is REMOVE. With baseline
			// {a,b} and new {a,c}, index reaches 2, so b gets no entry and c carries the change as
			// MODIFY.
			Iterator<IByteString> deletedValuesIter = deletedValues.iterator();
			while (deletedValuesIter.hasNext() && index < previousSize) {
				IByteString value = deletedValuesIter.next();
				modifications.put(value, ValueState.REMOVE);
				index++;
			}
			// values becomes the filtered HashSet, so later iteration follows hash order.
			values = newValues;
		}
	}

	/**
	 * Drops null entries and entries whose value() is null, so they never count as changes.
	 */
	private Set<IByteString> getEmptyFiltered(Set<IByteString> newValues) {
		HashSet<IByteString> returned = new HashSet<IByteString>();
		Iterator<IByteString> iter = newValues.iterator();
		while(iter.hasNext()) {
			IByteString current = iter.next();
			if ((current != null) && (null != current.value())) { 
				returned.add(current);
			}
		}
		return returned;
	}
	
	public String toString() {
		StringBuilder sOut = new StringBuilder();
		sOut.append(getId());
		sOut.append("=");
		Iterator<IByteString> iter = values.iterator();
		while(iter.hasNext()) {
			sOut.append(iter.next().stringValue());
			if (iter.hasNext()) {
				sOut.append(", ");
			}
		}
		return sOut.toString();
	}

	public Map<IByteString, ValueState> getModifications() {
		return modifications;
	}

	/**
	 * Makes the current values the baseline and forgets pending changes; both fields then share
	 * one set until the next setValues replaces values.
	 */
	public void setModified() {
		modifications.clear();
		previousValues = values;
	}

	/**
	 * Needs the same id and the same number of values, each matched by equals; hashCode uses only
	 * the id, which equal attributes share.
	 */
	public boolean equals(Object o) {
		if ((null == o) || !(o instanceof ELdapAttribute) ) return false;
		ELdapAttribute other = (ELdapAttribute) o;
		if (id.equals(other.id)) {
			if (null == values) return (null == other.values);
			if (null == other.values) return false;
			if (values.size() != other.values.size()) return false;
			for (IByteString value : values) {
				boolean exists = false;
				for (IByteString otherValue : other.values) {
					if (value.equals(otherValue)) {
						exists = true;
						break;
					}
				}
				if (!exists) return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	public int hashCode() {
		return id.hashCode();
	}
	
	/**
	 * The clone gets the same value objects in a new set but no schema definition, and its empty
	 * baseline makes every value a pending ADD.
	 */
	public Object clone() {
		ELdapAttribute clone = new ELdapAttribute(id);
		clone.setValues(values);
		return clone;
	}
	
	/**
	 * When every value is null the set is emptied through setValues, which also rewrites the
	 * modification map, so this check can change state.
	 */
	public boolean isEmpty() {
		boolean returned = values.isEmpty();
		if (!returned) {
			Iterator<IByteString> iter = values.iterator();
			returned = true;
			while (iter.hasNext() && returned) {
				returned = iter.next() == null;
			}
			if (returned) {
				setValues(new LinkedList<IByteString>());
			}
		}
		return returned;
	}

	public IESchemaAttributeDefinition getAttributeDefinition() {
		return attributeDefinition;
	}
	
	/**
	 * @see org.misatro.ldap.objects.IELdapAttribute#setAttributeDefinition(org.misatro.eschema.IESchemaAttributeDefinition)
	 */
	public void setAttributeDefinition(IESchemaAttributeDefinition definition) {
		attributeDefinition = definition; 
	}

	/**
	 * Returns the same definition as getAttributeDefinition.
	 */
	public IESchemaAttributeDefinition getTopAttributeDefinition() {
		return attributeDefinition;
	}

	
}
