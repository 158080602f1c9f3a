package org.misatro.eschema;

/**
 * An LDAP filter operator that an attribute definition offers.
 */
public interface ILdapOperator {
}
