/*
 * Describes one schema attribute for display and search: its name, type, OID, labels, precedence,
 * flags, default value, allowed values and the operators that apply to it. Instances come from the
 * name-only constructor followed by setters, from defaultESchemaAttribute with preset values, or
 * from the copy constructor. The default value and the possible-values set are linked only through
 * setChosenInList, which puts the current default into that set. So the order in which those
 * setters run decides what the set holds. Getters and setters pass the stored sets and values by
 * reference.
 */
package org.misatro.ldap.eschema;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.ILdapOperator;
import org.misatro.ldap.objects.IByteString;
import org.misatro.ldap.objects.impl.ByteString;

public class ESchemaAttributeDefinition implements IESchemaAttributeDefinition {

	private String attributeName;
	private String type;
	private String oid;
	private String description;
	private String largeLabel;
	private String printLabel;
	private String shortLabel;
	private int precedence;
	private IByteString defaultValue;
	private Set<IByteString> possibleValues;
	private boolean visible;
	private boolean multiValued;
	private boolean mandatory;
	private boolean filtrable;
	private boolean chosenInList;
	private Set<ILdapOperator> operators;
	
	/**
	 * Builds an attribute with placeholder texts derived from the name, e.g. name "cn" gives
	 * shortLabel "cnShortLabel" and description "Description for 'cn'". setChosenInList runs while
	 * the default value is still null, so the resulting possible-values set holds one null
	 * element.
	 */
	public static ESchemaAttributeDefinition defaultESchemaAttribute(String name) {
		ESchemaAttributeDefinition attribute = new ESchemaAttributeDefinition(name);
		attribute.setChosenInList(false);
		attribute.setFiltrable(true);
		attribute.setMandatory(false);
		attribute.setType("string");
		attribute.setVisible(true);
		attribute.setPrecedence(100);
		attribute.setOid("0.0.0.0.1");
		attribute.setMultiValued(true);
		attribute.setDescription("Description for '" +name+ "'");
		attribute.setLargeLabel(name+"LargeLabel");
		attribute.setPrintLabel(name+"PrintLabel");
		attribute.setShortLabel(name+"ShortLabel");
		return attribute;
	}
	
	/**
	 * Only the name is set; both sets and the default stay null, the flags false and precedence 0
	 * until setters run.
	 */
	public ESchemaAttributeDefinition(String attributeName) {
		this.attributeName = attributeName;
	}
	
	/**
	 * Builds an independent copy: scalar fields are copied and the operator set becomes a new set
	 * holding the same operator objects. The default value and every possible value are wrapped in
	 * new ByteString copies, so byte changes on either side stay separate.
	 */
	public ESchemaAttributeDefinition(IESchemaAttributeDefinition source) {
		if (null == source) throw new IllegalArgumentException("Source IESchemaAttributeDefinition can not be null in copy constructor");
		this.attributeName = source.getAttributeName();
		this.type = source.getType();
		this.oid = source.getOid();
		this.description = source.getDescription();
		this.largeLabel = source.getLargeLabel();
		this.printLabel = source.getPrintLabel();
		this.shortLabel = source.getShortLabel();
		
		this.precedence  = source.getPrecedence();
		this.visible = source.isVisible();
		this.multiValued = source.isMultiValued();
		this.mandatory = source.isMandatory();
		this.filtrable = source.isFiltrable();
		this.chosenInList = source.isChosenInList();
		
		// A null operator set in the source stays null here rather than becoming empty.
		if (null != source.getOperators()) {
			operators = new HashSet<ILdapOperator>();
			Iterator<ILdapOperator> operatorsIter = source.getOperators().iterator();
			while (operatorsIter.hasNext()) {
				ILdapOperator operator = operatorsIter.next();
				operators.add(operator);
			}
		}
		
		defaultValue = null == source.getDefaultValue() ? null : new ByteString(source.getDefaultValue());
		if (null != source.getPossibleValues()) {
			this.possibleValues = new HashSet<IByteString>();
			Iterator<IByteString> possibleValuesIter = source.getPossibleValues().iterator();
			while (possibleValuesIter.hasNext()) {
				IByteString bs = possibleValuesIter.next();
				possibleValues.add(new ByteString(bs));
			}
		}
	}
	
	/**
	 * Besides storing the flag, makes sure possibleValues exists and contains the current default
	 * value, whatever flag is passed. A default set afterwards is not added, so call
	 * setDefaultValue first.
	 */
	public void setChosenInList(boolean chosenInList) {
		this.chosenInList = chosenInList;
		if (null == possibleValues) {
			possibleValues = new HashSet<IByteString>();
		}
		// A null default is added as a null element, which the HashSet accepts.
		if (!possibleValues.contains(defaultValue)) {
			possibleValues.add(defaultValue);
		}
	}
	
	public void setDefaultValue(IByteString defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setFiltrable(boolean filtrable) {
		this.filtrable = filtrable;
	}
	
	public void setLargeLabel(String largeLabel) {
		this.largeLabel = largeLabel;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	public void setMultiValued(boolean multiValued) {
		this.multiValued = multiValued;
	}
	
	public void setOid(String oid) {
		this.oid = oid;
	}
	
	/**
	 * Stores the caller's set itself, so later changes to it show through getOperators.
	 */
	public void setOperators(Set<ILdapOperator> operators) {
		this.operators = operators;
	}
	
	/**
	 * Replaces the set that setChosenInList may have created, including any default it added.
	 */
	public void setPossibleValues(Set<IByteString> possibleValues) {
		this.possibleValues = possibleValues;
	}
	
	public void setPrecedence(int precedence) {
		this.precedence = precedence;
	}
	
	public void setPrintLabel(String printLabel) {
		this.printLabel = printLabel;
	}
	
	public void setShortLabel(String shortLabel) {
		this.shortLabel = shortLabel;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getOid() {
		return oid;
	}

	public IByteString getDefaultValue() {
		return defaultValue;
	}

	public Set<ILdapOperator> getOperators() {
		return operators;
	}

	public int getPrecedence() {
		return precedence;
	}

	public String getType() {
		return type;
	}

	public Set<IByteString> getPossibleValues() {
		return possibleValues;
	}

	public boolean isChosenInList() {
		return chosenInList;
	}

	public boolean isFiltrable() {
		return filtrable;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	public boolean isVisible() {
		return visible;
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
}
