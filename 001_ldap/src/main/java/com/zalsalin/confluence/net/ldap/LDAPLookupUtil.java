/*
 * Looks up user details in an LDAP directory through JNDI, using connection environments taken
 * from an atlassian-user or osuser configuration plus a properties file. Construction loads the
 * properties, reads the settings common to both providers, has the chosen parser build a list of
 * environments, and then tries each environment in turn. The first one that yields a context, and
 * passes the optional lookup-user check, becomes fContext and fCurrentEnv. Lookups by id, email,
 * wildcard, custom filter and domain-controller listing all search that context under the current
 * environment's search base. Each result is mapped to an LDAPUser by the position of its attribute
 * in fRequiredAttributes.
 */
package com.zalsalin.confluence.net.ldap;

import com.zalsalin.confluence.net.ldap.atlassianuser.AUParser;
import com.zalsalin.confluence.net.ldap.osuser.OSUserParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * This class will perform a lookup upon the specified LDAP resource(s), and
 * will provide limited user details for a given search (be it //id//, partial
 * //name//, //email// etc.
 */
public class LDAPLookupUtil {

	private static final Log LOG = LogFactory.getLog(LDAPLookupUtil.class);

	/**
	 * Classpath resource read by the no-argument constructor; if it cannot be found, construction
	 * fails with an LDAPException.
	 */
	private String LDAPUTIL_PROPERTIES = "ldaputil.properties";

	/**
	 * The active configuration. It is read throughout the object's life, not only during init: the
	 * email lookup and processEnum read their alias settings straight from it.
	 */
	private Properties fProperties;

	//[start] keys defined in config file:
	
	/**
	 * Optional user which is looked up to validate a newly created initial context.
	 * If the key is absent, the context is not validated.
	 */
	public static final String LDAPUTIL_INITIAL_CONTEXT_VALIDATION_LOOKUP_USER = "ldaputil.ldap.initialContextValidationLookupUser";

	/**
	 * Its value must match one of the two provider constants below, ignoring case. init reads it
	 * without a null check, so the key has to be present.
	 */
	public static final String LDAPUTIL_PROVIDER_TYPE = "ldaputil.providerType";

	public static final String LDAPUTIL_PROVIDER_OSUSER = "osuser";

	public static final String LDAPUTIL_PROVIDER_ATLASSIAN_USER = "atlassian-user";

	/**
	 * Required when the provider type is osuser; passed to OSUserParser.setRequiredProvider to
	 * select the environments.
	 */
	public static final String LDAPUTIL_OSUSER_PROVIDERCLASS = "ldaputil.osuser.providerClass";

	/**
	 * Read from the current environment table, not from the properties, by every search method.
	 */
	public static final String LDAPUTIL_LDAP_SEARCH_BASE = "ldaputil.ldap.searchBase";

	/**
	 * Required in each environment by setupAttributesForEnv. The email lookup reads it from the
	 * properties instead, and for osuser it is copied from the properties into each environment.
	 */
	public static final String LDAPUTIL_LDAP_EMAIL_ATTRIBUTE = "ldaputil.ldap.emailLdapAttribute";

	/**
	 * Optional. When an environment has it, it becomes element 4 of fRequiredAttributes, and the
	 * parser key below must then be present too.
	 */
	public static final String LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE =
			"ldaputil.ldap.emailAliasesLdapAttribute";

	/**
	 * Comma-separated prefixes. They are used to build the alias terms of the email filter and are
	 * handed to the alias processor.
	 */
	public static final String LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_SEARCH_PREFIX =
			"ldaputil.ldap.emailAliasesLdapAttributeSearchPrefix";

	/**
	 * Fully qualified name of an ILDAPEmailAliasProcessor class, instantiated reflectively by
	 * processEnum on each search.
	 */
	public static final String LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER =
			"ldaputil.ldap.emailAliasesLdapAttributeParser";

	/**
	 * Becomes element 0 of fRequiredAttributes and is the attribute matched by getUserDetails.
	 */
	public static final String LDAPUTIL_LDAP_ID_ATTRIBUTE = "ldaputil.ldap.userIdLdapAttribute";

	public static final String LDAPUTIL_LDAP_FIRST_NAME_ATTRIBUTE = "ldaputil.ldap.firstNameAttribute";

	public static final String LDAPUTIL_LDAP_LAST_NAME_ATTRIBUTE = "ldaputil.ldap.lastNameAttribute";

	/**
	 * Concatenated raw into the id and email filters inside "(&...)", so it must itself be a
	 * complete parenthesised filter.
	 */
	public static final String LDAPUTIL_LDAP_NARROWING_FILTER_EXPRESSION =
			"ldaputil.ldap.narrowingFilterExpression";

	/**
	 * Parsed as an integer. Values outside 0..3 are rejected, and an absent key gives 2, subtree
	 * scope.
	 */
	public static final String LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE =
			"ldaputil.ldap.subtreeScope";

	/**
	 * Required integer. Whitespace around it is trimmed, and it is passed to
	 * LDAPUser.setFullNameFormat for every user created.
	 */
	public static final String LDAPUTIL_LDAP_NAME_FORMAT = "ldaputil.ldap.fullNameFormat";
	
	/**
	 * sets whether or not to use a forced USER ID case, 0, is use lower case,
	 * 1 is use upper case, any other value does not alter the user id
	 */
	public static final String LDAPUTIL_LDAP_FORCE_USERID_CASE = "ldaputil.ldap.forceUserIDCase";

	/**
	 * Filter used by searchForDCs. Each match contributes the value of the id attribute as a
	 * server name.
	 */
	public static final String LDAPUTIL_LDAP_DC_LIST_FILTER_EXPRESSION = "ldaputil.ldap.dclistFilterExpression";

	/**
	 * Applied as java.naming.referral to every atlassian-user environment, unless the system
	 * property ATLASSIAN_REFERRAL_KEY is set.
	 */
	public static final String LDAPUTIL_LDAP_REFERRAL_POLICY = "ldaputil.java.naming.referral";

	/**
	 * Sets a replacement for the default LDAP configuration file, which is 'atlassian-user.xml' or 'osuser.xml'
	 * , dependant upon the provider type. 
	 */	
	public static final String LDAPUTIL_LDAP_PROVIDER_FILENAME_OVERRIDE="ldaputil.providerFilenameOverride";
	
	/**
	 * Filter template for isUserEnabled, whose first occurrence of USERID is replaced by the
	 * escaped user id.
	 */
	public static final String LDAPUTIL_LDAP_IS_USER_ENABLED_FILTER_EXPRESSION="ldaputil.ldap.userEnabledFilterExpression";

	/**
	 * System property holding the referral policy, takes precedence over
	 * ldaputil.java.naming.referral.
	 */
	public static final String ATLASSIAN_REFERRAL_KEY = "atlassian.java.naming.referral";

	private static final String HOST_KEY = "host";

	//[end] keys defined in config file:

	/**
	 * A list of environments, used to configure the initial context
	 * (directory root.)
	 * 
	 * [key] -> [value] entries (sourced from the parsed config file, either
	 * atlassian-user.xml, or osuser.xml)
	 */
	private List<Hashtable<String, String>> fEnvs = null;

	/**
	 * The environment behind fContext. Its search base and id attribute drive every search, and
	 * setLDAPEnvProperty writes into it.
	 */
	private Hashtable<String, String> fCurrentEnv = null;

	/**
	 * did we have a properties change after the connection was negotiated?
	 */
	private boolean fLDAPEnvUpdated = false;

	/**
	 * Override for default lookup, set from the
	 * ldaputil.providerFilenameOverride property, optional.
	 */
	private String fOverrideLDAPConfigFilename=null;

	/**
	 * The initial context of the current environment.
	 */
	private InitialDirContext fContext;

	/**
	 * May be null; when set, it is ANDed with the id and email filters.
	 */
	private String fNarrowingFilter;

	private String fDCListingFilter;

	/**
	 * Set from the current environment on each init attempt, so it follows whichever server was
	 * accepted.
	 */
	private String fUserIdAttribute;

	/**
	 * Passed unchanged to every LDAPUser built by createLDAPUser.
	 */
	private int fFullNameFormat;

	/**
	 * Parsed without trimming, so surrounding whitespace or an absent key raises
	 * NumberFormatException, which is rethrown as LDAPException.
	 */
	private int fForceUserIDCase;

	/**
	 * Shared by searchFor(String) and searchForDCs. init resets its returning attributes to those
	 * of each environment it tries.
	 */
	private SearchControls fControl;

	/**
	 * Fixed order: id, first name, last name, email, then the alias attribute when configured.
	 * createLDAPUser's switch and processEnumForDCList both depend on this order.
	 */
	private String[] fRequiredAttributes;

	private String fReferralPolicy;

	/**
	 * set by the scope constants you see in the properties file
	 * 0 for object scope, 1 for one level scope, 2 for subtree scope
	 * @see SearchControls
	 */
	private int fSearchScope;

	/**
	 * Command-line entry with one argument (-listdc, -generate or a user id) or two (-checkuser
	 * USER). Constructing the helper already connects, so it throws if the properties resource is
	 * missing or no server passes verification.
	 */
	public static void main(String[] args) throws LDAPException {

		LDAPLookupUtil helper = new LDAPLookupUtil();

		if (args.length == 1) {

			// The one-argument flags are compared case-sensitively, so any other spelling is
			// treated as a user id.
			if (args[0].equals("-listdc")) {
				System.out.println("Listing DC's:");
				try {
					// searchForDCs returns null when the DC filter matches nothing, which is the
					// case reported in the else branch.
					List<String> dcList = helper.searchForDCs();
					if (dcList != null) {
						System.out
								.println("You have the following Domain Controllers configured : ");
						Iterator iterator = dcList.iterator();
						while (iterator.hasNext()) {
							String server = (String) iterator.next();
							System.out.println(" - " + server);
						}
					} else {
						System.out
								.println("No Domain Controlers were found, which is surely wrong.  Perhaps the "
										+ "initial bind context was too low, consider making it top-level, eg DC=this,Dc=that");
					}
				} catch (LDAPException ldape) {
					ldape.printStackTrace();
				}

			} else if (args[0].equals("-generate")) {
				System.out
						.println("Generating comprehensive NTLM configuration file based on configuration in 'atlassian-user.xml'");
				helper.generateNTLMConfigFile();
			} else {
				// Any other single argument is looked up as a user id through getUserDetails.
				try {
					System.out.println("Listing a user:");
					LDAPUser u = helper.getUserDetails(args[0]);
					if (u == null) {
						System.out.println("No user found for id: " + args[0]);
						return;
					}
					System.out.println("Got id: " + u.getUserId());
					System.out.println("Got lastName: " + u.getLastName());
					System.out.println("Got firstName: " + u.getFirstName());
					System.out.println("Got fullName: " + u.getFullName());
					System.out
							.println("Got email: "
									+ (u.getEmail() != null ? u.getEmail()
											: "not found..."));
				} catch (LDAPException ldape) {
					ldape.printStackTrace();
				}

			}

		} 
		else if (args.length == 2 && args[0].equalsIgnoreCase("-checkuser")) {
			// -checkuser is matched ignoring case. It prints false both when the user is absent or
			// disabled and when the search fails.
			System.out
					.println("Checking user exists and is enabled: " + args[1]);
			boolean isenabled = helper.isUserEnabled(args[1]);
			System.out.println("User " + args[1]
					+ ", valid and enabled status: " + isenabled);
		} else {
			System.err.println("Usage: LDAPConfigHelper <id>");
			System.err
					.println("Usage: LDAPConfigHelper -listdc   : will list the domain controllers (likely replicated) within a single domain.");
			System.err
					.println("Usage: LDAPConfigHelper -generate   : will derive the severs via -listdc, will load "
							+ "atlassian-user.xml and will regenerate ntlm-atlassian-user.xml with individual "
							+ "keyed LDAP server entries");
			System.err
					.println("Usage: LDAPConfigHelper -checkuser USER  : will lookup the given user, and test whether the user exists and is valid (enabled)");
		}
	}

	/**
	 * Plain-text markers for generateNTLMConfigFile, which scans the XML with indexOf instead of
	 * parsing it.
	 */
	final String REPOSITORIES_START_TAG = "<repositories>";

	final String REPOSITORIES_END_TAG = "</repositories>";

	final String HOST_START_TAG = "<host>";

	final String HOST_END_TAG = "</host>";

	/**
	 * It has no closing bracket, so it also matches an opening ldap tag that carries attributes.
	 */
	final String LDAP_START_TAG = "<ldap";

	final String LDAP_END_TAG = "</ldap>";

	/**
	 * Generates a comprehensive NTLM config file based on the existing config
	 * and the DC's found
	 * 
	 * @throws LDAPException
	 */
	private void generateNTLMConfigFile() throws LDAPException {

		// The environments serve only for the warning; the template comes from atlassian-user.xml
		// in the working directory.
		List<Hashtable<String, String>> envs = getConfiguredEnvironements();
		if (envs.size() > 1) {
			LOG.warn("Um, mulitple configs in atlassian-user.xml, "
					+ "Using the first as a template.");
		}

		List<String> dcList = searchForDCs();
		if (dcList == null) {
			LOG.error("No Domain Controlers were found, which is surely wrong.  Perhaps the "
					+ "initial bind context was too low, consider making it top-level, eg DC=this,Dc=that");
			return;
		} else {

			// Relative path, resolved against the process working directory.
			File rawConfigFile = new File("atlassian-user.xml");
			OutputStream fos = null;

			try (FileInputStream fis = new FileInputStream(rawConfigFile)) {
				int read = 0;
				StringBuffer strData = new StringBuffer();
				byte[] buffer = new byte[1024];
				// Reads the file in 1024-byte chunks, decoding each with the platform charset,
				// until no bytes are reported available.
				while (fis.available() > 0) {
					read = fis.read(buffer);
					strData.append(new String(buffer, 0, read));
				}
				fis.close();

				String strRead = strData.toString();
				// Only the first ldap block and the first host element are used. Text before the
				// block is the head and text after it is the tail, so any later ldap blocks are
				// copied unchanged into the tail.
				int elementStartIdx = strRead.indexOf(LDAP_START_TAG);
				int elementEndIdx = strRead.indexOf(LDAP_END_TAG);

				String entr = strRead.substring(elementStartIdx, elementEndIdx
						+ LDAP_END_TAG.length());

				int hostStartIdx = strRead.indexOf(HOST_START_TAG);
				int hostEndIdx = strRead.indexOf(HOST_END_TAG);

				// The configured host name, trimmed. Each server's copy of the block substitutes
				// its own name for it.
				String hostStr = strRead.substring(hostStartIdx
						+ HOST_START_TAG.length(), hostEndIdx).trim();

				// An existing output file is deleted, so each run replaces it completely.
				File f = new File("ntlm-atlassian-user.xml");
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();

				fos = new FileOutputStream(f);

				//Here I add the 'Head'
				fos.write(strRead.substring(0, elementStartIdx).getBytes());
				fos.write("\n".getBytes());

				// Domain suffix from the first dot onward. For host "dc1.corp.example" it is
				// ".corp.example".
				String hostPostfix = hostStr
						.substring(hostStr.indexOf('.'));

				//now, lets write one entry per server
				for (Iterator iterator = dcList.iterator(); iterator.hasNext();) {

					String rawServer = (String) iterator.next();
					String server = rawServer.toLowerCase();
					// Names ending in "$" are cut at their first "$" and given the host's suffix:
					// "DC2$" is lowered to "dc2$" and becomes "dc2.corp.example". Other names are
					// used lowercased as they are.
					if (server.endsWith("$")) {
						server = server.substring(0, server.indexOf('$'))
								+ hostPostfix;
						System.out
								.println("Added LDAP coniguration block for: "
										+ server);
					}

					// replaceAll treats hostStr as a regular expression and replaces every
					// occurrence of it in the block with this server's name.
					String ldapEntr = entr.replaceAll(hostStr, server);

					// Prefixes the first key attribute value with the server name and a space, so
					// each copied block gets its own key: key="repo" becomes key="dc2.corp.example
					// repo".
					ldapEntr = ldapEntr.replaceFirst("key=\"", "key=\""
							+ server + " ");

					fos.write(ldapEntr.getBytes());
					fos.write("\n".getBytes());

				}

				//Here I add the 'Tail'
				fos.write("\n".getBytes());
				// The tail starts right after the first closing ldap tag and runs to the end of
				// the file.
				fos.write(strRead.substring(
						elementEndIdx + LDAP_END_TAG.length(), strRead.length())
						.getBytes());

				fos.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// closes the output also when writing it failed on the way
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Loads ldaputil.properties from the classpath and then connects through init.
	 */
	public LDAPLookupUtil() throws LDAPException {
		loadConfigFile();
		init();
	}

	/**
	 * Keeps a reference to the given Properties rather than a copy, so later changes to it are
	 * seen by the lookups that read fProperties.
	 */
	public LDAPLookupUtil(Properties p) throws LDAPException {
		setConfiguration(p);
		init();
	}

	private void loadConfigFile() throws LDAPException {
		// Uses this class's class loader. A missing resource returns null here and is turned into
		// an LDAPException below.
		InputStream is = getClass().getClassLoader().getResourceAsStream(
				LDAPUTIL_PROPERTIES);

		if (is != null) {
			try {
				fProperties = new Properties();
				fProperties.load(is);
			} catch (IOException e) {
				e.printStackTrace();
				throw new LDAPException("Unable to load properties from file "
						+ LDAPUTIL_PROPERTIES + ": "
						+ e.getLocalizedMessage());
			}
			LOG.info("loaded LDAPUTIL properties");
		} else {
			throw new LDAPException("Unable to load config file: "
					+ LDAPUTIL_PROPERTIES);
		}
	}

	private void setConfiguration(Properties p) {
		if (p != null) {
			fProperties = p;
		} else {
			throw new IllegalArgumentException(
					"Cannot set a null LDAPUTIL Configuration");
		}
	}

	/**
	 * processCommonConfig must run first: it creates fControl and sets the override file name that
	 * the provider parsers and the connection loop rely on. The method is also rerun on a pending
	 * environment change and after a CommunicationException.
	 */
	private void init() throws LDAPException {

		processCommonConfig();

		String provider = fProperties.getProperty(LDAPUTIL_PROVIDER_TYPE);

		if ((!provider.equalsIgnoreCase(LDAPUTIL_PROVIDER_ATLASSIAN_USER))
				&& (!provider
						.equalsIgnoreCase(LDAPUTIL_PROVIDER_OSUSER))) {

			throw new LDAPException(
					"Unable to determine which LDAP configuration contains "
							+ "the DC, which is required for NTLM, choices in the '"
							+ LDAPUTIL_PROPERTIES
							+ "' file are: "
							+ LDAPUTIL_PROVIDER_OSUSER
							+ " or "
							+ LDAPUTIL_PROVIDER_ATLASSIAN_USER);
		}

		if (provider.equalsIgnoreCase(LDAPUTIL_PROVIDER_ATLASSIAN_USER)) {
			processAtlassianUserConfig();
		} else {
			processOSuserConfig();
		}

		// If the parser produced no list, init returns with no context and no error, and later
		// lookups throw "No context."
		if (fEnvs != null) {

			boolean success = false;
			Exception ex = null;

			// One-based position, used in logs as "2/3".
			int cnt = 1;

			for (Iterator iterator = fEnvs.iterator(); iterator.hasNext()
					&& (!success);) {

				fCurrentEnv = (Hashtable<String, String>) iterator.next();

				// Called outside the try, so a missing attribute name aborts the whole init
				// instead of moving on to the next environment.
				setupAttributesForEnv(fCurrentEnv);
				fControl.setReturningAttributes(fRequiredAttributes);

				try {

					String lookupUrl = fCurrentEnv.get("java.naming.provider.url");
					String currentServer = cnt + "/" + fEnvs.size();
					LOG.info("Checking LDAP server " + currentServer + " : "
							+ lookupUrl);

					//close the context of an earlier environment or run, then create the Context for
					//this environment, null if it failed
					if (fContext != null) {
						fContext.close();
					}
					// createInitialContext returns null instead of throwing on any failure, which
					// lands in the else branch below.
					fContext = createInitialContext(fCurrentEnv);

					if (fContext != null) {

						// Must be cleared before the validation lookup: getUserDetails reruns init
						// while the flag is set, which would recurse.
						fLDAPEnvUpdated = false;
						String lookupUser = (String) fProperties
								.get(LDAPUTIL_INITIAL_CONTEXT_VALIDATION_LOOKUP_USER);

						if (lookupUser != null) {
							//try a lookup as a the user works...
							LOG.info("Lookup user was specified as :"
									+ lookupUser);

							// Runs against the context and environment just set up. Exceptions it
							// raises are caught below, and the loop moves on to the next
							// environment.
							LDAPUser u = getUserDetails(lookupUser);

							if (u != null) {

								LOG.info("LDAP Server connection "
										+ currentServer
										+ " passed lookup test: " + lookupUrl);

								success = true;
								//exit the loop, we have successfully connected
								break;
							} else {

								LOG.warn("Non fatal - Ldap server "
										+ currentServer
										+ " failed lookup test: " + lookupUrl);
							}
						}
						//no validation requested, accept the context
						else {
							LOG
									.info("LDAP connection not verified, key "
											+ LDAPUTIL_INITIAL_CONTEXT_VALIDATION_LOOKUP_USER
											+ " not found in "
											+ LDAPUTIL_PROPERTIES);

							success = true;
							//exit the loop, we have successfully connected
							break;
						}

					} else {
						LOG.warn("Non fatal - Ldap server " + currentServer
								+ " failed lookup test: " + lookupUrl);

					}

				} catch (Exception e) {
					LOG
							.error("Unexpected error:"
									+ e.getLocalizedMessage());
					e.printStackTrace();
					// Only the most recent exception is kept, for the final error message.
					ex = e;
				}

				cnt++;

			}
			// Reached only when every environment either failed to connect or failed the
			// lookup-user check.
			if (!success) {
				throw new LDAPException(
						"LDAP Server failed verification over all availble configurations: "
								+ (ex != null ? ex.getLocalizedMessage() : ""));
			}
		}
	}

	/**
	 * Reads fCurrentEnv rather than the anEnv parameter; init passes fCurrentEnv, so both are the
	 * same table. The id, first name, last name and email attributes are checked in that order,
	 * and the first missing one names itself in the exception. Values are trimmed.
	 */
	private void setupAttributesForEnv(Hashtable<String, String> anEnv)
			throws LDAPException {

		String idAttr = fCurrentEnv
				.get(LDAPUTIL_LDAP_ID_ATTRIBUTE);

		fUserIdAttribute = idAttr;

		String firstnameAttr = fCurrentEnv
				.get(LDAPUTIL_LDAP_FIRST_NAME_ATTRIBUTE);

		String lastnameAttr = fCurrentEnv
				.get(LDAPUTIL_LDAP_LAST_NAME_ATTRIBUTE);

		String emailAttr = fCurrentEnv
				.get(LDAPUTIL_LDAP_EMAIL_ATTRIBUTE);

		String emailAliasAttr = fCurrentEnv
				.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE);

		if (idAttr != null) {
			if (firstnameAttr != null) {
				if (lastnameAttr != null) {
					if (emailAttr != null) {
						// The alias attribute is optional, but once present it requires the parser
						// key in the same environment.
						if (emailAliasAttr != null) {
							if (fCurrentEnv
									.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER) != null) {
								fRequiredAttributes = new String[] {
										//element 0
										idAttr.trim(),
										//element 1
										firstnameAttr.trim(),
										//element 2
										lastnameAttr.trim(),
										//element 3
										emailAttr.trim(),
										//element 4
										emailAliasAttr.trim() };
							} else {
								throw new LDAPException(
										"LDAP lookup attribute ["
												+ LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER
												+ "] not found, MANDATORY when "
												+ "emailAliases ["
												+ fCurrentEnv
														.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE)
												+ "] attribute is specified.");
							}
						} else {
							//we can run without the alias attribute set
							fRequiredAttributes = new String[] {
									//element 0
									idAttr.trim(),
									//element 1
									firstnameAttr.trim(),
									//element 2
									lastnameAttr.trim(),
									//element 3
									emailAttr.trim() };
						}
					} else {
						throw new LDAPException("LDAP lookup attribute for 'emailAttr' "
								+ "not found for atlassian-user config.");
					}
				} else {
					throw new LDAPException("LDAP lookup attribute for 'lastName' "
							+ "not found for atlassian-user config.");
				}
			} else {
				throw new LDAPException("LDAP lookup attribute for 'firstName' "
						+ "not found for atlassian-user config.");
			}
		} else {
			throw new LDAPException("LDAP lookup attribute for 'ID' "
					+ "not found for atlassian-user config.");
		}

	}

	private void processAtlassianUserConfig() throws LDAPException {

		AUParser auParser = AUParser.getInstance();

		try {
			// A null override lets the parser fall back to its own file name.
			auParser.parse(fOverrideLDAPConfigFilename);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new LDAPException(
					"Unable to parse atlassian-user file, SAX problem: "
							+ e.getLocalizedMessage());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new LDAPException(
					"Unable to process atlassian-user file, IOProblem: "
							+ ioe.getLocalizedMessage());
		}

		// Replaces any list from an earlier init, so entries added by setLDAPEnvProperty survive
		// only if the parser hands back the same tables.
		fEnvs = auParser.getLdapEnvironments();

		String atlassianUserReferral = System.getProperties()
				.getProperty(ATLASSIAN_REFERRAL_KEY);

		String referralValue = null;

		// The system property takes precedence over the ldaputil key. Neither value is checked
		// against follow, ignore or throw.
		if (atlassianUserReferral != null) {

			referralValue = atlassianUserReferral;
			LOG.info("The atlassian referral flag '" + ATLASSIAN_REFERRAL_KEY
					+ "' detected value is [" + atlassianUserReferral
					+ "] must be in [follow|ignore|throw]");
		} else if (fReferralPolicy != null) {
			LOG
					.info("The ldaputil referral value '"
							+ LDAPUTIL_LDAP_REFERRAL_POLICY
							+ "' detected value is [" + fReferralPolicy
							+ "] (and must be in [follow|ignore|throw], not checked yet)");
			referralValue = fReferralPolicy;

		}

		// Written into every environment so each context uses the same referral mode.
		if (referralValue != null) {
			for (Iterator iterator = fEnvs.iterator(); iterator.hasNext();) {
				Hashtable<String, String> anEnv = (Hashtable<String, String>) iterator
						.next();
				anEnv.put("java.naming.referral", referralValue);
			}
		}

	}

	private void processOSuserConfig() throws LDAPException {

		LOG.info("Processing osuser config");

		String requiredClass = fProperties
				.getProperty(LDAPUTIL_OSUSER_PROVIDERCLASS);

		if (requiredClass != null) {
			OSUserParser osuserParser = OSUserParser.getInstance();

			try {
				// Parses the file, selects the environments of the configured provider class, and
				// then copies the attribute names into them.
				osuserParser.parse(fOverrideLDAPConfigFilename);
				osuserParser.setRequiredProvider(requiredClass);
				fEnvs = osuserParser.getLdapEnvironments();

				// osuser environments receive only these four keys and never the alias attribute,
				// so their fRequiredAttributes always has four elements. Hashtable rejects null
				// values, so each of the four must be set in the properties.
				for (Iterator iterator = fEnvs.iterator(); iterator.hasNext();) {

					Hashtable anEnv = (Hashtable) iterator.next();
					anEnv.put(LDAPUTIL_LDAP_ID_ATTRIBUTE,
							fProperties.get(LDAPUTIL_LDAP_ID_ATTRIBUTE));
					anEnv.put(LDAPUTIL_LDAP_FIRST_NAME_ATTRIBUTE,
							fProperties.get(LDAPUTIL_LDAP_FIRST_NAME_ATTRIBUTE));
					anEnv.put(LDAPUTIL_LDAP_LAST_NAME_ATTRIBUTE,
							fProperties.get(LDAPUTIL_LDAP_LAST_NAME_ATTRIBUTE));
					anEnv.put(LDAPUTIL_LDAP_EMAIL_ATTRIBUTE,
							fProperties.get(LDAPUTIL_LDAP_EMAIL_ATTRIBUTE));
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				throw new LDAPException(
						"Unable to parse OSUSER LDAP configuration: "
								+ e.getLocalizedMessage());
			}
		} else {
			throw new LDAPException(
					"The required osuser key did not have a value: "
							+ LDAPUTIL_OSUSER_PROVIDERCLASS);
		}
	}

	/**
	 * Perform config which is common to both the atlassian-user, and the
	 * osuser.xml config files.
	 * 
	 * @throws LDAPException
	 */
	private void processCommonConfig() throws LDAPException {
		LOG.info("Processing common config");
		fNarrowingFilter = fProperties
				.getProperty(LDAPUTIL_LDAP_NARROWING_FILTER_EXPRESSION);

		fDCListingFilter = fProperties
				.getProperty(LDAPUTIL_LDAP_DC_LIST_FILTER_EXPRESSION);

		fReferralPolicy = fProperties
				.getProperty(LDAPUTIL_LDAP_REFERRAL_POLICY);

		try {
			// An absent format becomes an LDAPException. A non-numeric format becomes one through
			// the NumberFormatException handler.
			String format = fProperties.getProperty(LDAPUTIL_LDAP_NAME_FORMAT);
			if (format==null) {
				throw new LDAPException(
						"Required key/value missing: "
								+ LDAPUTIL_LDAP_NAME_FORMAT);
			}
			fFullNameFormat = Integer.parseInt(fProperties
					.getProperty(LDAPUTIL_LDAP_NAME_FORMAT).trim());
		} catch (NumberFormatException nfe1) {
			throw new LDAPException("Illegal integer value for "
					+ LDAPUTIL_LDAP_NAME_FORMAT + " : "
					+ fProperties.getProperty(LDAPUTIL_LDAP_NAME_FORMAT));
		}
		
		try	{
			fForceUserIDCase = Integer.parseInt(fProperties
					.getProperty(LDAPUTIL_LDAP_FORCE_USERID_CASE));			
		} catch(NumberFormatException nfe1) 	{
			throw new LDAPException("Illegal integer value for "
				+ LDAPUTIL_LDAP_FORCE_USERID_CASE + " : "
				+ fProperties.getProperty(LDAPUTIL_LDAP_FORCE_USERID_CASE));
		}
		

		String subtreeScope = fProperties
				.getProperty(LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE);

		if (subtreeScope != null) {

			try {
				fSearchScope = Integer.parseInt(subtreeScope.trim());
			} catch (NumberFormatException nfe2) {
				throw new LDAPException("Illegal integer value for "
						+ LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE + " : "
						+ fProperties.getProperty(LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE));
			}
		} else {
			LOG.warn("No value for subtree scope, defaulting to "
					+ "a sensible (sub-tree) scope: 2");
			fSearchScope = SearchControls.SUBTREE_SCOPE;
		}

		// On the first init fRequiredAttributes is still null, which asks for all attributes until
		// init sets those of the environment.
		fControl = new SearchControls();
		// init replaces these returning attributes with those of each environment it tries.
		fControl.setReturningAttributes(fRequiredAttributes);

		if ((fSearchScope < 0) || (fSearchScope > 3)) {
			throw new LDAPException(
					"Illegal value for " + LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE + " : "
							+ fSearchScope);
		} else {
			fControl.setSearchScope(fSearchScope);
		}
		
		// Only overwritten when present, so a rerun of init keeps an override set earlier.
		String overrideLDAPConfigFilename=fProperties.getProperty(LDAPUTIL_LDAP_PROVIDER_FILENAME_OVERRIDE);
		if (overrideLDAPConfigFilename!=null) {
			fOverrideLDAPConfigFilename=overrideLDAPConfigFilename;
		}
	}

	private String getHostFromProvider(String providerURL) {

		String serverName = providerURL.substring(providerURL.indexOf("//") + 2);
		int portIdx = serverName.indexOf(":");
		if (portIdx != -1) {
			serverName = serverName.substring(0, portIdx);
		}
		return serverName;
	}


	/**
	 * Returns the new context, or null after logging the failure. NotContextException and
	 * ServiceUnavailableException must be caught before NamingException, their supertype, to get
	 * their own messages.
	 */
	private InitialDirContext createInitialContext(Hashtable env) {

		InitialDirContext context = null;

		try {
			LOG.info("Creating InitialDirContext for LDAP server: "
					+ (String) env.get("java.naming.provider.url") + "/"
					+ (String) env.get(LDAPUTIL_LDAP_SEARCH_BASE));

			context = new InitialDirContext(env);

			LOG.info("Context created.");

		} catch (NotContextException nce) {

			LOG
					.error("InitialDirContext could not be created: "
							+ nce.getLocalizedMessage());

			// Dumps the whole environment to help diagnose the failure, masking the credentials
			// value.
			for (Iterator iterator = env.keySet().iterator(); iterator.hasNext();) {
				String aKey = (String) iterator.next();
				//never write the bind credentials to the log
				String aValue = "java.naming.security.credentials".equals(aKey) ? "********"
						: (String) env.get(aKey);
				LOG.error("[ldap env] " + aKey + " = "
						+ aValue);
			}

		} catch (ServiceUnavailableException sue) {
			LOG.error("Service Unavailable.  Unable to configure initial context, "
					+ "connection failed [" + (String) env.get("java.naming.provider.url")+ "]");
		}
		catch (NamingException ne) {
			LOG.error("Naming Problem.  Unable to configure initial context: "
					+ ne.getLocalizedMessage());

			// The extra warning with the stack trace is logged only when the message lacks
			// "AcceptSecurityContext".
			if (ne.getLocalizedMessage().indexOf("AcceptSecurityContext") == -1) {
				LOG.warn("LDAP directory ["+ (String) env.get("java.naming.provider.url") + "]"
						+ " connection (authentication) failed : "
						+ ne.getLocalizedMessage(), ne);
			}

		} catch (Exception ce) {
			LOG
					.warn("Unknown Exception : "
							+ ((ce == null || ce.getClass() == NullPointerException.class) ? "NPE..."
									: ce.getLocalizedMessage()));
		}
		return context;
	}

	/**
	 * Escapes the characters which have a special meaning in an LDAP search
	 * filter value.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\' :
					escaped.append("\\5c");
					break;
				case '*' :
					escaped.append("\\2a");
					break;
				case '(' :
					escaped.append("\\28");
					break;
				case ')' :
					escaped.append("\\29");
					break;
				case '\0' :
					escaped.append("\\00");
					break;
				default :
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Retrieve a wrapped user object for the specified email address
	 * 
	 * 
	 * @param emailAddress
	 * @return an ldap user, or null
	 * @throws LDAPException
	 */
	public LDAPUser getUserDetailsByEmailAddress(String emailAddress)
			throws LDAPException {

		// Trimmed and escaped before use; the escaped form is what appears in every filter term
		// below.
		emailAddress = escapeFilterValue(emailAddress.trim());

		// A pending setLDAPEnvProperty change reconnects before the search.
		if (fLDAPEnvUpdated) {
			init();
		}

		LDAPUser anLdapUser = null;

		if (fContext != null) {

			// Unlike getUserDetails, the attribute names here come from the properties, not from
			// the current environment.
			String ldapAttribute = (String) fProperties
					.get(LDAPUTIL_LDAP_EMAIL_ATTRIBUTE);

			String ldapEmailAliasAttribute = (String) fProperties
					.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE);

			//optional - but more efficient to search for by prefix matching
			String ldapEmailAliasAttributeSearchPrefix = (String) fProperties
					.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_SEARCH_PREFIX);

			//NOTE this can be null, and is optional
			String[] emailPrefixes = null;
			if (ldapEmailAliasAttributeSearchPrefix != null) {
				emailPrefixes = ldapEmailAliasAttributeSearchPrefix.split(",");
			}

			boolean hasParserAttribute = fProperties
					.containsKey(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER);
			
			boolean hasEmailAliasAttribute = fProperties
			      .containsKey(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE);
	
			if (ldapAttribute != null) {

				StringBuffer buffer = new StringBuffer();

				if (fNarrowingFilter != null) {
					buffer.append("(&" + fNarrowingFilter);
				}

				if (hasEmailAliasAttribute && hasParserAttribute) {
					//go with searching through prefixes
					if (emailPrefixes != null) {
						// Local part including the "@", so alias terms match any domain. Without
						// an "@" this is empty and each term becomes prefix plus "*".
						String baseEmailAddressIncAt = emailAddress.substring(0, emailAddress.indexOf('@') + 1);
						//get the main one
						buffer
								.append("(|("+ ldapAttribute	+ "=" + emailAddress + ")");

						for (int i = 0; i < emailPrefixes.length; i++) {
							String newone = "("+ ldapEmailAliasAttribute + "="+ emailPrefixes[i]+ baseEmailAddressIncAt + "*)";
							buffer.append(newone);
						}
						buffer.append(")");
					} else {
						//just do a plain old search
						buffer
								.append("(|("	+ ldapAttribute + "=" + emailAddress	+ ")("
										+ ldapEmailAliasAttribute + "="
										+ emailAddress + "))");
					}

				} else {
					//go vanilla
					buffer.append("(" + ldapAttribute + "=" + emailAddress.trim()+ ")");
				}

				if (fNarrowingFilter != null) {
					buffer.append(")");
				}

				String searchFilter = buffer.toString();

				// searchFor returns null for no matches. The first of several matches wins, in the
				// order the server returned them.
				List<LDAPUser> userList = searchFor(searchFilter);

				if (userList != null && userList.size() > 0) {

					anLdapUser = userList.get(0);
					if (userList.size() > 1) {
						LOG
								.warn("userList contains multiple users, returning "
										+ anLdapUser.getUserId());
					}
				}

			} else {
				throw new LDAPException(
						"No Email attribute could be found under key: "
								+ LDAPUTIL_LDAP_EMAIL_ATTRIBUTE);
			}
		} else {
			throw new LDAPException("No context.");
		}

		return anLdapUser;
	}

	/**
	 * Retrieve a wrapped user object for the specified id
	 * 
	 * @param userId
	 * @return an ldap user, or null
	 * @throws LDAPException
	 */
	public LDAPUser getUserDetails(String userId) throws LDAPException {

		LOG.info("getUserDetails('" + userId + "')");

		if (fLDAPEnvUpdated) {
			init();
		}

		LDAPUser anLdapUser = null;

		if (fContext != null) {

			String searchFilter;

			// Example: narrowing "(objectClass=user)", id attribute "uid" and input " jo " give
			// "(&(objectClass=user)(uid=jo))".
			if (fNarrowingFilter == null) {
				searchFilter = "(" + fCurrentEnv.get(LDAPUTIL_LDAP_ID_ATTRIBUTE) + "="
						+ escapeFilterValue(userId.trim()) + ")";
			} else {
				searchFilter = "(&" + fNarrowingFilter + "("
						+ fCurrentEnv.get(LDAPUTIL_LDAP_ID_ATTRIBUTE) + "="
						+ escapeFilterValue(userId.trim()) + "))";
			}

			LOG.debug("Searching for user [" + userId
					+ "] based on filter: " + searchFilter);

			// Gets the users through searchFor(String), so a lost connection there triggers one
			// reconnect and one retry.
			List<LDAPUser> userList = searchFor(searchFilter);

			if (userList != null && userList.size() > 0) {
				anLdapUser = userList.get(0);
				if (userList.size() > 1) {
					LOG.warn("userList contains multiple users, returning "
							+ anLdapUser.getUserId());
				}
			}
			LOG
					.info("getUserDetails complete, returning values: "
							+ (anLdapUser != null ? "true ("
									+ anLdapUser.getUserId() + " - "
									+ anLdapUser.getFullName() + ")" : "false"));
		} else {
			throw new LDAPException("No context.");
		}

		return anLdapUser;
	}



	/**
	 * Generic search returning a map sorted by the value of requiredReturnAtts[0]. Each value maps
	 * to the remaining attributes, keyed by attribute id, with their values as strings. It uses
	 * its own SearchControls, leaving fControl untouched. It does not reconnect or check fContext,
	 * and the filter is passed through unescaped.
	 */
	public Map<String, Map<String, List<Object>>> searchFor(String searchFilter,
			String[] requiredReturnAtts, int maxRows) throws LDAPException {

		SearchControls newControl = new SearchControls();

		newControl.setReturningAttributes(requiredReturnAtts);

		if ((fSearchScope < 0) || (fSearchScope > 3))
		{
			throw new LDAPException("Illegal value for " + LDAPUTIL_LDAP_CONTROL_SUBTREE_SCOPE + " : "
							+ fSearchScope);
		}

		newControl.setSearchScope(fSearchScope);
		// A maxRows of 0 means no count limit in SearchControls.
		newControl.setCountLimit(maxRows);

		String searchBase = fCurrentEnv
				.get(LDAPUTIL_LDAP_SEARCH_BASE);

		LOG.debug("searchBase!=null: " + (searchBase != null));

		NamingEnumeration matchingEnum = null;

		TreeMap<String, Map<String, List<Object>>> results = new TreeMap<String, Map<String, List<Object>>>();

		// matchingEnum stays null only when search throws NamingException. The condition then lets
		// count go 0 and 1 before failing at 2, so there are at most three attempts, all on the
		// same context.
		int count = 0;//count the failed attempts, the search is retried when it fails
		do {
			try {
				matchingEnum = fContext.search(searchBase, searchFilter, null,	newControl);

				LOG.debug("matchingEnum!=null: " + (matchingEnum != null));

				if (matchingEnum != null && matchingEnum.hasMore()) {

					do 	{
						SearchResult sr = (SearchResult) matchingEnum.nextElement();						

						Attributes searchResultAttributes = sr.getAttributes();
						if (searchResultAttributes!=null) {
							
							Map<String, List<Object>> attributeEntries = new HashMap<String, List<Object>>();
							
							
							String expectedSingleValue = (String) (searchResultAttributes.get(requiredReturnAtts[0]).get(0));
							// The first value of the key attribute is the map key, so a later
							// entry with the same value replaces an earlier one.
							results.put(expectedSingleValue, attributeEntries);
							
							// Starts at 1 because element 0 is already used as the map key. Absent
							// attributes are left out of the inner map.
							for (int i = 1; i < requiredReturnAtts.length; i++) 
							{
								Attribute anAtt = searchResultAttributes.get(requiredReturnAtts[i]);
								if (anAtt != null) {
									
									List<Object> attributeValues = new ArrayList<Object>();
									attributeEntries.put(anAtt.getID(), attributeValues);
									
									NamingEnumeration ne = anAtt.getAll();
									if (ne!=null) {
										while (ne.hasMore()) {
											attributeValues.add(ne.nextElement().toString());
										}
									}
								}
							}
						}
					} while (matchingEnum.hasMoreElements());

				} else {
					LOG.warn("User not found with filter: " + searchFilter);
				}
			} catch (NamingException ne) {
				LOG
						.info("failed lookup, possibly ldap connection needs renewing, retrying once more");
			}
		} while (matchingEnum == null && count++ <= 1);

		return results;
	}

	/**
	 * Search for users where any of the required attributes contains the
	 * given value, eg "(|(uid=*foo*)(sn=*foo*)(givenName=*foo*)(mail=*foo*))"
	 * 
	 * @param partialValue
	 * @return the matching users, or null
	 * @throws LDAPException
	 */
	public List<LDAPUser> searchWildcarded(String partialValue) throws LDAPException {

		StringBuffer buff = new StringBuffer();
		buff.append("(|");

		for (int i = 0; i < fRequiredAttributes.length; i++) {
			buff.append("(" + fRequiredAttributes[i] + "=*" + escapeFilterValue(partialValue)
					+ "*)");
		}

		buff.append(")");

		return searchFor(buff.toString());
	}

	/**
	 *  Search for a user with a programatic, custom written search matching filter / expression
	 */
	public List<LDAPUser> searchFor(String searchFilter) throws LDAPException {

		LOG.debug("searchFor: " + searchFilter);

		List<LDAPUser> ldapUsers = null;

		if (fContext != null) {

			NamingEnumeration matchingEnum = null;

			LOG.debug("Env!=null: " + (fCurrentEnv != null));

			String searchBase = fCurrentEnv
					.get(LDAPUTIL_LDAP_SEARCH_BASE);

			LOG.debug("searchBase!=null: " + (searchBase != null));

			try {
				matchingEnum = fContext.search(searchBase, searchFilter, null,
						fControl);

				LOG.debug("matchingEnum!=null: " + (matchingEnum != null));

				if (matchingEnum != null && matchingEnum.hasMore()) {

					ldapUsers = processEnum(searchFilter, matchingEnum);

				} else {
					LOG.warn("User not found with filter: " + searchFilter);
				}
			} catch (CommunicationException ce) {
				//only throws this IF and WHEN it needs to
				LOG
						.warn("LDAP Session appears to have been timed out, trying to revalidate");
				// Reconnects through all environments. The retry still uses the search base read
				// before reconnecting.
				init();

				try {
					matchingEnum = fContext.search(searchBase, searchFilter,
							null, fControl);

					// In this retry path an empty result gives an empty list instead of null.
					ldapUsers = processEnum(searchFilter, matchingEnum);
				} catch (NamingException ne) {
					ne.printStackTrace();
					LOG
							.error("Unable to execute search after attempted session "
									+ "timeout revlidation, "
									+ ne.getLocalizedMessage());
					throw new LDAPException(
							"Unable to execute search after "
									+ "attempted session timeout revlidation", ne);
				}

			} catch (NamingException ne) {
				ne.printStackTrace();
				LOG
						.error("Unable to execute search, "
								+ ne.getLocalizedMessage());
				throw new LDAPException("Unable to execute search", ne);
			}
			LOG
					.debug("searchFor, returning matches: " + (ldapUsers != null && ldapUsers.size() > 0));
		} else {
			throw new LDAPException("No context.");
		}

		return ldapUsers;
	}

	/**
	 * Attempts to retrieve the Domain controllers, by treating the values found in 
	 * atlassian-user.xml/osuser.xml as a base search, and then applying the
	 * configured DC listing filter
	 * @return the server names found, or null
	 * @throws LDAPException
	 */
	public List<String> searchForDCs() throws LDAPException {

		LOG.debug("searchForDC: " + fDCListingFilter);

		List<String> dcList = null;

		if (fContext != null) {

			NamingEnumeration matchingEnum = null;

			LOG.debug("Env!=null: " + (fCurrentEnv != null));

			String searchBase = fCurrentEnv
					.get(LDAPUTIL_LDAP_SEARCH_BASE);

			LOG.debug("searchBase!=null: " + (searchBase != null));

			try {
				matchingEnum = fContext.search(searchBase, fDCListingFilter, null,
						fControl);

				LOG.debug("matchingEnum!=null: " + (matchingEnum != null));

				if (matchingEnum != null && matchingEnum.hasMore()) {

					dcList = processEnumForDCList(matchingEnum);

				} else {
					LOG.warn("User not found with filter: " + fDCListingFilter);
				}
			} catch (CommunicationException ce) {
				//only throws this IF and WHEN it needs to
				LOG
						.warn("LDAP Session appears to have been timed out, trying to revalidate");
				init();

				try {
					matchingEnum = fContext.search(searchBase, fDCListingFilter,
							null, fControl);

					dcList = processEnumForDCList(matchingEnum);
				} catch (NamingException ne) {
					ne.printStackTrace();
					LOG
							.error("Unable to execute search after attempted session "
									+ "timeout revlidation, "
									+ ne.getLocalizedMessage());
					throw new LDAPException(
							"Unable to execute search after "
									+ "attempted session timeout revlidation", ne);
				}

			} catch (NamingException ne) {
				ne.printStackTrace();
				LOG
						.error("Unable to execute search, "
								+ ne.getLocalizedMessage());
				throw new LDAPException("Unable to execute search", ne);
			}
			LOG
					.debug("searchForDCs, returning matches: " + (dcList != null && dcList.size() > 0));
		} else {
			throw new LDAPException("No context.");
		}

		return dcList;
	}

	/**
	 * Each entry contributes the first value of the id attribute, element 0 of
	 * fRequiredAttributes, as its server name.
	 */
	private List<String> processEnumForDCList(NamingEnumeration matchingEnum)
			throws NamingException {
		
		List<String> dcList = new ArrayList<String>();

		if (matchingEnum != null) {
			while (matchingEnum.hasMoreElements()) {
				SearchResult sr = (SearchResult) matchingEnum.nextElement();				
				String serverName = (String) (sr.getAttributes().get(fRequiredAttributes[0]).get(0));
				
				if (serverName != null) {					
					LOG.debug("adding server to matching DC list: " + serverName);
					dcList.add(serverName);
				}
			}
		}
		return dcList;
	}

	/**
	 * Builds the alias processor anew on each call, and only when both alias keys are in the
	 * properties. If its class cannot be loaded or created, the error is printed and users are
	 * still built, just without aliases.
	 */
	private List<LDAPUser> processEnum(String searchFilter, NamingEnumeration en)
			throws LDAPException {

		LOG.debug("processEnum");

		List<LDAPUser> userList = new ArrayList<LDAPUser>();

		ILDAPEmailAliasProcessor processor = null;
		if (fProperties.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE) != null
				&& fProperties.get(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER) != null) {

			try {

				String aliasParserClass = (String) fProperties.get(
						LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_PARSER);

				LOG.debug("aliasParserClass:" + aliasParserClass);

				if (aliasParserClass != null) {
					processor = (ILDAPEmailAliasProcessor) Class
							.forName(aliasParserClass).newInstance();

					String mailAliasPrefixes = fProperties.getProperty(LDAPUTIL_LDAP_EMAIL_ALIASES_ATTRIBUTE_SEARCH_PREFIX);
					LOG.debug("Mail alias prefixes: " + mailAliasPrefixes);
					// Blank or absent prefixes leave the processor with its own defaults.
					if (processor != null && mailAliasPrefixes != null	&& mailAliasPrefixes.trim().length() > 0) {
						String[] prefixes = mailAliasPrefixes.split(",");
						if (prefixes.length > 0) {
							processor.setEmailAliasPrefixes(prefixes);
						}
					}
				} else {
					LOG.info("No email parser class set, email aliases cannot"
							+ " be checked, user lookup may fail.");
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (en != null) {
			while (en.hasMoreElements()) {
				SearchResult sr = (SearchResult) en.nextElement();
				// Entries without a user id come back as null and are dropped.
				LDAPUser user = createLDAPUser(sr, processor);

				if (user!=null) {
					LOG.debug("adding user to matching user list: "	+ user.getFullName());
					userList.add(user);
				}
			}
		}
		return userList;
	}

	/**
	 * Maps each attribute in fRequiredAttributes to a field by its position. Positions 0 to 3 use
	 * only the first value, and position 4 hands all values to the processor. Absent attributes
	 * are skipped, and a user without an id is discarded by returning null.
	 */
	private LDAPUser createLDAPUser(SearchResult sr,
			ILDAPEmailAliasProcessor processor) throws LDAPException {

		LOG.debug("createLDAPUser()");

		LDAPUser user = new LDAPUser();

		Attributes attribs = sr.getAttributes();
		if (attribs != null) {

			for (int idx = 0; idx < fRequiredAttributes.length; idx++) {

				String requiredAttribId = fRequiredAttributes[idx];
				Attribute att = attribs.get(requiredAttribId);

				if (att != null) {

					try {

						String value = (String) att.get(0);

						if (value != null) {

							switch (idx) {

								case 0 : {
									// 0 lowercases and 1 uppercases, so "JSmith" becomes "jsmith"
									// under 0. Any other value keeps the id as the directory
									// returned it.
									if (fForceUserIDCase==0) {
										user.setUserId(value.toLowerCase());
									} 
									else if (fForceUserIDCase==1) {
										user.setUserId(value.toUpperCase());
									}
									else {
										user.setUserId(value);
									}
									break;
								}
								case 1 : {
									user.setFirstName(value);
									break;
								}
								case 2 : {
									user.setLastName(value);
									break;
								}
								case 3 : {
									user.setEmail(value);
									break;
								}
								case 4 : {
									if (processor != null) {
										user.setMailAliases(processor.extractEmailAliases(att.getAll()));
									} else {
										LOG
												.warn("wanted to user the email alias extractor "
														+ "but it couldnt be created, have to ignore email aliases");
									}
									break;
								}
								// Not reachable while fRequiredAttributes holds at most five
								// entries.
								default : {
									throw new LDAPException(
											"Unknown index, fix code!");
								}
							}
						} else {
							LOG.warn("Ignoring null value for attribute: "
									+ requiredAttribId);
						}
					} catch (NamingException ne) {
						LOG
								.error("Unable to retrieve attributes for key "
										+ att.getID() + ", "
										+ ne.getLocalizedMessage(), ne);
						throw new LDAPException(
								"Unable to retrieve attributes for key "
										+ att.getID(), ne);
					}
				}
			}
		} else {
			LOG.warn("attribs were null, unable to get any data");

		}

		// The id is the only required value; a user with only a name or email is discarded.
		if (user.getUserId() == null) {
			user = null;
		} else {
			user.setFullNameFormat(fFullNameFormat);
		}

		return user;

	}

	/**
	 * Set an LDAP environment property on the current and on all configured
	 * environments.  The context is re-initialised on the next user lookup.
	 * 
	 * @param key - key you want to manually set
	 * @param value - value you want to associate with the key
	 * @exception LDAPException if the initialisation fails
	 */
	public void setLDAPEnvProperty(String key, String value) throws LDAPException {
		// Runs init first if no connection attempt has set a current environment yet, and that
		// init may throw.
		if (fCurrentEnv==null) {
			//make sure initialisation has been run at least one time...
			init();			
		}
		fCurrentEnv.put(key, value);
		// Only getUserDetails and getUserDetailsByEmailAddress check this flag and rerun init. The
		// other searches keep using the existing context.
		fLDAPEnvUpdated = true;
		if (fEnvs != null) {
			// fCurrentEnv is normally one of these tables, so it receives the same put a second
			// time.
			for (Iterator iterator = fEnvs.iterator(); iterator.hasNext();) {
				Hashtable<String, String> anEnv = (Hashtable<String, String>) iterator.next();
				anEnv.put(key, value);
			}
		}
	}

	/**
	 * Returns the internal list itself, not a copy. It is null when no parser produced one.
	 */
	public List<Hashtable<String, String>> getConfiguredEnvironements() {
		return fEnvs;
	}

	/**
	 * @param userid - user to lookup
	 * @return true if the user exists and is enabled, false otherwise
	 */
	public boolean isUserEnabled(String userid) {
		
		boolean isEnabled = false;

		String rawFilter = fProperties
				.getProperty(LDAPUTIL_LDAP_IS_USER_ENABLED_FILTER_EXPRESSION);
		// The user id is escaped and then quoted with quoteReplacement, because escapes such as
		// "\2a" contain backslashes that replaceFirst would otherwise interpret. Template
		// "(&(uid=USERID)(active=TRUE))" with "jo" gives "(&(uid=jo)(active=TRUE))".
		String searchFilter = rawFilter.replaceFirst("USERID",
				Matcher.quoteReplacement(escapeFilterValue(userid)));

		try {
			List<LDAPUser> list = searchFor(searchFilter);
			LOG.info("User enabled lookup: " + userid + ", isEnabled: " + ((list!=null &&list.size() ==1)));
			// Exactly one match is required. No match, several matches, or a failed search all
			// give false.
			if (list != null && list.size() == 1)	{
				isEnabled = true;
			}
		} catch (LDAPException e) {
			e.printStackTrace();
		}
		
		return isEnabled;
	}

}
