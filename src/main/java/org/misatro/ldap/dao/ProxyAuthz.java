package org.misatro.ldap.dao;

import java.nio.charset.Charset;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;

import org.springframework.ldap.support.control.AbstractRequestControlDirContextProcessor;

public class ProxyAuthz extends AbstractRequestControlDirContextProcessor {

	private static final String LDAP_PROXY_AUTHZ_CONTROL_OID="2.16.840.1.113730.3.4.18";
	
	private String dn;
	/**
	 * Kept private so every instance must be given a proxied DN.
	 */
	private ProxyAuthz() {
		super();
	}

	public ProxyAuthz(String proxiedUserDn) {
		this();
		dn = proxiedUserDn;
	}

	/* (non-Javadoc)
	 * @see org.springframework.ldap.support.control.AbstractRequestControlDirContextProcessor#createRequestControl()
	 */
	@Override
	public Control createRequestControl() {
		// The control is critical, so a server that does not support it must fail the operation
		// rather than ignore it. The value is "dn: " followed by the DN, e.g. "dn: cn=admin",
		// encoded as UTF-8.
		return new BasicControl(LDAP_PROXY_AUTHZ_CONTROL_OID,true,new StringBuilder("dn: ").append(dn).toString().getBytes(Charset.forName("UTF-8")));
	}

	/* (non-Javadoc)
	 * @see org.springframework.ldap.support.control.AbstractRequestControlDirContextProcessor#postProcess(javax.naming.directory.DirContext)
	 */
	@Override
	public void postProcess(DirContext ctx) throws NamingException {
	}
}
