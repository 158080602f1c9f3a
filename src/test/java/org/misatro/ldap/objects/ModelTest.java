/*
 * Unit tests for the object model. They cover how ELdapAttribute reports value changes against its
 * baseline and through its constructors, clone and copy, and how ByteString orders and compares.
 * They also check how schema class definitions gather parent attributes and share or copy data,
 * and how ELdapEntry rejects ids its classes do not list.
 */
package org.misatro.ldap.objects;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.LdapName;

import org.junit.Test;
import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.UnknownAttributeException;
import org.misatro.ldap.eschema.ESchemaAttributeDefinition;
import org.misatro.ldap.eschema.ESchemaClassDefinition;
import org.misatro.ldap.objects.IELdapAttribute.ValueState;
import org.misatro.ldap.objects.impl.ByteString;
import org.misatro.ldap.objects.impl.ELdapAttribute;
import org.misatro.ldap.objects.impl.ELdapEntry;

public class ModelTest {

	/**
	 * Builds the expected modification map from value, state pairs, ordered by ByteString's
	 * compareTo. For example, changes("c", MODIFY, "a", REMOVE) gives {a=REMOVE, c=MODIFY}, and
	 * map equality then ignores order.
	 */
	private static Map<IByteString, ValueState> changes(Object... valueThenState) {
		Map<IByteString, ValueState> map = new TreeMap<IByteString, ValueState>();
		for (int i = 0; i < valueThenState.length; i += 2) {
			map.put(new ByteString((String) valueThenState[i]), (ValueState) valueThenState[i + 1]);
		}
		return map;
	}

	/**
	 * A plain JNDI attribute holding the given values in order; with none given it is empty.
	 */
	private static BasicAttribute attribute(String id, String... values) {
		BasicAttribute attribute = new BasicAttribute(id);
		for (String value : values) {
			attribute.add(value);
		}
		return attribute;
	}

	@Test
	public void attributeTracksChangesAgainstItsBaseline() throws Exception {
		// Loaded from an attribute, so {a, b} is the baseline and nothing is modified yet. Setting
		// the same values again changes nothing.
		ELdapAttribute attribute = new ELdapAttribute(attribute("cn", "a", "b"));
		assertFalse(attribute.isModified());
		attribute.setValues("a", "b");
		assertFalse(attribute.isModified());

		// Against the baseline {a, b}, the set {c} is reported as c MODIFY and a REMOVE. Switching
		// to {b} leaves only a REMOVE.
		attribute.setValues("c");
		assertEquals(changes("c", ValueState.MODIFY, "a", ValueState.REMOVE), attribute.getModifications());
		attribute.setValues("b");
		assertEquals(changes("a", ValueState.REMOVE), attribute.getModifications());

		// setModified makes the current {b} the new baseline, so clearing all values now reports b
		// as REMOVE.
		attribute.setModified();
		assertFalse(attribute.isModified());
		attribute.setValues(new String[0]);
		assertEquals(changes("b", ValueState.REMOVE), attribute.getModifications());

		// With no baseline, every value set is an ADD and is also part of the values.
		ELdapAttribute blank = new ELdapAttribute("cn");
		blank.setValues("c");
		assertEquals(changes("c", ValueState.ADD), blank.getModifications());
		assertTrue(blank.getValues().contains(new ByteString("c")));
	}

	@Test
	public void createdAsModifiedClonedAndCopiedAttributesReportAdds() throws Exception {
		// true treats every loaded value as an ADD, while an attribute with no values reports no
		// change.
		ELdapAttribute created = new ELdapAttribute(attribute("cn", "a", "b"), true);
		assertEquals(changes("a", ValueState.ADD, "b", ValueState.ADD), created.getModifications());
		assertFalse(new ELdapAttribute(attribute("cn"), true).isModified());

		ELdapAttribute loaded = new ELdapAttribute(attribute("cn", "a", "b"));
		loaded.setAttributeDefinition(ESchemaAttributeDefinition.defaultESchemaAttribute("cn"));
		// The clone equals the original, yet it has no definition and reports both values as ADD.
		ELdapAttribute clone = (ELdapAttribute) loaded.clone();
		assertEquals(loaded, clone);
		assertNull(clone.getAttributeDefinition());
		assertEquals(changes("a", ValueState.ADD, "b", ValueState.ADD), clone.getModifications());

		// The copy has its own values but shares the very same definition object.
		ELdapAttribute copy = new ELdapAttribute(loaded);
		copy.setValues("z");
		assertEquals(2, loaded.getValues().size());
		assertSame(loaded.getAttributeDefinition(), copy.getAttributeDefinition());

		assertTrue(new ELdapAttribute("cn").isEmpty());
		assertFalse(loaded.isEmpty());
	}

	@Test
	public void byteStringsOrderByLengthThenBytesAndCompareByContent() {
		// The shorter value sorts first whatever its bytes, so ab is below abc. Equal lengths are
		// decided by the bytes, and this pair gives exactly 1.
		assertTrue(new ByteString("ab").compareTo(new ByteString("abc")) < 0);
		assertEquals(1, new ByteString(new byte[] { 1, 2 }).compareTo(new ByteString(new byte[] { 2, 1 })));
		// A String and its bytes make equal values, and the copy constructor keeps the content.
		// The UTF-8 pair shows the String form matches its UTF-8 encoding.
		assertEquals(0, new ByteString("ab").compareTo(new ByteString("ab".getBytes())));
		assertEquals(new ByteString("ab"), new ByteString("ab".getBytes()));
		assertFalse(new ByteString("ab").equals(new ByteString("ba")));
		assertEquals(new ByteString("ab"), new ByteString(new ByteString("ab")));
		assertEquals(new ByteString("\u00e9t\u00e9"), new ByteString("\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void classDefinitionsCollectParentsAndCopies() {
		// A three-level chain, employee to person to top, each adding one optional attribute with
		// its definition.
		ESchemaClassDefinition top = classWith("top", "objectClass");
		ESchemaClassDefinition person = classWith("person", "cn");
		ESchemaClassDefinition employee = classWith("employee", "employeeNumber");
		person.setParents(Arrays.<IESchemaClassDefinition>asList(top));
		employee.setParents(Arrays.<IESchemaClassDefinition>asList(person));

		HashSet<String> names = new HashSet<String>();
		// getAttributesFullList climbs all parents, so employee yields objectClass, cn and
		// employeeNumber.
		for (IESchemaAttributeDefinition definition : employee.getAttributesFullList()) {
			names.add(definition.getAttributeName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("objectClass", "cn", "employeeNumber")), names);

		// The copy constructor shares the optional-name set, so adding mail to the copy shows in
		// employee.
		ESchemaClassDefinition sharing = new ESchemaClassDefinition(employee);
		sharing.getOptionalAttributeNames().add("mail");
		assertTrue(employee.getOptionalAttributeNames().contains("mail"));

		ESchemaAttributeDefinition cn = ESchemaAttributeDefinition.defaultESchemaAttribute("cn");
		// A default attribute definition's possible values are a set holding only null.
		assertEquals(Collections.singleton(null), cn.getPossibleValues());
		cn.setPossibleValues(new HashSet<IByteString>(Arrays.<IByteString>asList(new ByteString("x"))));
		// Unlike the class copy, the attribute copy has its own possible-value set. Labels default
		// to the name followed by ShortLabel.
		ESchemaAttributeDefinition copy = new ESchemaAttributeDefinition(cn);
		copy.getPossibleValues().clear();
		assertEquals(1, cn.getPossibleValues().size());
		assertEquals("cnShortLabel", copy.getShortLabel());
	}

	private static ESchemaClassDefinition classWith(String name, String attributeName) {
		// Default class of that name, with one optional attribute name and the matching default
		// definition.
		ESchemaClassDefinition definition = ESchemaClassDefinition.defaultESchemaClass(name);
		definition.setOptionalAttributeNames(new HashSet<String>(Collections.singleton(attributeName)));
		definition.setAttributeDefinition(Collections.<IESchemaAttributeDefinition>singleton(
				ESchemaAttributeDefinition.defaultESchemaAttribute(attributeName)));
		return definition;
	}

	@Test
	public void entryTakesOnlyAttributesItsClassesAllow() throws Exception {
		ELdapEntry entry = new ELdapEntry(new LdapName("cn=a,dc=example"));
		ESchemaClassDefinition top = ESchemaClassDefinition.defaultESchemaClass("top");
		// top requires objectClass and the helper's person allows cn. Class definitions go in
		// before any attribute.
		top.setRequiredAttributeNames(Collections.singleton("objectClass"));
		entry.setLdapClassDefinitions(new HashSet<IESchemaClassDefinition>(Arrays.asList(top, classWith("person", "cn"))));

		entry.setAttribute(new ELdapAttribute(attribute("objectClass", "top", "person")));
		entry.setAttribute(new ELdapAttribute(attribute("cn", "a")));
		assertEquals(2, entry.getAttributes().size());
		try {
			// mail is in neither class, so it is refused and the two accepted attributes stay.
			entry.setAttribute(new ELdapAttribute(attribute("mail", "a@example")));
			fail();
		} catch (UnknownAttributeException expected) {
		}
		assertEquals(2, entry.getAttributes().size());
	}
}
