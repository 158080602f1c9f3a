/*
 * Integration tests that start an in-memory LDAP server, loaded from example.ldif, on the port
 * named in ldap.properties. They build the project's Spring context against it and drive the
 * factory's facades: identities, schema-checked lookups, search scopes and dereferencing, writes
 * and raw reads. The server's access log and a search interceptor feed two static fields, which
 * let tests check that connections close and which alias policy a search sent. All tests share one
 * server, so each removes the entries it adds.
 */
package org.misatro.ldap.dao;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.NameClassPair;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.core.ILdapFacade;
import org.misatro.ldap.core.ILdapFacadeFactory;
import org.misatro.ldap.core.ILdapFacadeFactory.FacadeTypes;
import org.misatro.ldap.eschema.ESchemaAttributeDefinition;
import org.misatro.ldap.eschema.ESchemaClassDefinition;
import org.misatro.ldap.objects.IByteString;
import org.misatro.ldap.objects.IELdapAttribute;
import org.misatro.ldap.objects.IELdapEntry;
import org.misatro.ldap.objects.impl.ByteString;
import org.misatro.ldap.objects.impl.ELdapAttribute;
import org.misatro.ldap.objects.impl.ELdapEntry;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPURL;

/**
 * The facades from the project's own context, against the example directory.
 */
public class LdapFacadeTest {

  /**
   * The suffix the in-memory server serves. PEOPLE and ALICE are entries that example.ldif holds
   * under it.
   */
  private static final String BASE = "dc=example,dc=com";
  private static final String PEOPLE = "ou=people," + BASE;
  private static final String ALICE = "cn=Alice Martin," + PEOPLE;

  /**
   * A fresh folder for the whole class, handed to the context as eschema.directory.
   */
  @ClassRule
  public static TemporaryFolder store = new TemporaryFolder();

  private static InMemoryDirectoryServer server;
  private static ClassPathXmlApplicationContext context;
  private static ILdapFacadeFactory factory;
  /**
   * Ids such as conn=3 of connections the server has logged as opened and not yet closed. It is a
   * concurrent set because the log handler fills it from server threads while tests read it.
   */
  private static final Set<String> openConnections = ConcurrentHashMap.newKeySet();
  /**
   * Alias policy of the most recent search the server received. It is volatile because the
   * interceptor writes it on a server thread and the test thread reads it.
   */
  private static volatile DereferencePolicy lastDerefPolicy;

  @BeforeClass
  public static void start() throws Exception {
    // Only the port of ldap.url is used, so the server listens where the context's facades will
    // connect.
    String url = PropertiesLoaderUtils.loadAllProperties("ldap.properties").getProperty("ldap.url");
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // cn=admin must exist as a bind identity, since the root facade's writes are recorded with
    // creatorsName cn=admin.
    config.addAdditionalBindCredentials("cn=admin", "secret");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", new LDAPURL(url).getPort()));
    config.setAccessLogHandler(new Handler() {
      // Matches access-log text such as "] CONNECT conn=7": group 1 is the event and group 2 the
      // connection id.
      private final Pattern connection = Pattern.compile("] (CONNECT|DISCONNECT) (conn=\\d+)");

      public void publish(LogRecord record) {
        Matcher matcher = connection.matcher(record.getMessage());
        // Log records for operations carry neither event and are ignored.
        if (!matcher.find()) {
          return;
        }
        if (matcher.group(1).equals("CONNECT")) {
          openConnections.add(matcher.group(2));
        } else {
          openConnections.remove(matcher.group(2));
        }
      }

      public void flush() {
      }

      public void close() {
      }
    });
    // Called for each search request, so lastDerefPolicy holds the alias policy of the latest
    // search.
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
        lastDerefPolicy = request.getRequest().getDereferencePolicy();
      }
    });
    server = new InMemoryDirectoryServer(config);
    // true clears the in-memory data before loading the file.
    server.importFromLDIF(true, "example/example.ldif");
    server.startListening();
    // Set before the context is built, so its eschema.directory lookups see the temporary folder.
    System.setProperty("eschema.directory", store.getRoot().getPath());
    context = new ClassPathXmlApplicationContext("ldap-context.xml");
    factory = (ILdapFacadeFactory) context.getBean("ldapFacadeFactory");
  }

  @AfterClass
  public static void stop() {
    context.close();
    // true also closes connections still open.
    server.shutDown(true);
  }

  /** Runs the calls, then waits for the server to see every connection they opened closed. */
  private static void assertConnectionsClosed(Runnable calls) throws InterruptedException {
    // Snapshot of connections already open; afterwards only those may still be open.
    Set<String> before = new HashSet<String>(openConnections);
    calls.run();
    // The server may log a disconnect after the call returns. So this polls up to 100 times at 20
    // ms, about two seconds, until every open id was already open before. A connection from before
    // that closes meanwhile does not matter.
    for (int i = 0; i < 100 && !before.containsAll(openConnections); i++) {
      Thread.sleep(20);
    }
    assertTrue(before.containsAll(openConnections));
  }

  /**
   * Builds case-insensitive attributes for a new entry. For example, entry("organizationalUnit",
   * "ou", "byAlice") gives ou=byAlice with objectClass top and organizationalUnit.
   */
  private static Attributes entry(String objectClass, String id, String value) {
    Attributes attributes = new BasicAttributes(id, value, true);
    BasicAttribute objectClasses = new BasicAttribute("objectClass", "top");
    objectClasses.add(objectClass);
    attributes.put(objectClasses);
    return attributes;
  }

  private static Object value(ILdapFacade facade, String dn, String id) throws Exception {
    // Asks only for id and returns its first value, as Object, from the raw JNDI attributes.
    return facade.getAttributes(dn, new String[] { id }).get(id).get();
  }

  @Test
  public void factoryHandsOutFacadesWorkingAsTheirIdentity() throws Exception {
    ILdapFacade anonymous = factory.getAnonymousFacade();
    // Reading without a bind still finds the ALICE entry.
    assertNotNull(anonymous.lookup(ALICE));
    ILdapFacade root = factory.getRootFacade();
    ILdapFacade alice = factory.getUserFacade(ALICE);
    assertEquals(Arrays.asList(true, false, FacadeTypes.FACADE_ANONYMOUS),
        Arrays.asList(anonymous.isAnonymousFacade(), anonymous.isRootFacade(), anonymous.getType()));
    assertEquals(Arrays.asList(false, true, FacadeTypes.FACADE_ROOT),
        Arrays.asList(root.isAnonymousFacade(), root.isRootFacade(), root.getType()));
    assertEquals(Arrays.asList(false, false, null),
        Arrays.asList(alice.isAnonymousFacade(), alice.isRootFacade(), alice.getType()));
    // Each identity creates one unit, and creatorsName below shows whom the server credited.
    alice.createSubcontext("ou=byAlice," + BASE, entry("organizationalUnit", "ou", "byAlice"));
    root.createSubcontext("ou=byRoot," + BASE, entry("organizationalUnit", "ou", "byRoot"));
    // Compared as LdapName, whose equality ignores case in types and values. The ALICE DN proves
    // the write ran as that user, not as the bind DN.
    assertEquals(new LdapName(ALICE), new LdapName((String) value(root, "ou=byAlice," + BASE, "creatorsName")));
    assertEquals(new LdapName("cn=admin"), new LdapName((String) value(root, "ou=byRoot," + BASE, "creatorsName")));
    // Removed so later tests see the base as loaded.
    root.destroySubcontext(new LdapName("ou=byAlice," + BASE));
    root.destroySubcontext(new LdapName("ou=byRoot," + BASE));

    // A facade for a DN with no entry is handed out, but its first call fails.
    assertThrows(RuntimeException.class, () -> factory.getUserFacade("cn=Nobody," + PEOPLE).lookup(ALICE));
    // Text that is not a DN fails at once, wrapped with the InvalidNameException as cause.
    assertTrue(assertThrows(RuntimeException.class, () -> factory.getUserFacade("no dn"))
        .getCause() instanceof InvalidNameException);
  }

  @Test
  public void lookupChecksEntriesAgainstTheSchemaClassStore() throws Exception {
    ILdapFacade root = factory.getRootFacade();
    IELdapEntry alice = root.lookup(ALICE);
    assertEquals(new LdapName(ALICE), alice.getDn());
    // Five attributes as the LDIF holds them, each accepted by the entry's classes.
    assertEquals(5, alice.getAttributes().size());
    // lookup(String) gives null for a well-formed DN with no entry, and throws the checked
    // InvalidNameException for malformed text.
    assertNull(root.lookup("cn=Nobody," + PEOPLE));
    assertThrows(InvalidNameException.class, () -> root.lookup("no dn"));

    // A device entry with a description, whose class the schema class store does not yet hold.
    LdapName printer = new LdapName("cn=printer," + BASE);
    Attributes attributes = entry("device", "cn", "printer");
    attributes.put("description", "Second floor");
    root.createSubcontext(printer, attributes);
    // Without a stored device class, the lookup fails with a message naming the class.
    assertTrue(assertThrows(RuntimeException.class, () -> root.lookup(printer)).getMessage()
        .contains("object class:device"));
    // The context's own store, so saves here change what the facade's lookups check.
    IESchemaClassDao dao = (IESchemaClassDao) context.getBean("classDefinitionDao");
    ESchemaClassDefinition device = ESchemaClassDefinition.defaultESchemaClass("device");
    // Only cn is allowed, so description is now the attribute rejected.
    device.getRequiredAttributeNames().add("cn");
    device.setAttributeDefinition(Collections.<IESchemaAttributeDefinition>singleton(
        ESchemaAttributeDefinition.defaultESchemaAttribute("cn")));
    dao.save(device);
    assertTrue(assertThrows(RuntimeException.class, () -> root.lookup(printer)).getMessage()
        .contains("name:description"));

    // With description optional the lookup passes. Only cn has a definition, so description's
    // definition is null.
    device.getOptionalAttributeNames().add("description");
    dao.save(device);
    for (IELdapAttribute attribute : root.lookup(printer).getAttributes()) {
      assertEquals(attribute.getId().equals("cn"), attribute.getAttributeDefinition() != null);
    }
    root.destroySubcontext(printer);
  }

  @Test
  public void searchesUseTheirScopeAndReturnedAttributes() throws Exception {
    ILdapFacade root = factory.getRootFacade();
    LdapName people = new LdapName(PEOPLE);
    // fetchChildren and fetchSubTree each count four under people, where the one-level searches
    // below count three. A subtree search includes its base entry itself.
    assertEquals(4, root.fetchChildren(people).size());
    assertEquals(1, root.fetchChildren(people, "(sn=Martin)").size());
    // fetchChildrenAndAliases sends alias dereferencing never.
    assertEquals(4, root.fetchChildrenAndAliases(people).size());
    assertEquals(DereferencePolicy.NEVER, lastDerefPolicy);
    // Run again only to check that its connection is closed.
    assertConnectionsClosed(() -> root.fetchChildrenAndAliases(people));
    // fetchChildren then changes the recorded policy to always, which also shows the never came
    // from the previous call.
    root.fetchChildren(people);
    assertEquals(DereferencePolicy.ALWAYS, lastDerefPolicy);
    assertEquals(4, root.fetchSubTree(people, "(objectClass=*)").size());
    // Only objectClass and sn are asked for, so each of the three person entries carries two
    // attributes.
    List<IELdapEntry> persons = root.fetchSubTree(people, "(objectClass=person)", new String[] { "objectClass", "sn" });
    assertEquals(3, persons.size());
    assertEquals(2, persons.get(0).getAttributes().size());

    // The casts pick between the String[] and Object[] overloads, which a bare null would leave
    // ambiguous. Either way only people itself comes back.
    List<IELdapEntry> base = root.searchBaseLevel(people, (String[]) null);
    assertEquals(people, base.get(0).getDn());
    assertEquals(1, base.size());
    assertEquals(1, root.searchBaseLevel(people, (Object[]) null).size());

    assertEquals(3, root.searchOneLevelScope(people, "(objectClass=*)").size());
    assertEquals(3, root.searchOneLevelScope(people, "(objectClass=*)", (Object[]) null).size());
    // The sn filter matches one child, and asking for objectClass and cn leaves it two attributes.
    assertEquals(2, root.searchOneLevelScope(people, "(sn=Petit)", new String[] { "objectClass", "cn" })
        .get(0).getAttributes().size());
    SearchControls subtree = new SearchControls();
    subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // Subtree scope in the controls still yields only the three direct children.
    assertEquals(3, root.searchOneLevelScope(people, "(objectClass=*)", null, subtree).size());
  }

  @Test
  public void writesCreateModifyRenameAndDestroyEntries() throws Exception {
    ILdapFacade root = factory.getRootFacade();
    String dave = "cn=Dave Roux," + PEOPLE;
    String eve = "cn=Eve Blanc," + PEOPLE;
    Attributes daveAttributes = entry("person", "cn", "Dave Roux");
    daveAttributes.put("sn", "Roux");
    // dave goes in by LdapName and eve by String, covering both createSubcontext forms.
    root.createSubcontext(new LdapName(dave), daveAttributes);
    Attributes eveAttributes = entry("person", "cn", "Eve Blanc");
    eveAttributes.put("sn", "Blanc");
    root.createSubcontext(eve, eveAttributes);

    IESchemaClassDao dao = (IESchemaClassDao) context.getBean("classDefinitionDao");
    // Built from the stored top and person classes, which must be set before setAttribute or each
    // attribute is rejected. true makes every value count as added.
    ELdapEntry frank = new ELdapEntry(new LdapName("cn=Frank Noir," + PEOPLE));
    frank.setLdapClassDefinitions(new HashSet<IESchemaClassDefinition>(Arrays.asList(dao.get("top"), dao.get("person"))));
    frank.setAttribute(new ELdapAttribute(Arrays.<IByteString>asList(new ByteString("top"), new ByteString("person")), "objectClass", true));
    frank.setAttribute(new ELdapAttribute(Collections.<IByteString>singleton(new ByteString("Frank Noir")), "cn", true));
    frank.setAttribute(new ELdapAttribute(Collections.<IByteString>singleton(new ByteString("Noir")), "sn", true));
    root.createSubcontext(frank);
    assertEquals("Noir", value(root, "cn=Frank Noir," + PEOPLE, "sn"));

    // One change through each modifyAttributes form: Name or String, with a method code or a
    // ModificationItem array.
    root.modifyAttributes(new LdapName(dave), DirContext.ADD_ATTRIBUTE, new BasicAttributes("description", "new", true));
    root.modifyAttributes(eve, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "Blanche", true));
    root.modifyAttributes(new LdapName(dave), new ModificationItem[] {
        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Rouxel")) });
    root.modifyAttributes(eve, new ModificationItem[] {
        new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("telephoneNumber", "123")) });
    assertEquals("new", value(root, dave, "description"));
    assertEquals("Rouxel", value(root, dave, "sn"));
    assertEquals("Blanche", value(root, eve, "sn"));
    assertEquals("123", value(root, eve, "telephoneNumber"));
    LdapName eveName = new LdapName(eve);
    // Puts eve's sn back to Blanc. The following add of that same value is refused, surfaces as a
    // RuntimeException and still closes its connection. The add fails only because this replace
    // ran first.
    assertConnectionsClosed(() -> root.modifyAttributes(eveName, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "Blanc", true)));
    assertConnectionsClosed(() -> assertThrows(RuntimeException.class,
        () -> root.modifyAttributes(eveName, DirContext.ADD_ATTRIBUTE, new BasicAttributes("sn", "Blanc", true))));

    LdapName david = new LdapName("cn=David Roux," + PEOPLE);
    // After the rename, the old DN finds nothing.
    root.rename(new LdapName(dave), david);
    assertNull(root.lookup(dave));
    // Removes all three created entries, so the people counts in other tests stay as loaded.
    for (String dn : new String[] { david.toString(), eve, "cn=Frank Noir," + PEOPLE }) {
      root.destroySubcontext(new LdapName(dn));
      assertNull(root.lookup(dn));
    }
  }

  @Test
  public void rawReadsAndSchemaComeFromTheDirectory() throws Exception {
    ILdapFacade root = factory.getRootFacade();
    // Raw reads by String and by Name return all five attributes, and naming cn returns one.
    assertEquals(5, root.getAttributes(ALICE).size());
    assertEquals("Martin", root.getAttributes(new LdapName(ALICE)).get("sn").get());
    assertEquals(1, root.getAttributes(new LdapName(ALICE), new String[] { "cn" }).size());
    LdapName alice = new LdapName(ALICE);
    assertConnectionsClosed(() -> root.getAttributes(alice));
    // getContext gives the plain DirContext, which takes the full DN as a String.
    assertEquals("people", root.getContext().getAttributes(PEOPLE).get("ou").get());

    // The schema context lists classes under ClassDefinition/ and attributes under
    // AttributeDefinition/.
    assertEquals("person", root.getSchema("").getAttributes("ClassDefinition/person").get("NAME").get());
    assertNotNull(root.getSchema(new LdapName("")).getAttributes("AttributeDefinition/sn"));
    // Both forms list the entry's object classes, top and person, by name.
    for (DirContext classes : new DirContext[] { root.getSchemaClassDefinition(ALICE),
        root.getSchemaClassDefinition(new LdapName(ALICE)) }) {
      HashSet<String> names = new HashSet<String>();
      for (NameClassPair pair : Collections.list(classes.list(""))) {
        names.add(pair.getName());
      }
      assertEquals(new HashSet<String>(Arrays.asList("top", "person")), names);
    }
  }
}
