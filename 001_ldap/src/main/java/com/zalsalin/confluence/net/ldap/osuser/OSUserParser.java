package com.zalsalin.confluence.net.ldap.osuser;

import com.zalsalin.confluence.net.ldap.LDAPLookupUtil;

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

/**
 * Reads the providers of Confluence's osuser.xml: each &lt;provider class="..."&gt; of the
 * required class gives one JNDI environment from its &lt;property name="..."&gt; elements.
 */
public class OSUserParser {

	public static final String DEFAULT_FILENAME = "osuser.xml";

	private static OSUserParser gInstance;

	/**
	 * Per file read, the environments of each provider class, kept so that a file is read once
	 * and its lists stay the same live lists.
	 */
	private final Map<String, Map<String, List<Hashtable<String, String>>>> fParsedFiles = new HashMap<String, Map<String, List<Hashtable<String, String>>>>();

	private Map<String, List<Hashtable<String, String>>> fProviders;

	private String fRequiredProvider;

	public static synchronized OSUserParser getInstance() {
		if (gInstance == null) {
			gInstance = new OSUserParser();
		}
		return gInstance;
	}

	/**
	 * Reads the file from the classpath, osuser.xml when fileName is null. A file that cannot be
	 * found, read or parsed gives ParserConfigurationException too.
	 */
	public synchronized void parse(String fileName) throws ParserConfigurationException {
		if (fileName == null) {
			fileName = DEFAULT_FILENAME;
		}
		// A file already read is not read again: its cached providers become the current ones, so
		// later edits are not seen.
		fProviders = fParsedFiles.get(fileName);
		if (fProviders != null) {
			return;
		}
		Document doc;
		// try-with-resources closes the stream on every path; a null stream is allowed here and
		// checked just below.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(fileName)) {
			if (is == null) {
				throw new ParserConfigurationException("Unable to find " + fileName + " on the classpath");
			}
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException e) {
			// Rethrown as it is, so the not-found message is not wrapped in an "Unable to read"
			// one.
			throw e;
		} catch (Exception e) {
			// Any other failure, IO or SAX, keeps only its message; the original exception is not
			// kept as a cause.
			throw new ParserConfigurationException("Unable to read " + fileName + ": " + e.getLocalizedMessage());
		}
		Map<String, List<Hashtable<String, String>>> providers = new HashMap<String, List<Hashtable<String, String>>>();
		NodeList providerNodes = doc.getElementsByTagName("provider");
		for (int i = 0; i < providerNodes.getLength(); i++) {
			Element provider = (Element) providerNodes.item(i);
			Hashtable<String, String> env = new Hashtable<String, String>();
			NodeList properties = provider.getElementsByTagName("property");
			for (int j = 0; j < properties.getLength(); j++) {
				Element property = (Element) properties.item(j);
				// Properties nested at any depth count, and a later property of the same name
				// replaces an earlier one.
				env.put(property.getAttribute("name"), property.getTextContent().trim());
			}
			if (env.get("searchBase") != null) {
				// The provider's searchBase is copied to the ldaputil search-base key, so it can
				// be read under either name.
				env.put(LDAPLookupUtil.LDAPUTIL_LDAP_SEARCH_BASE, env.get("searchBase"));
			}
			// Providers are grouped by their class attribute, keeping document order within each
			// class.
			providers.computeIfAbsent(provider.getAttribute("class"),
					k -> new ArrayList<Hashtable<String, String>>()).add(env);
		}
		fParsedFiles.put(fileName, providers);
		fProviders = providers;
	}

	/**
	 * @param className - the provider class whose entries are the LDAP servers
	 */
	public void setRequiredProvider(String className) {
		// Read by getLdapEnvironments on each call, so it can be set before or after parse.
		fRequiredProvider = className;
	}

	/**
	 * @return the environments of the required provider class in the file read last
	 */
	public synchronized List<Hashtable<String, String>> getLdapEnvironments() {
		// parse must have run first. An unknown class gets an empty list that is stored in the
		// cache, so callers never get null and always get the same live list.
		return fProviders.computeIfAbsent(fRequiredProvider, k -> new ArrayList<Hashtable<String, String>>());
	}
}
