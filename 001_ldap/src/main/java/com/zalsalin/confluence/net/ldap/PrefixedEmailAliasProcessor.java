package com.zalsalin.confluence.net.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Keeps each alias value that starts with one of the prefixes, letter case ignored, without that
 * prefix; for example "smtp:aa@corp.local" gives "aa@corp.local". With no prefixes every value is
 * kept as it is.
 */
public class PrefixedEmailAliasProcessor implements ILDAPEmailAliasProcessor {

	private String[] fPrefixes;

	public void setEmailAliasPrefixes(String[] prefixes) {
		fPrefixes = prefixes;
	}

	public List<String> extractEmailAliases(NamingEnumeration values) throws NamingException {
		List<String> aliases = new ArrayList<String>();
		while (values.hasMore()) {
			String value = values.next().toString();
			// Null prefixes keep every value, but an empty array keeps none, since no prefix can
			// match.
			if (fPrefixes == null) {
				aliases.add(value);
				continue;
			}
			for (int i = 0; i < fPrefixes.length; i++) {
				// Trimmed, so " smtp:" matches as "smtp:"; a value matching no prefix is dropped.
				String prefix = fPrefixes[i].trim();
				if (value.regionMatches(true, 0, prefix, 0, prefix.length())) {
					aliases.add(value.substring(prefix.length()));
					// Only the first matching prefix is stripped, so the order of the prefixes
					// decides.
					break;
				}
			}
		}
		return aliases;
	}
}
