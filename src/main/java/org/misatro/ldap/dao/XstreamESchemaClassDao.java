/*
 * Persists class definitions as XML files, one per class name, through an XStream XmlMap backed by
 * a file stream strategy. afterPropertiesSet checks or creates the persistence directory, and init
 * must run after it: init builds XStream with its aliases and converters, copies any seed files,
 * and then creates the map. The class-definition converter receives this DAO, so loading a
 * definition resolves its parent names back through get.
 */
package org.misatro.ldap.dao;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FileStreamStrategy;
import com.thoughtworks.xstream.persistence.StreamStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFilter;
import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.eschema.ESchemaAttributeDefinition;
import org.misatro.ldap.eschema.ESchemaClassDefinition;
import org.misatro.ldap.objects.impl.ByteString;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class XstreamESchemaClassDao implements IESchemaClassDao,
		InitializingBean {

	private XStream xstream;
	/**
	 * Every access locks the map object itself, which is the same mutex the synchronizedMap
	 * wrapper uses.
	 */
	private Map<String,Object> synchronizedXmlMap;
    private String xmlPersistanceDirectory;
    private Resource defaultEschemaClass;
    /**
     * Seed files must end with this suffix; e.g. person.xstream.xml is copied as person.xml.
     */
    private static final String EXTENSION = "xstream.xml";
    
	public void init() throws IOException {
		// Initialize our XStream object
		xstream = new XStream();

		// Setup the alias -- for each class that you need to serialize
		xstream.alias("classdefinition", ESchemaClassDefinition.class);
		xstream.alias("attributedefinition", ESchemaAttributeDefinition.class);
		xstream.alias("bytestring", ByteString.class);
		xstream.registerConverter(new ByteStringConverter());
		ESchemaClassDefinitionConverter classDefinitionConverter = new ESchemaClassDefinitionConverter();
		// This back reference lets the converter look up parents while definitions are being
		// deserialized.
		classDefinitionConverter.setClassDao(this);
		xstream.registerConverter(classDefinitionConverter);
		
		StreamStrategy strategy;
		try {
			// Any failure to open the directory as a store is reported as an invalid
			// xmlPersistanceDirectory property.
			strategy = new FileStreamStrategy(new File(xmlPersistanceDirectory), xstream);
		} catch (Exception e) {
			throw new InvalidPropertyException(XstreamESchemaClassDao.class,"xmlPersistanceDirectory","Error when tying to use directory '" + xmlPersistanceDirectory + "' as persistance back end.");
		}
		//Initializing default content.
		if(defaultEschemaClass != null) {
			File dir = defaultEschemaClass.getFile();
			// Only the top level of the seed directory is scanned; subdirectories are not
			// descended into.
			for (File entry : dir.listFiles()) {
				FileFilter fileFilter = new WildcardFilter("*"+EXTENSION);
			    if (fileFilter.accept(entry)){
			    	String xmlEntryName = entry.getName().replaceAll("."+EXTENSION, ".xml");
			    	try {
						// FileUtils.copyFile replaces a persisted file of the same name, so seed
						// entries overwrite stored ones on every init.
						FileUtils.copyFile(entry, new File(xmlPersistanceDirectory,xmlEntryName));
					} catch (IOException e) {
						throw new InvalidPropertyException(XstreamESchemaClassDao.class,"defaultEschemaClass","Error when tying to use directory '" + defaultEschemaClass + "' as source folder for initial entries.");
					}
			    }
			}
		}
		// The map is built only after seeding, so the copied files are already in the directory it
		// reads from.
		synchronizedXmlMap = Collections.synchronizedMap(new XmlMap(strategy));
	}

	public void delete(String className) {
		synchronized(synchronizedXmlMap) {
			synchronizedXmlMap.remove(className);
		}
		
	}

	/**
	 * This returns null for an unknown name; the converter relies on that to substitute a default
	 * parent.
	 */
	public IESchemaClassDefinition get(String className) {
		IESchemaClassDefinition classDefinition = null;
		
		synchronized(synchronizedXmlMap) {
			classDefinition = (IESchemaClassDefinition)synchronizedXmlMap.get(className);
		}
		return classDefinition;
	}

	public void save(IESchemaClassDefinition classDefinition) {
		synchronized(synchronizedXmlMap) {
			// Entries are keyed by getClassName, so saving a definition whose name is already
			// stored replaces the earlier one.
			synchronizedXmlMap.put(classDefinition.getClassName(), classDefinition);
		}
	}

	public static void main(String[] args) throws Exception {
		XstreamESchemaClassDao dao = new XstreamESchemaClassDao();
		dao.setXmlPersistanceDirectory("/tmp/tmpwstream");
		// afterPropertiesSet must come first, since it creates the directory that init opens.
		dao.afterPropertiesSet();
		dao.init();

		ESchemaClassDefinition defaultEschemaClass = new ESchemaClassDefinition("defaultClass");
		defaultEschemaClass.setNature(IESchemaClassDefinition.ClassNature.STRUCTURAL);
		defaultEschemaClass.setFiltrable(true);
		defaultEschemaClass.setOid("0.0.0.0.0");
		defaultEschemaClass.setDescription("A default class");
		defaultEschemaClass.setLargeLabel("A large label for the default class");
		defaultEschemaClass.setPrintLabel("A print label for the default class");
		defaultEschemaClass.setShortLabel("A short label for the default class");
		
		defaultEschemaClass.setOptionalAttributeNames(new HashSet(Arrays.asList("defaultAttribute")));
		
		ESchemaAttributeDefinition defaultAttributeDefinition = new ESchemaAttributeDefinition("defaultAttribute");
		defaultAttributeDefinition.setType("String");
		defaultAttributeDefinition.setOid("0.0.0.0");
		defaultAttributeDefinition.setPrecedence(200);
		defaultAttributeDefinition.setDefaultValue(null);
		defaultAttributeDefinition.setFiltrable(true);
		defaultAttributeDefinition.setMandatory(false);
		defaultAttributeDefinition.setMultiValued(false);
		defaultAttributeDefinition.setVisible(true);
		defaultAttributeDefinition.setChosenInList(false);
		defaultAttributeDefinition.setDescription("Default description");
		defaultAttributeDefinition.setLargeLabel("Default large label");
		defaultAttributeDefinition.setShortLabel("Default short label");
		defaultAttributeDefinition.setPrintLabel("Default Print label");
		
		defaultEschemaClass.setAttributeDefinition(new HashSet(Arrays.asList(defaultAttributeDefinition)));
		
		
		
		synchronized (dao.synchronizedXmlMap) {
			dao.synchronizedXmlMap.put("defaultClass", defaultEschemaClass);
		}
		
		
		

		// Each stored entry is printed together with its XML form, produced by the same configured
		// XStream instance.
		for (String key : dao.synchronizedXmlMap.keySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Found:").append(key).append("\n");
			sb.append(dao.xstream.toXML(dao.synchronizedXmlMap.get(key)));
			sb
					.append("\n-------------------------------------------------------------------------------------------------------------\n");
			System.out.println(sb.toString());
		}
	}

	public String getXmlPersistanceDirectory() {
		return xmlPersistanceDirectory;
	}

	public void setXmlPersistanceDirectory(String xmlPersistanceDirectory) {
		this.xmlPersistanceDirectory = xmlPersistanceDirectory;
	}

	/**
	 * This only validates and prepares the directory; it does not call init.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(xmlPersistanceDirectory,"You must provide the path to the directory where XML file are persisted");
		File dir = new File(xmlPersistanceDirectory);
		if(dir.exists()) {
			Assert.isTrue(dir.isDirectory(),"You must specify a directory as persistance back-end for xmlPersistanceDirectory property");
			Assert.isTrue(dir.canWrite(), "You must have write access to the directory specified for xmlPersistanceDirectory property");
		} else {
			dir.mkdirs();
		}
		
		if(defaultEschemaClass != null) {
			// getFile throws IOException when the resource cannot be resolved to a file on disk.
			File sourceDir = defaultEschemaClass.getFile();
			if(!sourceDir.exists() || !sourceDir.isDirectory()) {
				throw new InvalidPropertyException(XstreamESchemaClassDao.class,"defaultEschemaClass","Error when tying to use directory '" + defaultEschemaClass + "' as source folder for initial entries.");
			}
		}
	}
	
	public void setDefaultEschemaClass(Resource defaultEschemaClass) {
		this.defaultEschemaClass = defaultEschemaClass;
	}
}
