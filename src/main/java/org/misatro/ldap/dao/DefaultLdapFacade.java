/*
 * Reads and writes an LDAP directory through a Spring LdapTemplate and a ProxyAuthzContextSource,
 * and turns each returned entry into an IELdapEntry checked against class definitions from an
 * IESchemaClassDao. Lookups and searches hand the template a new EntryContextMapper, which builds
 * the entry's DN, object classes, attributes and attribute definitions. Writes go the other way,
 * through mapToContext or straight to the template. Schema reads and some attribute calls open
 * their own contexts from the context source instead. The setters for the template, context source
 * and DAO must run before init and before any query, because init and the mapper read those
 * fields; setAuthDn changes the shared context source for every later context it hands out.
 */
package org.misatro.ldap.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.misatro.eschema.IESchemaAttributeDefinition;
import org.misatro.eschema.IESchemaClassDefinition;
import org.misatro.ldap.UnknownAttributeException;
import org.misatro.ldap.core.ILdapFacade;
import org.misatro.ldap.core.ILdapFacadeFactory.FacadeTypes;
import org.misatro.ldap.objects.IByteString;
import org.misatro.ldap.objects.IELdapAttribute;
import org.misatro.ldap.objects.IELdapEntry;
import org.misatro.ldap.objects.impl.ELdapAttribute;
import org.misatro.ldap.objects.impl.ELdapEntry;
import org.springframework.ldap.ContextMapper;
import org.springframework.ldap.DirContextProcessor;
import org.springframework.ldap.EntryNotFoundException;
import org.springframework.ldap.LdapTemplate;
import org.springframework.ldap.support.DirContextAdapter;

public class DefaultLdapFacade implements ILdapFacade {

  /**
   * JNDI environment property that controls alias dereferencing; fetchChildrenAndAliases sets it
   * to "never" on one search context.
   */
  private static final String DEREF_ALIASES = "java.naming.ldap.derefAliases";

  private final Log logger = LogFactory.getLog(DefaultLdapFacade.class);

  private LdapTemplate ldapTemplate;
  private ProxyAuthzContextSource contextSource;
  private IESchemaClassDao classDefinitionDao;
  /**
   * Only read by isRootFacade, isAnonymousFacade and getType; while it is null, both checks return
   * false.
   */
  private FacadeTypes type;
  private Name authDn;
  private Name baseName;

  /**
   * Points the template at this facade's context source, so template calls and the direct context
   * calls below share its settings, including any proxy DN set later through setAuthDn.
   */
  public void init() {
    ldapTemplate.setContextSource(contextSource);
  }

  /**
   * A new mapper is built on each call and captures classDefinitionDao at that moment, so
   * setClassDefinitionDao must have run before any lookup or search.
   */
  protected ContextMapper getContextMapper() {
    return new EntryContextMapper(classDefinitionDao);
  }

  /**
   * Turns one DirContextAdapter into an ELdapEntry. It returns null for a null context, an
   * unparsable DN or an entry with no attributes. It throws RuntimeException when an attribute
   * cannot be converted, when objectClass is absent, when an object class is unknown to the DAO,
   * or when the entry rejects an attribute.
   */
  private class EntryContextMapper implements ContextMapper {

    private static final String OBJECT_CLASS_ATTRIBUTE = "objectClass";

    private IESchemaClassDao schemaClassDao;

    public EntryContextMapper(IESchemaClassDao schemaClassDao) {
      this.schemaClassDao = schemaClassDao;
    }

    public Object mapFromContext(Object ctx) {
      if (ctx == null) {
        return null;
      }
      DirContextAdapter context = (DirContextAdapter) ctx;
      IELdapEntry entry = null;

      /** The Name should ALWAYS be an LdapName. */
      try {
        // The DN is re-parsed from its string form so the entry always holds an LdapName whatever
        // Name type the adapter returns; a parse failure gives null instead of an exception.
        entry = new ELdapEntry(new LdapName(context.getDn().toString()));
      } catch (InvalidNameException ex) {
        return null;
      }

      // An entry that came back with no attributes at all yields null rather than an empty entry.
      if (context.getAttributes().size() == 0) {
        return null;
      }
      //Collect all attributes
      Map<String, IELdapAttribute> attributesMap = new HashMap<String, IELdapAttribute>();
      // The map is keyed by ELdapAttribute.getId(), so an attribute with an id already present
      // replaces the earlier one.
      for (Attribute attr : Collections.list(context.getAttributes().getAll())) {
        try {
          IELdapAttribute attribute = new ELdapAttribute(attr);
          attributesMap.put(attribute.getId(), attribute);
        } catch (NamingException e) {
          StringBuilder sb = new StringBuilder("Error when retrieving entry with DN:");
          sb.append(entry.getDn().toString()).append(System.getProperty("line.separator"));
          sb.append("Error when processing attribute:").append(attr.getID());
          throw new RuntimeException(sb.toString(), e);
        }
      }

      //Load all ObjectClass definitions
      IELdapAttribute objectClasses = attributesMap.get(OBJECT_CLASS_ATTRIBUTE);

      // The lookup uses the exact string key "objectClass" against the ids reported by
      // ELdapAttribute, so an entry whose attribute id does not match that key is rejected here.
      // The error is logged and also thrown.
      if (objectClasses == null) {
        StringBuilder sb = new StringBuilder("Error when retrieving entry with DN:");
        sb.append(entry.getDn().toString()).append(System.getProperty("line.separator"));
        sb.append("Unable to retrieve Object Classes attributes for this entry.");
        logger.error(sb.toString());
        throw new RuntimeException(sb.toString(), new Throwable("Object class not found")
            .fillInStackTrace());
      }

      // Each object class value is resolved by its string form; the first name the DAO cannot
      // resolve aborts the whole mapping, and a definition returned twice is kept once.
      Set<IESchemaClassDefinition> classDefinitions = new HashSet<IESchemaClassDefinition>();
      for (IByteString objectClassName : objectClasses.getValues()) {
        IESchemaClassDefinition classDefinition = schemaClassDao.get(objectClassName.stringValue());
        if (classDefinition == null) {
          StringBuilder sb = new StringBuilder("Error when retrieving entry with DN:");
          sb.append(entry.getDn().toString()).append(System.getProperty("line.separator"));
          sb.append("This entry declare an object class:").append(objectClassName.stringValue())
              .append(" witch is not definied as an Enhanced schema class");
          logger.error(sb.toString());
          throw new RuntimeException(sb.toString(), new Throwable("Object class not found")
              .fillInStackTrace());
        }
        classDefinitions.add(classDefinition);
      }

      // Class definitions are stored before any attribute is set. setAttribute below can throw
      // UnknownAttributeException, which is reported against these object classes.
      entry.setLdapClassDefinitions(classDefinitions);

      //Put the attribute in the entry
      for (Map.Entry<String, IELdapAttribute> item : attributesMap.entrySet()) {
        // Every collected attribute is set, including objectClass; the first rejected one aborts
        // the mapping with a RuntimeException that wraps the UnknownAttributeException.
        try {
          entry.setAttribute(item.getValue());
        } catch (UnknownAttributeException e) {
          StringBuilder sb = new StringBuilder("Error when retrieving entry with DN: ");
          sb.append(entry.getDn().toString()).append(System.getProperty("line.separator"));
          sb.append("Try to set attribute with name:").append(item.getKey())
              .append(" witch is not allowed for object classes:").append(objectClasses.toString());
          logger.error(sb.toString());
          throw new RuntimeException(sb.toString(), e);
        }
      }

      //Set all attributes to its definition
      Map<String, IESchemaAttributeDefinition> allAttributeDefinitions =
          new HashMap<String, IESchemaAttributeDefinition>();
      // Merges the attribute definitions of all object classes into one map by attribute name.
      // When two classes define the same name, the one iterated last wins, and HashSet iteration
      // order is unspecified. A class whose full list is null adds nothing.
      for (IESchemaClassDefinition classDefinition : classDefinitions) {
        if (classDefinition.getAttributesFullList() != null) {
          for (IESchemaAttributeDefinition attributeDefinition : classDefinition
              .getAttributesFullList()) {
            allAttributeDefinitions.put(attributeDefinition.getAttributeName(), attributeDefinition);
          }
        }
      }
      if (entry.getAttributes() != null) {
        for (IELdapAttribute attribute : entry.getAttributes()) {
          // Definitions are matched on the exact attribute id. An attribute with no matching
          // definition is left without one and raises no error.
          IESchemaAttributeDefinition attrDef = allAttributeDefinitions.get(attribute.getId());
          if (attrDef != null) {
            attribute.setAttributeDefinition(attrDef);
          }
        }
      }

      /** Reset the recorded modifications */
      entry.getModifications().clear();

      // The setAttribute calls above may record modifications; those were cleared just before this
      // point, so only changes made by callers after loading show up as pending.
      return entry;
    }
  }

  /**
   * Writes every attribute of the entry into the adapter, replacing that id's values. String
   * values go in as String and others as the raw value(); for example, an attribute cn holding one
   * string "a" becomes setAttributeValues("cn", ["a"]), and an attribute with no values gets an
   * empty array.
   */
  protected void mapToContext(IELdapEntry entry, DirContextAdapter context) {
    for (IELdapAttribute attr : entry.getAttributes()) {
      List<Object> values = new ArrayList<Object>();
      for (IByteString bs : attr.getValues()) {
        if (bs.isString()) {
          values.add(bs.stringValue());
        } else {
          values.add(bs.value());
        }
      }
      context.setAttributeValues(attr.getId(), values.toArray());
    }
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getAuthDn()
   */
  public Name getAuthDn() {
    return authDn;
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getBaseName()
   */
  public Name getBaseName() {
    return baseName;
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#setStringBaseName(java.lang.String)
   */
  public void setStringBaseName(String stringBase) throws InvalidNameException {
    // A malformed string throws InvalidNameException from LdapName and leaves the previous
    // baseName unchanged.
    this.baseName = new LdapName(stringBase);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#rebind()
   */
  public boolean rebind() {
    throw new RuntimeException("Not implemented");
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#testWrite(java.lang.String, java.lang.String)
   */
  public boolean testWrite(String target, String attr) {
    throw new RuntimeException("Not implemented");
  }

  public boolean isRootFacade() {
    // Comparing from the constant side means a null type returns false instead of throwing.
    return FacadeTypes.FACADE_ROOT.equals(type);
  }

  public boolean isAnonymousFacade() {
    return FacadeTypes.FACADE_ANONYMOUS.equals(type);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getType()
   */
  public FacadeTypes getType() {
    return type;
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#setConfigProperties(java.util.Properties, java.lang.String, org.misatro.ldap.core.ILdapFacadeFactory.FacadeTypes)
   */
  public void setConfigProperties(Properties someProps, String fullDN, FacadeTypes type)
      throws AuthenticationException {
    throw new RuntimeException("Not implemented");
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#setConfigProperties(java.util.Properties, org.misatro.ldap.core.ILdapFacadeFactory.FacadeTypes)
   */
  public void setConfigProperties(Properties someProps, FacadeTypes type)
      throws AuthenticationException {
    throw new RuntimeException("Not implemented");
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getConfigProperties()
   */
  public Properties getConfigProperties() {
    throw new RuntimeException("Not implemented");
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#destroy()
   */
  public void destroy() {
    throw new RuntimeException("Not implemented");
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getContext()
   */
  public DirContext getContext() {
    // Hands out a fresh read-write context from the context source; this method does not close it.
    return contextSource.getReadWriteContext();
  }

  /**
   * The read-only context without the context source's object factory, so that JNDI builds the
   * schema tree from the raw context rather than a DirContextAdapter.
   */
  private DirContext getSchemaContext() throws NamingException {
    DirContext ctx = contextSource.getReadOnlyContext();
    ctx.removeFromEnvironment(Context.OBJECT_FACTORIES);
    return ctx;
  }

  /**
   * The four schema readers below share one pattern: get a read-only context with no object
   * factories, delegate, and on NamingException log the call and trace, then rethrow it wrapped in
   * an unchecked RuntimeException.
   */
  public DirContext getSchema(String dn) {
    try {
      return getSchemaContext().getSchema(dn);
    } catch (NamingException e) {
      logger.error("Exception in getSchema(String " + dn + ")");
      logger.error("Exception trace:", e);
      throw new RuntimeException(e);
    }
  }

  public DirContext getSchema(Name dn) {
    try {
      return getSchemaContext().getSchema(dn);
    } catch (NamingException e) {
      logger.error("Exception in getSchema(Name " + dn + ")");
      logger.error("Exception trace:", e);
      throw new RuntimeException(e);
    }
  }

  public DirContext getSchemaClassDefinition(String nameClass) {
    try {
      return getSchemaContext().getSchemaClassDefinition(nameClass);
    } catch (NamingException e) {
      logger.error("Exception in getSchemaClassDefinition(String " + nameClass + ")");
      logger.error("Exception trace:", e);
      throw new RuntimeException(e);
    }
  }

  public DirContext getSchemaClassDefinition(Name nameClass) {
    try {
      return getSchemaContext().getSchemaClassDefinition(nameClass);
    } catch (NamingException e) {
      logger.error("Exception in getSchemaClassDefinition(Name " + nameClass + ")");
      logger.error("Exception trace:", e);
      throw new RuntimeException(e);
    }
  }

  public IELdapEntry lookup(String nodeName) throws InvalidNameException {
    // The string is parsed first, so a malformed DN throws InvalidNameException before the
    // directory is contacted.
    return lookup(new LdapName(nodeName));
  }

  /**
   * A missing entry gives null instead of an exception; the mapper itself can also return null,
   * and other template errors propagate.
   */
  public IELdapEntry lookup(Name dn) {
    try {
      return (IELdapEntry) ldapTemplate.lookup(dn, getContextMapper());
    } catch (EntryNotFoundException e) {
      return null;
    }
  }

  public List<IELdapEntry> lookup(String nodeName, String filter) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> lookup(String nodeName, String filter, Object[] attrs) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> lookup(String nodeName, Object[] attrs) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> lookup(String nodeName, String[] attrs) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> search(Name dn, String filter, SearchControls scs) {
    // The template's result is copied into a new ArrayList, so the caller gets its own list; each
    // element is whatever the EntryContextMapper produced.
    return new ArrayList<IELdapEntry>(ldapTemplate.search(dn, filter, scs, getContextMapper()));
  }

  /**
   * Fetches the object with the given <code>distinguishedName</code> and all
   * entries below it.
   *
   * @param dn
   *            the distinguished name to search for.
   * @return a list containing all found directory objects
   */
  public List<IELdapEntry> fetchChildren(Name dn) {
    // "(objectClass=*)" matches every entry, so the result is the entry at dn plus all of its
    // descendants.
    return fetchChildren(dn, "(objectClass=*)");
  }

  /**
   * Fetches the object with the given <code>distinguishedName</code> and all
   * entries below it based upon the given search <code>filter</code>.
   *
   * @param dn
   *            the distinguished name to search for.
   * @param filter
   *            Restricting search filter.
   * @return a list containing all found directory objects
   */
  public List<IELdapEntry> fetchChildren(Name dn, String filter) {
    SearchControls scs = new SearchControls();
    // Subtree scope covers the base entry itself as well as every level below it.
    scs.setSearchScope(SearchControls.SUBTREE_SCOPE);
    return search(dn, filter, scs);
  }

  /**
   * Alias dereferencing is set to "never" on the context that runs this search only, so alias
   * entries are returned as themselves. The template closes that context after the search.
   */
  public List<IELdapEntry> fetchChildrenAndAliases(Name dn) {
    SearchControls scs = new SearchControls();
    scs.setSearchScope(SearchControls.SUBTREE_SCOPE);
    return new ArrayList<IELdapEntry>(ldapTemplate.search(dn, "(objectClass=*)", scs,
        getContextMapper(), new DirContextProcessor() {
          public void preProcess(DirContext ctx) throws NamingException {
            // The setting is added to the context the template passes in for this search only, so
            // other contexts from the source keep their own alias setting.
            ctx.addToEnvironment(DEREF_ALIASES, "never");
          }

          public void postProcess(DirContext ctx) {
          }
        }));
  }

  public List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs,
      SearchControls scs) {
    // The caller's SearchControls object is changed in place: its scope is forced to subtree and
    // its returning attributes replaced by attrs, where null means all attributes.
    scs.setSearchScope(SearchControls.SUBTREE_SCOPE);
    scs.setReturningAttributes(attrs);
    return search(dn, filter, scs);
  }

  public List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs) {
    // A new SearchControls keeps JNDI defaults for everything except the scope and attributes set
    // by the four-argument overload.
    return fetchSubTree(dn, filter, attrs, new SearchControls());
  }

  public List<IELdapEntry> fetchSubTree(Name dn, String filter) {
    return fetchSubTree(dn, filter, null);
  }

  public List<IELdapEntry> fetchSubTree(Name dn, String filter, Object[] params) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> searchBaseLevel(Name dn, Object[] params) {
    return searchObjectScope(dn, "objectClass=*", params, null);
  }

  public List<IELdapEntry> searchBaseLevel(Name dn, String[] attrs) {
    return searchObjectScope(dn, "objectClass=*", null, attrs);
  }

  /**
   * Object scope returns at most the base entry itself; a null attrs asks for all attributes.
   */
  private List<IELdapEntry> searchObjectScope(Name base, String filter, Object[] params,
      String[] attrs) {
    SearchControls scs = new SearchControls();
    scs.setSearchScope(SearchControls.OBJECT_SCOPE);
    scs.setReturningAttributes(attrs);
    if (params == null) {
      return search(base, filter, scs);
    } else {
      throw new RuntimeException("Not implemented");
    }
  }

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter) {
    return searchOneLevelScope(dn, filter, null, null, null);
  }

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter, Object[] params) {
    return searchOneLevelScope(dn, filter, params, null, null);
  }

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter, String[] attrs) {
    return searchOneLevelScope(dn, filter, null, attrs, null);
  }

  public List<IELdapEntry> searchOneLevelScope(Name dn, String filter, String[] attrs,
      SearchControls scs) {
    return searchOneLevelScope(dn, filter, null, attrs, scs);
  }

  private List<IELdapEntry> searchOneLevelScope(Name dn, String filter, Object[] params,
      String[] attrs, SearchControls scs) {
    // When controls are passed in, that same object is reused and changed. The scope is always
    // forced to one level, which gives the immediate children of dn but not dn itself. attrs only
    // replaces the returning attributes when non-null, so a caller's existing setting survives a
    // null attrs.
    if (scs == null) {
      scs = new SearchControls();
    }
    scs.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    if (attrs != null) {
      scs.setReturningAttributes(attrs);
    }
    if (params == null) {
      return search(dn, filter, scs);
    } else {
      throw new RuntimeException("Not implemented");
    }
  }

  public List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn, String filter) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn, String filter,
      String[] attrs) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn, String filter,
      String[] attrs, SearchControls scs) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> searchThroughAliases(Name dn, String filter) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> searchThroughAliases(Name dn, String filter, SearchControls controls) {
    throw new RuntimeException("Not implemented");
  }

  public List<IELdapEntry> searchOneLevelScopeThroughReferrals(Name dn, String filter,
      String[] attributes, SearchControls scs) {
    throw new RuntimeException("Not implemented");
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#createSubcontext(java.lang.String, javax.naming.directory.Attributes)
   */
  public void createSubcontext(String dn, Attributes attributes) {
    // Binding a null object with the given attributes creates the entry from those attributes
    // alone.
    ldapTemplate.bind(dn, null, attributes);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#createSubcontext(javax.naming.Name, javax.naming.directory.Attributes)
   */
  public void createSubcontext(Name dn, Attributes attributes) {
    ldapTemplate.bind(dn, null, attributes);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#createSubcontext(org.misatro.ldap.objects.IELdapEntry)
   */
  public void createSubcontext(IELdapEntry entry) {
    // The entry is copied into a new adapter and bound as the object with null attributes, so the
    // template reads the new entry's attributes from the adapter.
    DirContextAdapter context = new DirContextAdapter();
    mapToContext(entry, context);
    ldapTemplate.bind(entry.getDn(), context, null);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#destroySubcontext(javax.naming.Name)
   */
  public void destroySubcontext(Name dn) {
    ldapTemplate.unbind(dn);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#rename(javax.naming.Name, javax.naming.Name)
   */
  public void rename(Name oldDn, Name newDn) {
    ldapTemplate.rename(oldDn, newDn);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#modifyAttributes(javax.naming.Name, int, javax.naming.directory.Attributes)
   */
  public void modifyAttributes(Name dn, int method, Attributes attributes) {
    // Opens its own read-write context and closes it in the finally block whether the change
    // succeeds or fails. method is passed unchanged to DirContext.modifyAttributes, which takes
    // the DirContext ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE constants.
    DirContext ctx = contextSource.getReadWriteContext();
    try {
      ctx.modifyAttributes(dn, method, attributes);
    } catch (NamingException e) {
      logger.error("Exception in modifyAttributes(Name " + dn + "int" + method + " Attributes "
          + attributes + ")");
      logger.error("Exception trace:", e);
      throw new RuntimeException(e);
    } finally {
      closeContext(ctx);
    }
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#modifyAttributes(java.lang.String, int, javax.naming.directory.Attributes)
   */
  public void modifyAttributes(String dn, int method, Attributes attributes)
      throws InvalidNameException {
    // The string is parsed first, so a malformed DN throws InvalidNameException before any context
    // is opened.
    modifyAttributes(new LdapName(dn), method, attributes);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#modifyAttributes(javax.naming.Name, javax.naming.directory.ModificationItem[])
   */
  public void modifyAttributes(Name dn, ModificationItem[] mods) {
    // The ModificationItem overloads go through the template, which obtains and releases the
    // context itself.
    ldapTemplate.modifyAttributes(dn, mods);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#modifyAttributes(java.lang.String, javax.naming.directory.ModificationItem[])
   */
  public void modifyAttributes(String dn, ModificationItem[] mods) {
    ldapTemplate.modifyAttributes(dn, mods);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getAttributes(java.lang.String)
   */
  public Attributes getAttributes(String dn) throws InvalidNameException {
    return getAttributes(dn, null);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getAttributes(javax.naming.Name)
   */
  public Attributes getAttributes(Name dn) {
    return getAttributes(dn, null);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getAttributes(java.lang.String, java.lang.String[])
   */
  public Attributes getAttributes(String dn, String[] attrs) throws InvalidNameException {
    return getAttributes(new LdapName(dn), attrs);
  }

  /* (non-Javadoc)
   * @see org.misatro.ldap.core.ILdapFacade#getAttributes(javax.naming.Name, java.lang.String[])
   */
  public Attributes getAttributes(Name dn, String[] attrs) {
    // A null attrs asks JNDI for all attributes; the context is closed in the finally block once
    // the Attributes have been returned or the error wrapped.
    DirContext ctx = contextSource.getReadOnlyContext();
    try {
      return ctx.getAttributes(dn, attrs);
    } catch (NamingException e) {
      logger.error("Exception in getAttributes(String " + dn + "String[] " + attrs + ")");
      logger.error("Exception trace:", e);
      throw new RuntimeException(e);
    } finally {
      closeContext(ctx);
    }
  }

  /**
   * Closes a context taken directly from the context source; a failure to close is swallowed.
   */
  private void closeContext(DirContext ctx) {
    try {
      ctx.close();
    } catch (NamingException e) {
      // The operation's own result or exception stands.
    }
  }

  /**
   * Stores the name and switches the shared context source to proxy authorization as that DN.
   * Every context it hands out afterwards, including the template's, acts for that DN; for
   * example, "uid=user1,dc=example,dc=org" is passed as the proxy DN string.
   */
  public void setAuthDn(Name authDn) {
    this.authDn = authDn;
    contextSource.setProxyDn(authDn.toString());
    contextSource.setProxyEnabled(true);
  }

  public void setAuthDn(String authDn) throws InvalidNameException {
    // A malformed string throws InvalidNameException before the context source is touched.
    setAuthDn(new LdapName(authDn));
  }

  public void setClassDefinitionDao(IESchemaClassDao classDefinitionDao) {
    this.classDefinitionDao = classDefinitionDao;
  }

  public void setContextSource(ProxyAuthzContextSource contextSource) {
    this.contextSource = contextSource;
  }

  public void setLdapTemplate(LdapTemplate ldapTemplate) {
    this.ldapTemplate = ldapTemplate;
  }

  public void setType(FacadeTypes type) {
    // Only affects getType, isRootFacade and isAnonymousFacade.
    this.type = type;
  }

}
