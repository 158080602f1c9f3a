/*
 * Hands out ILdapFacade instances by fetching named beans from the Spring application context
 * stored through setApplicationContext. The anonymous facade is returned as configured. A user
 * facade gets its proxy DN set before it is returned, and the root facade is marked with type
 * FACADE_ROOT. Every getter reads ctx, so the context must be set before any of them runs.
 */
package org.misatro.ldap.dao;

import javax.naming.InvalidNameException;

import org.misatro.ldap.core.ILdapFacade;
import org.misatro.ldap.core.ILdapFacadeFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultLdapFacadeFactory implements ApplicationContextAware, ILdapFacadeFactory {

  private ApplicationContext ctx;

  public void setApplicationContext(ApplicationContext ctx) {
    this.ctx = ctx;
  }

  /** {@inheritDoc} */
  public ILdapFacade getAnonymousFacade() {
    return (ILdapFacade) ctx.getBean("anonymousLdapFacade");
  }

  /** {@inheritDoc} */
  public ILdapFacade getUserFacade(String dn) {
    // The DN string is parsed and applied through setAuthDn on the bean the context returns; an
    // unparsable DN becomes a RuntimeException wrapping the InvalidNameException.
    DefaultLdapFacade userFacade = (DefaultLdapFacade) ctx.getBean("userLdapFacade");
    try {
      userFacade.setAuthDn(dn);
      return userFacade;
    } catch (InvalidNameException e) {
      throw new RuntimeException("The DN passed as argument is not a DN", e);
    }
  }

  /** {@inheritDoc} */
  public DefaultLdapFacade getRootFacade() {
    // Takes the userLdapFacade bean and marks it FACADE_ROOT, so isRootFacade returns true; no
    // proxy DN is set here.
    DefaultLdapFacade rootFacade = (DefaultLdapFacade) ctx.getBean("userLdapFacade");
    rootFacade.setType(FacadeTypes.FACADE_ROOT);
    return rootFacade;
  }

  /** {@inheritDoc} */
  public ILdapFacade createProxyFacade(String uid, String password) {
    throw new RuntimeException("Deprecated method");
  }

  /** {@inheritDoc} */
  public ILdapFacade createProxyRootFacade() {
    throw new RuntimeException("Deprecated method");
  }

  /** {@inheritDoc} */
  public boolean isUseAACL() {
    throw new RuntimeException("Deprecated method");
  }

}
