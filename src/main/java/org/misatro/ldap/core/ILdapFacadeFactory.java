package org.misatro.ldap.core;

/**
 * Hands out the facades an application works with.
 */
public interface ILdapFacadeFactory {

  /** The kinds of facade. */
  public enum FacadeTypes { FACADE_ROOT, FACADE_ANONYMOUS }

  /** A facade that reads without binding. */
  public ILdapFacade getAnonymousFacade();

  /** A facade that works as the given DN through the proxied-authorization control. */
  public ILdapFacade getUserFacade(String dn);

  /** A facade that works as the configured bind DN. */
  public ILdapFacade getRootFacade();

  public ILdapFacade createProxyFacade(String uid, String password);

  public ILdapFacade createProxyRootFacade();

  public boolean isUseAACL();
}
