package com.zalsalin.confluence.net.ldap;

import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Turns the values of the email alias attribute into the user's mail aliases. Named by
 * ldaputil.ldap.emailAliasesLdapAttributeParser.
 */
public interface ILDAPEmailAliasProcessor {

	/**
	 * @param prefixes - the prefixes of ldaputil.ldap.emailAliasesLdapAttributeSearchPrefix
	 */
	void setEmailAliasPrefixes(String[] prefixes);

	/**
	 * @param values - every value of the alias attribute
	 * @return the mail aliases
	 */
	List<String> extractEmailAliases(NamingEnumeration values) throws NamingException;
}
