/*
 * Reads the <ldap> repositories of an XML file on the classpath into JNDI environment tables, one
 * per repository, held by one shared instance. parse picks the file and caches its result by file
 * name, so a second parse of the same name only makes the cached list current again, and
 * getLdapEnvironments returns the list of whichever file parse handled last. Each table holds the
 * LDAP context factory, a provider URL built from host and port, and the keys of ELEMENT_TO_KEY
 * for those child elements that are present.
 */
package com.zalsalin.confluence.net.ldap.atlassianuser;

import com.zalsalin.confluence.net.ldap.LDAPLookupUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the LDAP repositories of Confluence's atlassian-user.xml into one JNDI environment per
 * &lt;ldap&gt; element.
 */
public class AUParser {

	public static final String DEFAULT_FILENAME = "atlassian-user.xml";

	/**
	 * Pairs of child element name and the environment key that its trimmed text is stored under;
	 * an absent element leaves its key out, since Hashtable refuses null values.
	 */
	private static final String[][] ELEMENT_TO_KEY = {
			{ "securityPrincipal", "java.naming.security.principal" },
			{ "securityCredential", "java.naming.security.credentials" },
			{ "securityAuthentication", "java.naming.security.authentication" },
			{ "baseContext", LDAPLookupUtil.LDAPUTIL_LDAP_SEARCH_BASE },
			{ "usernameAttribute", LDAPLookupUtil.LDAPUTIL_LDAP_ID_ATTRIBUTE },
			{ "firstnameAttribute", LDAPLookupUtil.LDAPUTIL_LDAP_FIRST_NAME_ATTRIBUTE },
			{ "surnameAttribute", LDAPLookupUtil.LDAPUTIL_LDAP_LAST_NAME_ATTRIBUTE },
			{ "emailAttribute", LDAPLookupUtil.LDAPUTIL_LDAP_EMAIL_ATTRIBUTE } };

	private static AUParser gInstance;

	/**
	 * The environments of each file read, kept so that a file is read once and its list stays
	 * the same live list.
	 */
	private final Map<String, List<Hashtable<String, String>>> fParsedFiles = new HashMap<String, List<Hashtable<String, String>>>();

	/**
	 * The current list, null until parse first succeeds; it is the same list object that
	 * fParsedFiles holds, not a copy.
	 */
	private List<Hashtable<String, String>> fLdapEnvironments;

	/**
	 * Creates the instance lazily; synchronized so that two first callers cannot each create one.
	 */
	public static synchronized AUParser getInstance() {
		if (gInstance == null) {
			gInstance = new AUParser();
		}
		return gInstance;
	}

	/**
	 * Reads the file from the classpath, atlassian-user.xml when fileName is null.
	 */
	public synchronized void parse(String fileName) throws SAXException, IOException {
		if (fileName == null) {
			fileName = DEFAULT_FILENAME;
		}
		// A file parsed before returns at once with its cached list, so the file is never read
		// twice by this instance.
		fLdapEnvironments = fParsedFiles.get(fileName);
		if (fLdapEnvironments != null) {
			return;
		}
		InputStream is = getClass().getClassLoader().getResourceAsStream(fileName);
		// getResourceAsStream returns null for a missing resource instead of throwing, hence the
		// explicit IOException.
		if (is == null) {
			throw new IOException("Unable to find " + fileName + " on the classpath");
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only handle the SAXException and IOException that the
			// signature declares.
			throw new SAXException(e);
		} finally {
			// The stream is closed whether parsing succeeds or fails.
			is.close();
		}
		List<Hashtable<String, String>> envs = new ArrayList<Hashtable<String, String>>();
		// getElementsByTagName searches all descendants, so <ldap> elements at any depth count, in
		// document order; a file with none gives an empty list.
		NodeList repositories = doc.getElementsByTagName("ldap");
		for (int i = 0; i < repositories.getLength(); i++) {
			Element repository = (Element) repositories.item(i);
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
			env.put("java.naming.provider.url", "ldap://" + getText(repository, "host") + ":"
					+ getText(repository, "port"));
			for (int j = 0; j < ELEMENT_TO_KEY.length; j++) {
				String value = getText(repository, ELEMENT_TO_KEY[j][0]);
				if (value != null) {
					env.put(ELEMENT_TO_KEY[j][1], value);
				}
			}
			envs.add(env);
		}
		// Cached only after the whole file was read; a failed parse leaves fLdapEnvironments null
		// from the lookup above and caches nothing, so the next call reads the file again.
		fParsedFiles.put(fileName, envs);
		fLdapEnvironments = envs;
	}

	private static String getText(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		// Takes the first matching descendant at any depth, trimmed; null when there is none.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	/**
	 * @return the environments of the file read last
	 */
	public List<Hashtable<String, String>> getLdapEnvironments() {
		return fLdapEnvironments;
	}
}
