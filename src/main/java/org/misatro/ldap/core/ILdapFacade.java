/*
 * Declares what callers do with the directory through one identity. They read entries as
 * IELdapEntry objects checked against the enhanced schema class store. They search with a fixed or
 * caller-chosen scope and a list of returned attributes. They write by creating, modifying,
 * renaming and deleting entries, and they can reach the plain DirContext, its schema and raw
 * Attributes. Configuration comes in through setConfigProperties together with a FacadeTypes
 * value, and the factory hands out ready facades.
 */
package org.misatro.ldap.core;

import java.util.List;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.misatro.ldap.core.ILdapFacadeFactory.FacadeTypes;
import org.misatro.ldap.objects.IELdapEntry;

/**
 * Directory access for one identity: reads entries checked against the enhanced schema, searches
 * and writes.
 */
public interface ILdapFacade {

  public Name getAuthDn();

  public Name getBaseName();

  public void setStringBaseName(String stringBase) throws InvalidNameException;

  public boolean rebind();

  public boolean testWrite(String target, String attr);

  public boolean isRootFacade();

  public boolean isAnonymousFacade();

  /**
   * The root facade reports FACADE_ROOT and the anonymous one FACADE_ANONYMOUS. A facade from
   * getUserFacade reports null and is neither root nor anonymous.
   */
  public FacadeTypes getType();

  public void setConfigProperties(Properties someProps, String fullDN, FacadeTypes type)
      throws AuthenticationException;

  public void setConfigProperties(Properties someProps, FacadeTypes type)
      throws AuthenticationException;

  public Properties getConfigProperties();

  public void destroy();

  public DirContext getContext();

  public DirContext getSchema(String dn);

  public DirContext getSchema(Name dn);

  public DirContext getSchemaClassDefinition(String nameClass);

  public DirContext getSchemaClassDefinition(Name nameClass);

  /**
   * Throws InvalidNameException for text that is not a DN. An entry whose object class is missing
   * from the schema class store, or that holds an attribute no class allows, ends in a
   * RuntimeException naming that class or attribute.
   */
  public IELdapEntry lookup(String nodeName) throws InvalidNameException;

  /** Null when no entry has that DN. */
  public IELdapEntry lookup(Name dn);

  public List<IELdapEntry> lookup(String nodeName, String filter);

  public List<IELdapEntry> lookup(String nodeName, String filter, Object[] attrs);

  public List<IELdapEntry> lookup(String nodeName, Object[] attrs);

  public List<IELdapEntry> lookup(String nodeName, String[] attrs);

  public List<IELdapEntry> search(Name dn, String filter, SearchControls scs);

  /**
   * Sends the search with alias dereferencing set to always.
   */
  public List<IELdapEntry> fetchChildren(Name dn);

  public List<IELdapEntry> fetchChildren(Name dn, String filter);

  /**
   * Sends the search with alias dereferencing set to never, so alias entries come back as they
   * are.
   */
  public List<IELdapEntry> fetchChildrenAndAliases(Name dn);

  public List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs,
      SearchControls scs);

  public List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs);

  public List<IELdapEntry> fetchSubTree(Name dn, String filter);

  public List<IELdapEntry> fetchSubTree(Name dn, String filter, Object[] params);

  /**
   * Returns only the entry at dn itself, also when the array is null.
   */
  public List<IELdapEntry> searchBaseLevel(Name dn, Object[] params);

  public List<IELdapEntry> searchBaseLevel(Name dn, String[] attrs);

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter);

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter, Object[] params);

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter, String[] attrs);

  /**
   * Searches one level below dn even when scs asks for subtree scope.
   */
  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter, String[] attrs,
      SearchControls scs);

  public void createSubcontext(String dn, Attributes attributes);

  public void createSubcontext(Name dn, Attributes attributes);

  public void createSubcontext(IELdapEntry entry);

  public void destroySubcontext(Name dn);

  public void rename(Name oldDn, Name newDn);

  /**
   * A refused change, such as adding a value the attribute already holds, surfaces as a
   * RuntimeException, and the connection is closed either way.
   */
  public void modifyAttributes(Name dn, int method, Attributes attributes);

  public void modifyAttributes(String dn, int method, Attributes attributes)
      throws InvalidNameException;

  public void modifyAttributes(Name dn, ModificationItem[] mods);

  public void modifyAttributes(String dn, ModificationItem[] mods);

  public Attributes getAttributes(String dn) throws InvalidNameException;

  /**
   * Plain JNDI Attributes straight from the directory, with no schema class check.
   */
  public Attributes getAttributes(Name dn);

  public Attributes getAttributes(String dn, String[] attrs) throws InvalidNameException;

  public Attributes getAttributes(Name dn, String[] attrs);
}
