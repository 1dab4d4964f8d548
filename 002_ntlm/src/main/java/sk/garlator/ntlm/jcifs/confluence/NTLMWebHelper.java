/*
 * Drives NTLM HTTP authentication for a servlet request against a Windows domain controller and
 * reports the outcome through an NTLMResult. validateDC must run first, because it builds the
 * SMBHelper that doNTLM uses for DC challenges, NTLM message handling and the final SMB logon;
 * until then that field is null. doNTLM reads the Authorization header and either starts the
 * exchange with a 401 or advances it. It sets NTLMResult flags that the caller reads back through
 * the predicate methods. The HTTP session carries state between requests: a completed logon stores
 * the jcifs authentication object there, and its presence suppresses further 401 challenges.
 */
package sk.garlator.ntlm.jcifs.confluence;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sk.garlator.ntlm.NTLMAuthConfiguration;

public class NTLMWebHelper {
	static final Category LOG = Logger.getLogger(NTLMWebHelper.class);	
	
	/**
	 * Miscellaneous session keys and other constants kept in here for convenience.
	 */	
	public class HEADERS {
		public static final String NTLM = "NTLM" ;			
		public static final String NTLM_ = "NTLM ";
		public static final String AUTHORIZATION = "Authorization";
		public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
		public static final String SESSION_CHALLENGE = "NtlmHttpChal";
		public static final String SESSION_AUTHENTICATION = "NtlmHttpAuth";
		public static final String POST = "POST";
		public static final String USER_AGENT = "User-Agent";
		public static final String MSIE = "MSIE";
		public static final String MOZILLA = "Mozilla/";
	}
	
	private SMBHelper fSMBHelper = null;
	private String fDc;
	
	private static final NTLMAuthConfiguration NTLMAUTH_CONFIG = NTLMAuthConfiguration.getInstance();
	/**
	 * Resolved once at class load; setDomain substitutes it when the client supplies no domain.
	 */
	static final String DEFAULT_DOMAIN = NTLMAUTH_CONFIG.getStringValueForKey(NTLMAuthConfiguration.KEYS.DEFAULT_NO_DOMAIN);

	/**
	 * Only records the DC name; nothing is resolved or contacted until validateDC runs.
	 */
	public NTLMWebHelper( String dc, Hashtable<String,String> ldapConnectionDetails ){
		fDc = dc;
	}

	/**
	 * Accepts a User-Agent containing MSIE, or, when the Firefox option is enabled, any agent
	 * containing Mozilla/; a missing header gives false.
	 */
	public static boolean isValidBrowserForNTLM( HttpServletRequest req, HttpServletResponse res ) {
		boolean isValid = false;

		String userAgent = req.getHeader(HEADERS.USER_AGENT);
		boolean isEnableMozillaForNTLM = NTLMAUTH_CONFIG.getBooleanValueForKey(NTLMAuthConfiguration.KEYS.ENABLE_FIREFOX_FOR_NTLM);
		if( userAgent == null ) {
			return isValid;
		}
		if( userAgent.indexOf(HEADERS.MSIE) > -1 ) {
			LOG.debug("IE browser detected, allowing NTLM to occur");
			isValid = true;
		}
		else if( isEnableMozillaForNTLM && userAgent.indexOf( HEADERS.MOZILLA ) > -1 ) {
			LOG.debug("Attempting NTLM with FireFox browser, may result in authentication pop for non-configured browsers");
			isValid = true;
		}

		return isValid;
	}

	/*
	 * This implements the NTLM sequence.
	 * 
	 * Without an NTLM Authorization header the browser is asked for NTLM (401 + WWW-Authenticate).
	 * With one, the client's NTLM message is answered using a DC challenge; once the handshake
	 * completes, the credentials are checked by an SMB logon against the DC.
	 * 
	 * The returned result is then queried in this order: hasFailedConnection(),
	 * hasFinishedHandshake(), hasFailedLogin(), areIDsOK().
	 */

	public NTLMResult doNTLM( HttpServletRequest req, HttpServletResponse res ) 
		throws IOException, ServletException {

		LOG.debug("doNTLMImpl()");
		NTLMResult result = new NTLMResult();

		String authz = req.getHeader( HEADERS.AUTHORIZATION);
		// A header starting with "NTLM " means the client is already in the exchange, so
		// gotFirstResponse marks the result as past the initial 401.
		if( authz != null && authz.startsWith( HEADERS.NTLM_ ) ) {
			result.gotFirstResponse = true;
			LOG.debug("doNTLM() getting challenge");
			// Null if the DC name does not resolve; authenticate then tries to fetch its own
			// challenge.
			byte[] challenge = fSMBHelper.getDCChallenge();

			NtlmPasswordAuthentication pa = null;
			try {
				LOG.debug("doNTLM() authenticating");
				pa = fSMBHelper.authenticate( req, res, challenge );		
			
			} catch ( SmbException smbex ) {
				// connected stays false here, so hasFailedConnection() reports true. authenticate
				// converts any failure inside the NTLM exchange into an SmbException, so those
				// failures also land here.
				LOG.error("doNTLM() unable to connect to SMB : " + smbex );
				// connection failure, we're done, no valid result set.
				return result;
				
			} catch ( ArrayIndexOutOfBoundsException aiobe ) {
				String msg = "ArrayIndexOutOfBoundsException occurred, this happens with jcifs >1.24 , you need to set the config option: "
					+ "'jcifs.smb.client.useExtendedSecurity=false'.  NTLM will not work until you fix this.";
				LOG.fatal( msg );
				
				// Rethrown rather than folded into the result, so the whole request fails.
				throw new ServletException( msg, aiobe );
			}
			
			// we can connect to SMB.
			result.connected = true;
			
			if( pa == null ) {
				/**
				 * result of authenticate method isn't completed for this cycle (multi-stage handshake) 
				 */
				LOG.debug("doNTLM() mid hankshake early exit");
				return result;
			}
			
			HttpSession session = req.getSession();
			// Cleared only once credentials are in hand; the mid-handshake exit above leaves it in
			// place.
			session.removeAttribute( HEADERS.SESSION_CHALLENGE );
			
			LOG.debug("tentative NTLM: [" + pa.getDomain()+ "\\" + pa.getUsername() + "]");

			result.handshakeFinished = true;
			// setUsername turns an empty name into null, and setDomain swaps an empty domain for
			// DEFAULT_DOMAIN and upper-cases it. For example, user "" with domain "corp" gives
			// username null and domain "CORP", so the ID check below fails.
			result.setUsername( pa.getUsername() );
			result.setDomain( pa.getDomain() );

			// we dont go near SMB in this didgy case.
			if( !result.areIDsOK() )  {
				LOG.error("doNTLM() IDs are not ok, returning result");
				// pa is invalid.. missiing details
				return result;
			}
			
			try {
				LOG.info( "doNTLM() doing SMB logon with DC: " + fSMBHelper.getDC().getHostAddress()
						+"  [" + ( pa.getUsername() != null ? pa.getUsername() : "null")
						+" - " + ( pa.getName() != null ? pa.getName() : "null" )+ "]");
				// Checks the credentials with a real SMB session logon on the selected DC; a
				// rejection arrives as one of the two exceptions below.
				fSMBHelper.doDCLogon( pa );
				LOG.info( "doNTLM() SMB logon success" );
				result.checksumMatch = true;
				result.loginConfirmed = true;
				// kept so that the session's later requests are not asked for NTLM again
				session.setAttribute( HEADERS.SESSION_AUTHENTICATION, pa );
				
			} catch( SmbAuthException smbex ) {
				// This catch has to stay ahead of the generic SmbException one because
				// SmbAuthException extends it. loginConfirmed stays false, so hasFailedLogin()
				// reports true.
				LOG.error( "A SMB Authentication exception occurred. SMB logon failed for DC: " 
						+ fSMBHelper.getDC().getHostName() + "/" 
						+ fSMBHelper.getDC().getHostAddress() );
				LOG.error(
					"login failure [status: dec="
						+ smbex.getNtStatus()
						+ "/ hex=0x"
						+ Integer.toHexString(smbex.getNtStatus())
						+ "], which means: "
						+ NTLMErrorCodeTranslator.translate( smbex ) );
				
			} catch ( SmbException smbex ) {
				LOG.error( "A generic SMB exception occurred. SMB logon failed for DC: " 
						+ fSMBHelper.getDC().getHostName() + "/" 
						+ fSMBHelper.getDC().getHostAddress() );
				LOG.error(
					"login failure [status: dec="
						+ smbex.getNtStatus()
						+ "/ hex=0x"
						+ Integer.toHexString(smbex.getNtStatus())
						+ "], which means: "
						+ NTLMErrorCodeTranslator.translate( smbex ) );

				// The message prefix only picks an extra log hint; it does not change the result.
				if( smbex.getLocalizedMessage().startsWith( "Invalid access to memory location." ) ) {
					LOG.error( "looks like the challenge went to a DC that wasn't the one the user initially authenticated with."
							+"  In theory we can work around this by checking all known DC's" );			
				} else if( smbex.getLocalizedMessage().startsWith( "unknown user name or bad password" ) ) {
					LOG.error( "user got Id/password combo wrong" );
				}

				// drop the stored authentication so the handshake starts over
				if( smbex.getNtStatus() == NtStatus.NT_STATUS_ACCESS_VIOLATION) {
					session.removeAttribute(HEADERS.SESSION_AUTHENTICATION);
				}
				
				// loginConfirmed is never set on this path, so the caller sees hasFailedLogin() as
				// true.
				result.checksumMatch = false;
			}

			return result;
		}

		LOG.debug("doNTLM() telling browser we want NTLM" );

		/**
		 * Set up the reponse's header
		 */
		HttpSession session = req.getSession( false );

		NtlmPasswordAuthentication ntlm = null;
		if( session != null ) {
			ntlm = (NtlmPasswordAuthentication)session.getAttribute( HEADERS.SESSION_AUTHENTICATION );
		}

		// An authentication already stored in the session skips the 401. The result still has
		// gotFirstResponse false, so barelyStarted() is true.
		if( ntlm == null ) {
			res.setHeader( HEADERS.WWW_AUTHENTICATE, HEADERS.NTLM);
			res.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
			// Flushing commits the 401 status and header to the client immediately.
			res.flushBuffer();

		}

		LOG.debug("doNTLM() not authenticated, yet, but all is ok.");
		return result;
	}
	
	public boolean isPotentialIERenegotiatingPost( HttpServletRequest req ) {
		String userAgent = req.getHeader( HEADERS.USER_AGENT );
 		// True only for a POST that carries an Authorization header and has content length exactly
 		// 0, from an agent with MSIE after its first character. An unknown length (-1) does not
 		// match.
 		boolean yes = (
			req.getHeader( HEADERS.AUTHORIZATION ) != null &&
			req.getMethod().equals( HEADERS.POST ) && req.getContentLength() == 0 &&
			userAgent != null && userAgent.indexOf( HEADERS.MSIE ) > 0  
		);
		if( yes ) { LOG.info( "IE renegotiating POST" ); }
		
		return yes;
	}

	/**
	 * doNTLM fills these flags in step order, and each predicate builds on the one before. For
	 * example, if connected is true but pa was still null, hasFailedConnection is false and
	 * hasFinishedHandshake is false, which tells the caller another round trip is pending.
	 */
	public class NTLMResult {
		boolean checksumMatch = false;
		boolean gotFirstResponse = false;
		boolean connected = false;
		boolean handshakeFinished = false;
		boolean loginConfirmed = false;
		String domain = null;
		String username = null;

		boolean isChecksumMatch(){ return checksumMatch; }
		void setChecksumMatch( boolean checksumsMatch ) { this.checksumMatch = checksumsMatch; }
		boolean barelyStarted() {  LOG.debug("barelyStarted()"); return !gotFirstResponse; }
		boolean hasFailedConnection() {  
			boolean hasFailed = ( gotFirstResponse && !connected );
			LOG.debug( "hasFailedConnection() " + hasFailed );
			return hasFailed;
		}

		boolean hasFinishedHandshake() { 
			boolean hasFinishedHandshake = ( !hasFailedConnection() && handshakeFinished );
			LOG.debug( "hasFinishedHandshake() " + hasFinishedHandshake );
			return hasFinishedHandshake; 
		}

		boolean hasFailedLogin() {  
			// Example: handshake finished, IDs present, but the logon threw SmbAuthException;
			// loginConfirmed is false, so this returns true.
			boolean hasFailedLogin =  ( hasFinishedHandshake() && ( !loginConfirmed || !areIDsOK() ) );
			LOG.debug( "hasFailedLogin() " + hasFailedLogin );
			return hasFailedLogin;
		}

		boolean areIDsOK() {
			boolean idsOK =  ( domain != null && username != null );
			LOG.debug( "areIDsOK() " + idsOK );
			return idsOK;
		}

		String getDomain() { LOG.debug("getDomain() " + domain); return domain;  }
		String getUsername() { LOG.debug("getUsername() " + username); return username; }

		void setDomain( String _d ) { 
			
			domain = _d; 
			// DEFAULT_DOMAIN may itself be null, hence the null check before upper-casing.
			if( domain == null || domain.length() == 0 ) domain = DEFAULT_DOMAIN; 
			
			// defensive - in case we dont do this fix up somewhere else!
			if( domain != null ) {
				domain = domain.toUpperCase(); 				
			}
		}
		void setUsername( String _u ) { 
			username = _u; 
			// Normalising "" to null makes areIDsOK() treat an empty name as missing.
			if( username != null && username.length() == 0 ) username = null;
		}
	}

	/**
	 * Must be called before doNTLM. Any construction failure, such as an unresolvable name or no
	 * answering SMB port, is wrapped in an IllegalArgumentException carrying the cause's class and
	 * message.
	 */
	void validateDC() throws IllegalArgumentException {
		
		try {
			fSMBHelper = new SMBHelper( fDc );
		} catch ( Exception e ) {
			throw new IllegalArgumentException( "Unable to initialise SMB communication for " + fDc  +", got: " + e.getClass().getName() + ", cause: " + e.getLocalizedMessage() );
		}
		
	}

	
	
}
