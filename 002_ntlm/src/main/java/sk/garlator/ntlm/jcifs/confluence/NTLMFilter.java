package sk.garlator.ntlm.jcifs.confluence;

import com.zalsalin.confluence.net.ldap.LDAPException;
import com.zalsalin.confluence.net.ldap.LDAPLookupUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.Config;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sk.garlator.ntlm.NTLMAuthConfiguration;
import sk.garlator.ntlm.SessionHelper;

/**
 * Servlet filter that runs NTLM authentication through jcifs and records the outcome in the HTTP
 * session under the NTLMKEYS attributes. It blocks no request itself: the filter chain is
 * continued, except after a 401 that sends the browser to the next LDAP environment's DC.
 */
public class NTLMFilter implements Filter {

    private static final Category LOG = Logger.getLogger(NTLMFilter.class);

    private static List<Hashtable<String, String>> fConfiguredLDAPEnvironments = null;

    private static final NTLMAuthConfiguration gConfig;

    /** This is used to override the jcifs.http.domainController values in the Config object */
    private static final String OVERRIDE_DOMAIN_CONTROLLER;

    private static final int MAXIMUM_DC_LOOP_COUNT = 3;

    static {
        // If loading the LDAP environments fails, the list stays null and every later size() call
        // throws a NullPointerException. doFilter catches it, so requests then pass through
        // without NTLM.
        gConfig = NTLMAuthConfiguration.getInstance();
        OVERRIDE_DOMAIN_CONTROLLER = gConfig.getStringValueForKey(NTLMAuthConfiguration.KEYS.JCIFS_HTTP_DOMAIN_CONTROLLER_KEY);
        try {
            fConfiguredLDAPEnvironments = new LDAPLookupUtil().getConfiguredEnvironements();
        } catch (LDAPException ldape) {
            LOG.fatal("Error loading ldap configuration (this isnt going to work)" + ldape.getLocalizedMessage());
        }
    }

    /*
     *  This class records the NTLM related keys that all methods share to indicate
     *  the state of progress.  To the outside world objects, the authentication
     *  either succeeds or fails.  However internally there are some timeouts which
     *  can occur, and if a timeout occurs internally then another NTLM attempt 
     *  needs to indicate it is taking place. 
     *  
     */
    public class NTLMKEYS {
        public static final String NTLM_STATUS_KEY = SessionHelper.NTLM_STATUS_KEY;
        public static final String NTLM_USERNAME_KEY = SessionHelper.NTLM_USERNAME_KEY;
        public static final String NTLM_DOMAINNAME_KEY = "com.jnj.confluence.DOMAINNAME";

        public static final String NTLM_STATUS_FAILED = "FAILED";
        public static final String NTLM_STATUS_SUCCESS = "SUCCESS";
        public static final String NTLM_STATUS_IN_PROGRESS = "IN_PROGRESS";
        public static final String NTLM_STATUS_RENEGOTIATING = "RENEGOTIATION";
        public static final String NAMING_PROVIDER_KEY = "java.naming.provider.url";

        private static final String SESSION_LDAP_CONFIGURATION_INDEX = "ldapConfigurationIndex";
        public static final String SESSION_KNOWN_GOOD_LDAP_CONFIGURATION_INDEX = "knownGoodLdapConfigurationIndex";
        public static final String SESSION_LDAP_LOOP_COUNT = "ldapLoopCount";
    }

    /**
     * Check the status of the NTLM authentication
     * 
     * @return One of the states that can be checked:
     *   - null : not started
     *   - IN_PROGRESS : ongoing
     *   - FAILED : could not authenticate
     *   - any other value : authenticated
     */
    public static String getNtlmStatus(HttpSession session) {
        return (String) session.getAttribute(NTLMKEYS.NTLM_STATUS_KEY);
    }

    /**
     * If the NTLM authentication successed, then this will return
     * the NTLM username.
     */
    public static String getNtlmUsername(HttpSession session) {
        return (String) session.getAttribute(NTLMKEYS.NTLM_USERNAME_KEY);
    }

    /**
     * If the NTLM authentication successed, then this will return
     * the NTLM domain name.
     */
    public static String getNtlmDomainname(HttpSession session) {
        return (String) session.getAttribute(NTLMKEYS.NTLM_DOMAINNAME_KEY);
    }

    private static void setNtlmStatus(HttpSession session, String status) {
        session.setAttribute(NTLMKEYS.NTLM_STATUS_KEY, status);
    }

    private static void setNtlmUsername(HttpSession session, String name) {
        session.setAttribute(NTLMKEYS.NTLM_USERNAME_KEY, name);
    }

    private static void setNtlmDomainname(HttpSession session, String name) {
        session.setAttribute(NTLMKEYS.NTLM_DOMAINNAME_KEY, name);
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     * 
     * Core of servlet filter for NTLM.  This should not be mapped as a general servlet filter, as it is not
     * a typical utility filter.  It impacts a specific Web application (e.g., Confluence) and
     * is a specialised filter for processing NTLM credentials.
     */
    @SuppressWarnings("unused")
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        LOG.debug("doFilter()");

        HttpServletRequest hreq = (HttpServletRequest) req;
        HttpServletResponse hresp = (HttpServletResponse) res;
        // No session is created here, so requests without an existing session skip NTLM entirely.
        HttpSession session = hreq.getSession(false);

        String ntlmStatus = null;
        boolean doChain = true;
        try {
            if ((session != null) && isClientEligibleForNTLM(req.getRemoteHost(), req.getRemoteAddr())) {

                ntlmStatus = getNtlmStatus(session);

                // FAILED is final for the session: once it is set, every later request goes
                // straight down the chain.
                if (ntlmStatus != null && ntlmStatus.equals(NTLMKEYS.NTLM_STATUS_FAILED)) {
                    // We have tried NTLM before and we know it's failed so just pass on straight away...
                } else {
                    doChain = doFilterImpl(ntlmStatus, session, hreq, hresp);
                }
            }
        } catch (Exception e) {
            LOG.error("Exception during NTLM filter:" + e.getClass().getName() + ", msg=" + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if (session != null) {
                ntlmStatus = getNtlmStatus(session);
            }
            try {
                // Runs whatever doFilterImpl threw, so NTLM problems only get logged and never stop
                // the request; only a response that doFilterImpl committed and kept from the chain
                // ends here.
                if (doChain || !hresp.isCommitted()) {
                    chain.doFilter(hreq, res);
                }
            } catch (Exception e) {
                LOG.error("Unhandled Exception follow on chain of filters: " + e.getLocalizedMessage());
                throw e;
            }
        }
    }

    /**
     * Currently every client with a session is eligible, whatever its host or address.
     */
    private boolean isClientEligibleForNTLM(String remoteHost, String remoteAddr) {
        LOG.info("Got remoteHost=" + remoteHost + ", remoteAddr=" + remoteAddr);
        return true;
    }

    private boolean doFilterImpl(String ntlmStatus, HttpSession session, HttpServletRequest hreq, HttpServletResponse hresp) throws ServletException, IOException {
        NTLMWebHelper ntlmHelper = null;

        // @@REVIEW You can make the ldapConfigIndexInt a an instance variable to reuse how the code loops through different DCs.
        int ldapConfigIndexInt = 0;
        String currentDCServerName = null;
        Hashtable<String, String> currentLdapConfig = null;
        // Browsers that cannot do NTLM are marked FAILED, so the check is not repeated on each
        // request.
        if (!NTLMWebHelper.isValidBrowserForNTLM(hreq, hresp)) {
            setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_FAILED); // no point trying again !
            return true;
        }

        /*
         * Multi DC logic: the loop picks the configured LDAP/AD environment indicated by the session index,
         * and whenever validating its DC fails it moves on to the next configured environment,
         * recording the new index in the session.
         */
        Exception ex;
        // Walks the configured environments from the index stored in the session until one DC
        // validates or the list runs out. Only IllegalArgumentException moves to the next entry.
        // handleFailedDCValidation can end the loop early by throwing IOException.
        do {
            ex = null;
            String ldapConfigIndexStr = (String) session.getAttribute(NTLMKEYS.SESSION_LDAP_CONFIGURATION_INDEX);
            if (ldapConfigIndexStr == null) {
                LOG.debug("loading configured ldap environment details for Multi-DomainController support");
                ldapConfigIndexStr = "0";
                session.setAttribute(NTLMKEYS.SESSION_LDAP_CONFIGURATION_INDEX, ldapConfigIndexStr);
            }
            ldapConfigIndexInt = Integer.parseInt(ldapConfigIndexStr);
            // The stored index can be at or past the end of the list, since a failed validation
            // stores index + 1. In that case the first environment is used.
            if (ldapConfigIndexInt >= fConfiguredLDAPEnvironments.size()) {
                // no more servers configured, take a sticker for first and hope the fake number will ease later logic
                ldapConfigIndexInt = 0;
                session.setAttribute(NTLMKEYS.SESSION_LDAP_CONFIGURATION_INDEX, ldapConfigIndexStr);
            }
            currentLdapConfig = fConfiguredLDAPEnvironments.get(ldapConfigIndexInt);
            
            // choose last resort override if set
            if (gConfig.containsKey(NTLMAuthConfiguration.KEYS.JCIFS_HTTP_DOMAIN_CONTROLLER_KEY)) {
                // We've got a DC Servername override provided within the ntlmauth.properties
                currentDCServerName = gConfig.getStringValueForKey(NTLMAuthConfiguration.KEYS.JCIFS_HTTP_DOMAIN_CONTROLLER_KEY);
                LOG.debug("Using DC Servername override provided through ntlmauth.properties key '"
                        + NTLMAuthConfiguration.KEYS.JCIFS_HTTP_DOMAIN_CONTROLLER_KEY + "' : " + currentDCServerName);
            } else {
                // No DC Servername override, so extract from list
                currentDCServerName = getDCForGivenConfig(ldapConfigIndexInt);
            }

            try {
                LOG.debug("Processing auth #" + ldapConfigIndexInt + " : " + currentDCServerName);
                ntlmHelper = new NTLMWebHelper(currentDCServerName, currentLdapConfig);
                ntlmHelper.validateDC();
            } catch (IllegalArgumentException iae) {
                ex = iae;
            } finally {
                if (ex != null) {
                    // Incremented before being stored in the session, so the next request starts
                    // from the following environment.
                    ldapConfigIndexInt++;
                    handleFailedDCValidation(session, ldapConfigIndexInt, currentDCServerName, ex);
                }
            }
        } while (ex != null && ldapConfigIndexInt < fConfiguredLDAPEnvironments.size());

        // set up jcifs
        initJcifs(currentDCServerName, currentLdapConfig);
        // run the NTLM authentication
        // first we update the status of the NTLM
        if (!NTLMKEYS.NTLM_STATUS_IN_PROGRESS.equals(ntlmStatus) && !NTLMKEYS.NTLM_STATUS_RENEGOTIATING.equals(ntlmStatus)) { // if it's in progress, let's make sure we keep it that way
            if (ntlmStatus == null) { // if it's new, set the flag that we're in progress
                LOG.debug("setting status: NTLM in progress");
                setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_IN_PROGRESS);
            } else if (NTLMKEYS.NTLM_STATUS_SUCCESS.equals(ntlmStatus) && ntlmHelper.isPotentialIERenegotiatingPost(hreq)) {
                // this is the point in the file where we have to detect a NTLM renegotiation attempt (e.g., POST on a succesful NTLM auth)
                LOG.debug("setting status: NTLM is renegotiating");
                setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_RENEGOTIATING);
            }
        }

        NTLMWebHelper.NTLMResult ntlmResult = ntlmHelper.doNTLM(hreq, hresp);

        // false keeps doFilter from running the chain when the response is already committed.
        boolean doChain = handleNTLMResult(ntlmStatus, session, hresp, ldapConfigIndexInt, ntlmResult);
        return doChain;
    }

    private void handleFailedDCValidation(HttpSession session, int ldapConfigIndexInt, String currentDCServerName, Exception ex) throws IOException {
        LOG.info("An exception occurred connecting to the DC - " + currentDCServerName + " : " + ex.getClass().getName() + ", " + ex.getLocalizedMessage());
        session.setAttribute(NTLMKEYS.SESSION_LDAP_CONFIGURATION_INDEX, ldapConfigIndexInt + "");
        // Reached when the next index is the last environment or beyond. Here the loop counter is
        // counted up and stored; once it passes MAXIMUM_DC_LOOP_COUNT an IOException is thrown.
        // doFilter logs that exception and chains the request.
        if ((ldapConfigIndexInt + 1) >= fConfiguredLDAPEnvironments.size()) {
            Integer dcLoopCount = (Integer) session.getAttribute(NTLMKEYS.SESSION_LDAP_LOOP_COUNT);
            if (dcLoopCount == null) {
                dcLoopCount = new Integer(1);
            } else {
                dcLoopCount = new Integer(dcLoopCount.intValue() + 1);
            }
            if (dcLoopCount.intValue() > MAXIMUM_DC_LOOP_COUNT) {
                throw new IOException(
                        "Network problem.  Unable to connect to any of the configured Domain Controllers for NTLM"
                                + ", looped round all configured DC's "  + MAXIMUM_DC_LOOP_COUNT + " times.");
            }
            session.setAttribute(NTLMKEYS.SESSION_LDAP_LOOP_COUNT, dcLoopCount);
            LOG.info("Resetting DC index to 0, looping (count:" + dcLoopCount.intValue() + ")");
            ldapConfigIndexInt = 0;
        }
    }

    private boolean handleNTLMResult(String ntlmStatus, HttpSession session, HttpServletResponse hresp, int ldapConfigIndexInt,
            NTLMWebHelper.NTLMResult ntlmResult) throws IOException {
        boolean doChain;
        // Only a finished handshake changes the stored status. Intermediate NTLM steps leave it as
        // it was, for example IN_PROGRESS.
        if (!ntlmResult.barelyStarted() && ntlmResult.hasFinishedHandshake()) {

            // A checksum mismatch means the hash was checked against a DC that does not hold this
            // user's password. The next environment has to be tried on a fresh handshake.
            if (!ntlmResult.isChecksumMatch()) {
                handleChecksumMismatch(session, hresp, ldapConfigIndexInt);
                return false;
            }

            boolean failedAtAll = ntlmResult.hasFailedConnection() || ntlmResult.hasFailedLogin();
            if (!failedAtAll) {
                LOG.info("If we got this far, the NTLM worked.");
                String username = ntlmResult.getUsername();
                String domain = ntlmResult.getDomain();
                LOG.debug("I think user " + username + " is in the domain: " + domain);

                // A different user on renegotiation is only logged. The new identity still
                // replaces the stored one below.
                if (NTLMKEYS.NTLM_STATUS_RENEGOTIATING.equals(ntlmStatus)) {
                    // This is a re-negotiate for NTLM, we _should_ have the details about the user...
                    // Let's check real quick to make sure that this renegotiate is being performed by the same user...
                    if (!username.equals(getNtlmUsername(session)) || !domain.equals(getNtlmDomainname(session))) {
                        LOG.warn("NTLM user changed from '" + getNtlmDomainname(session) + "\\" + getNtlmUsername(session) + "' to '" + domain + "\\" + username + "'");
                    }
                }
                setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_SUCCESS);
                setNtlmUsername(session, username);
                setNtlmDomainname(session, domain);
                doChain = true;

            } else {
                LOG.info("NTLM FAILED: [failedConx=" + ntlmResult.hasFailedConnection() + ", failedLogin=" + ntlmResult.hasFailedLogin() + "] "
                        + "Domain Controller could not be contacted for authentication / General NTML failure (eg non IE browser)");
                setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_FAILED); // no point trying again !
                // Clears the environment index together with marking the session FAILED.
                session.removeAttribute(NTLMKEYS.SESSION_LDAP_CONFIGURATION_INDEX);
                doChain = true;
            }
        } else {
            LOG.debug("NTLM: barely started or not fishished handshake");
            doChain = true;
        }
        return doChain;
    }

    /**
     * While another environment remains, the next index is stored. A 401 with "WWW-Authenticate:
     * NTLM" makes the browser restart the handshake. The status attribute ends up removed, so that
     * request is treated as a new attempt. When every environment has been tried, the status stays
     * FAILED and the known DCs are only logged for diagnosis.
     */
    private void handleChecksumMismatch(HttpSession session, HttpServletResponse hresp, int ldapConfigIndexInt) throws IOException {
        LOG.info("NTLM: detected password hash mismatch (wrong DC so need to check next configured in atlassian-user/osuser), returning.");
        if ((ldapConfigIndexInt + 1) < fConfiguredLDAPEnvironments.size()) {
            session.setAttribute(NTLMKEYS.SESSION_LDAP_CONFIGURATION_INDEX, (ldapConfigIndexInt + 1) + "");
            setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_FAILED); // no point trying again !
            hresp.setHeader("WWW-Authenticate", "NTLM");
            hresp.setStatus(401);
            session.removeAttribute(NTLMKEYS.NTLM_STATUS_KEY);
            // Commits the 401 response; doFilter then does not continue the chain.
            hresp.flushBuffer();
        } else {
            LOG.warn("!!! All LDAP servers tested for NTLM hash, unable to verify hash against any configured DC.  Perhaps there are some missing?");
            LOG.warn("!!! Please check the following list against your atalssian-user.xml / osuser.xml ldap server definitions (resove addresses if required)");
            LOG.warn("!!! IF this _still_ doesnt help, try running the LDAPLookUtil manually to further diagnose, see plugin site for details:");
            LOG.warn("!!! ldaputil library site: http://confluence.atlassian.com/x/ZYHkB");
            try {
                List<String> servers = new LDAPLookupUtil().searchForDCs();
                if (servers != null) {
                    Iterator<String> iterator = servers.iterator();
                    while (iterator.hasNext()) {
                        String aServer = iterator.next();
                        LOG.info("Known AD Server: " + aServer);
                    }
                } else {
                    LOG.warn("NO AD Servers found - how can this be?  Perhaps the initial bind context is 'too low' in the hierarchy...");
                }
            } catch (LDAPException e) {
                e.printStackTrace();
            }

            setNtlmStatus(session, NTLMKEYS.NTLM_STATUS_FAILED); // no point trying again !
        }
    }

    private void initJcifs(String currentDCServerName, Hashtable<String, String> currentLdapConfig) {
        /*
         * SMB client credentials for jcifs: explicit overrides from ntlmauth.properties take
         * precedence over the principal of the current LDAP configuration.
         */
        String jcifsSMBClientUsernameOverride = gConfig.getStringValueForKey(NTLMAuthConfiguration.KEYS.JCIFS_SMB_CLIENT_USERNAME);
        String jcifsSMBClientPasswordOverride = gConfig.getStringValueForKey(NTLMAuthConfiguration.KEYS.JCIFS_SMB_CLIENT_PASSWORD);
        // Both overrides must be present. Otherwise the principal of the current LDAP environment
        // is used.
        if (jcifsSMBClientUsernameOverride != null && jcifsSMBClientPasswordOverride != null) {
            LOG.debug("Using provided override SMBClient Username (" + jcifsSMBClientUsernameOverride + ") and Pasword for jcifs connection");
            Config.setProperty(NTLMAuthConfiguration.KEYS.JCIFS_SMB_CLIENT_USERNAME, jcifsSMBClientUsernameOverride);
            Config.setProperty(NTLMAuthConfiguration.KEYS.JCIFS_SMB_CLIENT_PASSWORD, jcifsSMBClientPasswordOverride);
        } else {
            // atlassian-user/osuser entry

            String principal = currentLdapConfig.get("java.naming.security.principal");
            if (principal != null) {
                LOG.debug("Setting atalassian-user/osuser provided Principal (" + principal + ") for jcifs connection");
                // Takes the text between the first '=' and the first ','. For example
                // "CN=svc,OU=Users,DC=corp" gives "svc". The value must contain a comma after the
                // CN part, otherwise substring throws.
                if (principal.startsWith("CN=")) {
                    // this is a slight hack, but will work for general cases
                    principal = principal.substring(principal.indexOf('=') + 1, principal.indexOf(','));
                }
                // only override if we found the expected entry (so we dont get an exception for eg missing configuration)
                Config.setProperty(NTLMAuthConfiguration.KEYS.JCIFS_SMB_CLIENT_USERNAME, principal);
                // This is set together with the username only when a principal exists. Otherwise
                // jcifs keeps whatever credentials it already had.
                Config.setProperty(NTLMAuthConfiguration.KEYS.JCIFS_SMB_CLIENT_PASSWORD, currentLdapConfig.get("java.naming.security.credentials"));
            }
        }

        // The fixed override from ntlmauth.properties wins over the DC derived from the LDAP
        // environment.
        if (OVERRIDE_DOMAIN_CONTROLLER != null) {
            LOG.debug("Setting jcifs domain controller with the manual overide: " + OVERRIDE_DOMAIN_CONTROLLER);
            Config.setProperty(NTLMAuthConfiguration.KEYS.JCIFS_HTTP_DOMAIN_CONTROLLER_KEY, OVERRIDE_DOMAIN_CONTROLLER);
        } else {
            // Use the DC taken from the current atlassian-user/osuser.xml config entry
            LOG.debug("Setting jcifs domain controller with the current entry from the AtlassianUser/Osuser files: " + currentDCServerName);
            Config.setProperty(NTLMAuthConfiguration.KEYS.JCIFS_HTTP_DOMAIN_CONTROLLER_KEY, currentDCServerName);
        }
    }

    private String getDCForGivenConfig(int ldapConfigIndexInt) {

        LOG.debug("fConfiguredLDAPEnvironments!=null? : " + (fConfiguredLDAPEnvironments != null));

        Hashtable<String, String> h = fConfiguredLDAPEnvironments.get(ldapConfigIndexInt);

        LOG.debug("hash!=null? : " + (h != null));

        String provUrlMixed = h.get(NTLMKEYS.NAMING_PROVIDER_KEY);

        LOG.debug("provUrl : " + (provUrlMixed != null ? provUrlMixed : "null"));

        // Lowercased so that the scheme prefixes match regardless of case. The returned host name
        // is lowercase too.
        String ldapProviderUrl = provUrlMixed.toLowerCase();

        String LDAP = "ldap://";
        String LDAPS = "ldaps://";
        char COLON = ':';
        if (0 == ldapProviderUrl.indexOf(LDAP)) {
            ldapProviderUrl = ldapProviderUrl.substring(LDAP.length());
        } else if (0 == ldapProviderUrl.indexOf(LDAPS)) {
            ldapProviderUrl = ldapProviderUrl.substring(LDAPS.length());
        } else {
            LOG.error("Unknown format of ldapProvider: " + ldapProviderUrl);
        }

        int portIdx = ldapProviderUrl.indexOf(COLON);
        if (portIdx != -1) {
            ldapProviderUrl = ldapProviderUrl.substring(0, portIdx);
        }
        LOG.debug("Rationalised provider URL to DC Server name: " + ldapProviderUrl);
        return ldapProviderUrl;
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }
}
