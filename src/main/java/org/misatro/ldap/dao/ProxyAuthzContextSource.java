/*
 * Extends the LDAP context source so that every read-only and read-write context it hands out
 * carries a proxied-authorization request control for a configured DN. If attaching the control
 * fails, the context is closed and the error is rethrown as a translated Spring exception.
 */
package org.misatro.ldap.dao;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.springframework.ldap.support.LdapContextSource;

public class ProxyAuthzContextSource extends LdapContextSource {

	private String proxyDn;
	/**
	 * Proxying is on by default, so setting a proxy DN alone is enough to activate it.
	 */
	private boolean proxyEnabled=true;
	@Override
	public DirContext getReadOnlyContext() {
		DirContext ctx = super.getReadOnlyContext();
		
		addProxyAuthzControl(ctx);
		
		return ctx;
	}

	

	@Override
	public DirContext getReadWriteContext() {
		
		DirContext ctx = super.getReadWriteContext();
		
		addProxyAuthzControl(ctx);
		
		return ctx;
	}
	
	private void addProxyAuthzControl(DirContext ctx) {
		// No control is added while proxying is disabled or no DN has been set.
		if(proxyEnabled && proxyDn!=null) {
			ProxyAuthz proxyControl = new ProxyAuthz(proxyDn);
			try {
				proxyControl.preProcess(ctx);
			} catch (NamingException e) {
				//An Exception occured; close the context if necessary.
				if(ctx!=null) try {
					ctx.close();
				} catch (Exception ce) {}
				// The checked naming exception is converted through the base class translator, so
				// callers see a runtime exception.
				throw getExceptionTranslator().translate(e);
			}	
		}
	}



	public void setProxyDn(String proxyDn) {
		this.proxyDn = proxyDn;
	}
	public String getProxyDn() {
		return proxyDn;
	}
	
	public boolean isProxyEnabled() {
		return proxyEnabled;
	}
	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}
}
