/*
 * Tests the XML file store for schema classes on temporary folders. A class saved by one store
 * instance is read back, with its parents, by another instance on the same folder. Deleted classes
 * and unknown names read as null. Classes from a default folder are copied into an empty store,
 * and the class's main prints a stored class as XML.
 */
package org.misatro.ldap.dao;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.eschema.ESchemaAttributeDefinition;
import org.misatro.ldap.eschema.ESchemaClassDefinition;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.core.io.FileSystemResource;

public class XstreamESchemaClassDaoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a store: folder and default-class resource first, then afterPropertiesSet and init in
	 * that order. defaults may be null for none.
	 */
	private XstreamESchemaClassDao dao(File dir, File defaults) throws Exception {
		XstreamESchemaClassDao dao = new XstreamESchemaClassDao();
		dao.setXmlPersistanceDirectory(dir.getPath());
		dao.setDefaultEschemaClass(defaults == null ? null : new FileSystemResource(defaults));
		dao.afterPropertiesSet();
		dao.init();
		return dao;
	}

	@Test
	public void savesReadsBackAndDeletesClasses() throws Exception {
		// The folder does not exist yet; saving has to make it.
		File dir = new File(tmp.getRoot(), "store");
		XstreamESchemaClassDao dao = dao(dir, null);
		ESchemaClassDefinition top = ESchemaClassDefinition.defaultESchemaClass("top");
		top.setRequiredAttributeNames(Collections.singleton("objectClass"));
		dao.save(top);
		// Never saved, and built with the constructor rather than defaultESchemaClass.
		ESchemaClassDefinition unstored = new ESchemaClassDefinition("unstored");
		unstored.setShortLabel("lost");
		ESchemaClassDefinition person = ESchemaClassDefinition.defaultESchemaClass("person");
		person.setOid("2.5.6.6");
		person.setOptionalAttributeNames(new HashSet<String>(Arrays.asList("cn", "sn")));
		person.setAttributeDefinition(Collections.<IESchemaAttributeDefinition>singleton(
				ESchemaAttributeDefinition.defaultESchemaAttribute("cn")));
		person.setParents(Arrays.<IESchemaClassDefinition>asList(top, unstored));
		dao.save(person);

		// A second instance on the same folder, so everything checked is read from disk.
		IESchemaClassDefinition read = dao(dir, null).get("person");
		assertEquals("2.5.6.6", read.getOid());
		assertEquals(IESchemaClassDefinition.ClassNature.STRUCTURAL, read.getNature());
		assertEquals(new HashSet<String>(Arrays.asList("cn", "sn")), read.getOptionalAttributeNames());
		// cn came from defaultESchemaAttribute, whose type is string.
		assertEquals("string", read.getAttributeDefinition("cn").getType());
		assertEquals(Collections.singleton("objectClass"), read.getParents().get(0).getRequiredAttributeNames());
		// The unsaved parent comes back with the default short label for its name, not the label
		// set on it before saving.
		assertEquals("unstoredShortLabel", read.getParents().get(1).getShortLabel());

		dao.delete("person");
		assertNull(dao.get("person"));
		assertNull(dao.get("nothing"));
	}

	@Test
	public void copiesDefaultClassesInAndRefusesAMissingDefaultDirectory() throws Exception {
		File store = tmp.newFolder("store");
		// Saving dflt writes dflt.xml. Copied into a default folder as dflt.xstream.xml, it is
		// what a store on an empty folder picks up.
		dao(store, null).save(ESchemaClassDefinition.defaultESchemaClass("dflt"));
		File defaults = tmp.newFolder("defaults");
		FileUtils.copyFile(new File(store, "dflt.xml"), new File(defaults, "dflt.xstream.xml"));

		assertEquals("dfltPrintLabel", dao(tmp.newFolder("other"), defaults).get("dflt").getPrintLabel());
		try {
			// A default resource whose folder is missing fails during setup with
			// InvalidPropertyException.
			dao(store, new File(tmp.getRoot(), "missing"));
			fail();
		} catch (InvalidPropertyException expected) {
		}
	}

	@Test
	public void demoPrintsTheStoredClassAsXml() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured, and System.out is restored in finally even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			XstreamESchemaClassDao.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main reports the class defaultClass it found and then its XML, rooted at classdefinition
		// with two-space indentation.
		assertTrue(printed.toString().contains("Found:defaultClass\n<classdefinition>\n  <className>defaultClass</className>"));
		assertTrue(printed.toString().contains("<attributeName>defaultAttribute</attributeName>"));
	}
}
