/*
 * Converts a class definition to and from nested XML child nodes for XStream. marshal writes a
 * fixed sequence of child elements, and unmarshal reads them back in that same order. Parent
 * classes are stored only by name. On reading, each parent name is resolved through the injected
 * DAO, and a default placeholder class is substituted when the DAO has no entry for it.
 */
package org.misatro.ldap.dao;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.eschema.ESchemaClassDefinition;

public class ESchemaClassDefinitionConverter implements Converter {

	/**
	 * Only unmarshal uses this DAO, to resolve parent names. It must be set before any definition
	 * that lists parents is read.
	 */
	private IESchemaClassDao classDao;
	
	public void setClassDao(IESchemaClassDao classDao) {
		this.classDao = classDao;
	}

	
	@SuppressWarnings("unchecked")
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// The cast cannot fail for objects routed here, since canConvert accepts only this exact
		// class.
		ESchemaClassDefinition classDefinition = (ESchemaClassDefinition)source;
		
		writer.startNode("className");
		context.convertAnother(classDefinition.getClassName());
		writer.endNode();
		writer.startNode("oid");
		context.convertAnother(classDefinition.getOid());
		writer.endNode();
		writer.startNode("nature");
		context.convertAnother(classDefinition.getNature());
		writer.endNode();
		writer.startNode("filtrable");
		context.convertAnother(classDefinition.isFiltrable());
		writer.endNode();
		writer.startNode("description");
		context.convertAnother(classDefinition.getDescription());
		writer.endNode();
		writer.startNode("shortLabel");
		context.convertAnother(classDefinition.getShortLabel());
		writer.endNode();
		writer.startNode("largeLabel");
		context.convertAnother(classDefinition.getLargeLabel());
		writer.endNode();
		writer.startNode("printLabel");
		context.convertAnother(classDefinition.getPrintLabel());
		writer.endNode();
		
		// Parents are written as a list of their class names rather than whole definitions, e.g.
		// parents "top" and "person" give ["top","person"].
		writer.startNode("parentNames");
		List<String> parentNames = new ArrayList<String>();
		for (IESchemaClassDefinition parentDef : classDefinition.getParents()) {
			parentNames.add(parentDef.getClassName());
		}
		context.convertAnother(parentNames);
		writer.endNode();
		
		writer.startNode("requiredAttributeNames");
		context.convertAnother(classDefinition.getRequiredAttributeNames());
		writer.endNode();
		writer.startNode("optionalAttributeNames");
		context.convertAnother(classDefinition.getOptionalAttributeNames());
		writer.endNode();
		writer.startNode("attributeDefinitions");
		context.convertAnother(classDefinition.getAttributeDefinitions());
		writer.endNode();
		
	}

	/**
	 * Children are read by position, and their node names are never checked, so this sequence must
	 * match the write order in marshal exactly.
	 */
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		//Read class name to initialize the object.
		reader.moveDown();
		String className = (String)context.convertAnother(reader, String.class);
		// The class name is read first because the constructor needs it before any setter can run.
		ESchemaClassDefinition classDefinition = new ESchemaClassDefinition(className);
		reader.moveUp();
		
		//Read oid
		reader.moveDown();
		String oid = (String)context.convertAnother(reader, String.class);
		classDefinition.setOid(oid);
		reader.moveUp();
		
		
		//Read Nature
		reader.moveDown();
		IESchemaClassDefinition.ClassNature nature = (IESchemaClassDefinition.ClassNature)context.convertAnother(reader, IESchemaClassDefinition.ClassNature.class);
		classDefinition.setNature(nature);
		reader.moveUp();
		
		//Read filtrable
		reader.moveDown();
		boolean filtrable = (Boolean)context.convertAnother(reader, Boolean.class);
		classDefinition.setFiltrable(filtrable);
		reader.moveUp();

		//Read description
		reader.moveDown();
		String description = (String)context.convertAnother(reader, String.class);
		classDefinition.setDescription(description);
		reader.moveUp();
		
		//Read short label
		reader.moveDown();
		String shortLabel = (String)context.convertAnother(reader, String.class);
		classDefinition.setShortLabel(shortLabel);
		reader.moveUp();
		
		
		//Read large label
		reader.moveDown();
		String largeLabel = (String)context.convertAnother(reader, String.class);
		classDefinition.setLargeLabel(largeLabel);
		reader.moveUp();
		
		//Read print label
		reader.moveDown();
		String printLabel = (String)context.convertAnother(reader, String.class);
		classDefinition.setPrintLabel(printLabel);
		reader.moveUp();
		
		//Read parent names and lookup if possible in storage.
		reader.moveDown();
		@SuppressWarnings("unchecked")
		List<String> parentNames = (List<String>)context.convertAnother(reader, List.class);
		List<IESchemaClassDefinition> parents = new ArrayList<IESchemaClassDefinition>();
		// With no parent list, the definition ends up with an empty parent list rather than null.
		if(parentNames != null) {
			for (String myParentName : parentNames) {
				// This re-enters the DAO while it may already be loading the current definition
				// under the map lock. Java monitors are reentrant, so the same thread can take
				// that lock again.
				IESchemaClassDefinition parentDef = classDao.get(myParentName);
				if(parentDef == null) {
					// An unknown parent is replaced by a default class of that name, so the result
					// holds one parent for each name read.
					parentDef = ESchemaClassDefinition.defaultESchemaClass(myParentName);
				}
				parents.add(parentDef);
			}
		}
		classDefinition.setParents(parents);
		reader.moveUp();
		
		//Read required attributes names
		reader.moveDown();
		@SuppressWarnings("unchecked")
		Set<String> requiredAttributeNames = (Set<String>)context.convertAnother(reader, Set.class);
		classDefinition.setRequiredAttributeNames(requiredAttributeNames);
		reader.moveUp();
		
		//Read optionl attribute names
		reader.moveDown();
		@SuppressWarnings("unchecked")
		Set<String> optionalAttributeNames = (Set<String>)context.convertAnother(reader, Set.class);
		classDefinition.setOptionalAttributeNames(optionalAttributeNames);
		reader.moveUp();
		
		//Read attibute definitions
		reader.moveDown();
		@SuppressWarnings("unchecked")
		Map<String,IESchemaAttributeDefinition> attributeDefinitions = (Map<String,IESchemaAttributeDefinition>)context.convertAnother(reader, Map.class);
		classDefinition.setAttributeDefinitions(attributeDefinitions);
		reader.moveUp();
		return classDefinition;
	}

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class clazz) {
		// The test uses exact class equality, so subclasses of the definition class are not
		// handled by this converter.
		return ESchemaClassDefinition.class.equals(clazz);
	}

}
