/*
 * Wraps jcifs SMB calls against a Windows domain controller: resolving and probing it, fetching
 * NTLM challenges, running the HTTP NTLM message exchange, and doing the session logon that
 * verifies credentials. The constructor fixes a default DC and the port on which it answers SMB.
 * setDC can install an override DC with its own probed port. getDC and getDCPort both prefer the
 * override when present, so a challenge and the logon that answers it target the same host and
 * port.
 */
package sk.garlator.ntlm.jcifs.confluence;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import sk.garlator.ntlm.NTLMAuthConfiguration;

/**
 * This class contains the primary auth code for NTLM authentication
 */
public class SMBHelper {
	private static final Category LOG = Logger.getLogger(SMBHelper.class);

	private static final NTLMAuthConfiguration NTLMAUTH_CONFIG = NTLMAuthConfiguration.getInstance(); 
	
	/**
	 * Probed in this order by findDCPort; both values come from configuration.
	 */
	private static final int NETBIOS_SSN    = NTLMAUTH_CONFIG.getIntValueForKey(NTLMAuthConfiguration.KEYS.NETBIOS_SSN);
	private static final int MICROSOFT_DS   = NTLMAUTH_CONFIG.getIntValueForKey(NTLMAuthConfiguration.KEYS.MICROSOFT_DS);
	
	/**
	 * Default DC fixed by the constructor; used whenever no override is set.
	 */
	private UniAddress AUTHENTICATING_DC = null;
	private int AUTHENTICATING_DC_PORT;
	/**
	 * Override installed by setDC; null means fall back to the default DC.
	 */
	private UniAddress domainController = null;
	private int domainController_port = 0;

	public SMBHelper( String serverName ) throws UnknownHostException, IOException {
	
		LOG.debug("Got server name: " + serverName );
		
		InetAddress matchIa = null;
		try {
			matchIa = InetAddress.getByName( serverName );
		} catch ( UnknownHostException e ) {
			LOG.error("Unknown Host Exceptoin, NTLM authentication DC cannot be resolved: " + serverName + ", got: " + e.getLocalizedMessage() );
			throw e;
		}

		// UniAddress is where we want to find the DC, this is the server name
		AUTHENTICATING_DC = new UniAddress( matchIa );

		//
		// see if we can connect to the DC
		//
		LOG.debug( "Created authdc : " + AUTHENTICATING_DC.getHostName() + " / " + AUTHENTICATING_DC.getHostAddress() );

		// find the port the DC answers SMB on
		int port = findDCPort( AUTHENTICATING_DC );
		// findDCPort returns -1 when neither port answers; the port field then stays 0 and the
		// test socket below fails with IllegalArgumentException, which is logged and rethrown.
		if( port > 0) { this.AUTHENTICATING_DC_PORT = port; }
		
		try {
			// Checks plain TCP reachability on the probed port. An IOException or
			// IllegalArgumentException (the latter for port -1) is logged and rethrown, so
			// construction fails.
			Socket s = new Socket( matchIa, port  );
			InputStream is = s.getInputStream();
			if( is != null ) {
				is.close();
			}

		} catch( IOException | IllegalArgumentException e ) {
			LOG.error( "Unable to open test socket connection to " + matchIa.getCanonicalHostName() + ":" + port
					+ " : " + e.getLocalizedMessage() );
			e.printStackTrace();
			throw e;
		}

		if( AUTHENTICATING_DC == null ) {
			LOG.warn( "Could not connect to Windows Authentication source!" );
		} else {
			LOG.debug( "Authentication Controller available: " + AUTHENTICATING_DC + ":" + AUTHENTICATING_DC_PORT  );
		}

	}
	
	/**
	 * Returns the first port, in array order, on which the DC hands out an SMB challenge, or -1 if
	 * neither does; each failure is logged and the next port tried. Example: if NETBIOS_SSN
	 * refuses and MICROSOFT_DS answers, MICROSOFT_DS is returned.
	 */
	public int findDCPort( UniAddress _dc ) {
		LOG.debug( "findDCPort" );
		
		int[] DCPorts = new int[] { NETBIOS_SSN, MICROSOFT_DS  };
		
		int port = -1;
		for( int i=0; i < DCPorts.length; i++ ) {
			try {
				LOG.debug( "Probing " + _dc + ":" + DCPorts[i] + " for a SMB connection...");
				SmbSession.getChallenge( _dc, DCPorts[i] );
				port = DCPorts[i];
				break;
			
			} catch ( Exception ex ) {
				LOG.warn( "InetAddress " + _dc +  " failed for SMB connection", ex );
			}			
		}
		
		return port;
	}

	// challenge
	public byte[] getDCChallenge() throws SmbException {
		LOG.debug( "getDCChallenge()" );
		
		byte[] b = null;
		try {
			// Each call asks the DC for a fresh challenge. An unresolvable host yields null, while
			// SMB failures propagate as SmbException.
			b = SmbSession.getChallenge( getDC(), getDCPort() );
		} catch (UnknownHostException e) {
			// no challenge; null is returned
		}
		
		LOG.debug( "getDCChallenge() " + ( ( b != null ) ? b.length + " bytes" : "got null..." ) );
		return b;
		
	}

	// dc logon
	public void doDCLogon( NtlmPasswordAuthentication _ntlm ) throws SmbException {
		String hostname = getDC().getHostName();
		LOG.debug("doDCLogon() DC="+ hostname );
		// Returns normally on success; a rejected logon throws SmbException or its
		// SmbAuthException subclass, which doNTLM distinguishes.
		SmbSession.logon( getDC(), getDCPort(), _ntlm );
	}

	/**
	 * Wrapper around NtlmSsp.authenticate that fetches a DC challenge when none is given.
	 */
	public NtlmPasswordAuthentication authenticate( HttpServletRequest req, HttpServletResponse res, byte[] _challenge ) 
			throws IOException, ServletException, SmbException {

		LOG.debug("authenticate() with challenge: " + ( _challenge != null ? _challenge.length + " bytes" : "null" ) );
		// A null or zero-length challenge is replaced with a fresh one from the DC. A result that
		// is still empty or null is only logged, and the exchange goes ahead with it.
		if( _challenge == null || _challenge.length == 0 ) {
			
			LOG.debug( "challenge was empty. Getting one." );
			_challenge = getDCChallenge();
			if( _challenge != null ) {
				if( _challenge.length > 0 ) {
					LOG.debug("Valid challenge received: " + ( _challenge != null ? _challenge.length + " bytes" : "null" ) );
				} else {
					LOG.warn( "INVALID challenge received: " + ( _challenge != null ? _challenge.length + " bytes" : "null" )
							+" - JCifs library version > 1.2.24 have problems.  Try 1.2.24" );					
				}

			} else {
				LOG.warn( "Null challenge. NTLM will not work." );					
			}
		}

		NtlmPasswordAuthentication auth = null;
		try {
			// Reads the NTLM message from the Authorization header. It either writes the next 401
			// carrying a challenge message and returns null, or returns the client credentials
			// once the final message arrives.
			auth = NtlmSsp.authenticate( req, res, _challenge );
		
		} catch ( Exception e ) {
			LOG.fatal( "An unhandled exception occurred during authentication: " + 
					e.getClass() + " : " + ( e != null ? e.getLocalizedMessage() : "was null" )  );
			e.printStackTrace();
			// Every exception, runtime ones included, becomes a logon-failure SmbException, which
			// doNTLM treats as a connection failure.
			throw new SmbException( NtStatus.NT_STATUS_LOGON_FAILURE, false );
		}
		
		return auth;
	}

	/**
	 * Linear search of jcifs's parallel status-code and message arrays; returns null for an
	 * unlisted code.
	 */
	public String getErrorMessage( int _smbError ) {
		String ret = null;
		for( int i=0; i < NtStatus.NT_STATUS_CODES.length; i++ ) {
			if( _smbError == NtStatus.NT_STATUS_CODES[i] ) {
				ret = NtStatus.NT_STATUS_MESSAGES[i];
				LOG.debug("Got NT error message: " + ret );
				break;
			}
		}
		
		return ret;
	}

	/**
	 * A null address clears the override and returns true. Otherwise the address is resolved and
	 * probed, and the override is installed only if a port answers; if not, false is returned and
	 * the current DC is left unchanged. An unresolvable name throws UnknownHostException.
	 */
	public boolean setDC( String _address ) throws UnknownHostException {
		LOG.debug("setDC : " +_address );
		boolean ret = false;
		if( _address == null ) {
			this.domainController = null;
			this.domainController_port = 0;
			ret = true;

		} else {
			UniAddress host = UniAddress.getByName( _address );
			int port = findDCPort( host );
			if( port < 0 ) {
				ret = false;
			} else {
				this.domainController = host;
				this.domainController_port = port;
				ret = true;
				LOG.debug( "Using Domain Controller " + this.domainController + ":" + this.domainController_port );
			}
		}

		return ret;
	}

	public UniAddress getDC() {
		// The choice rests on domainController alone, as in getDCPort, so host and port always
		// come from the same source.
		UniAddress dc = (this.domainController == null ? this.AUTHENTICATING_DC : this.domainController );
		
		LOG.debug( "domain controller used as DC:" + dc.getHostName() + " / " + dc.getHostAddress()  );
		
		return dc; 
	}

	public int getDCPort() {
		int port = (this.domainController == null ? this.AUTHENTICATING_DC_PORT : this.domainController_port );
		
		LOG.debug( "domain controller port used is: " + port );
		
		return port;
	}
	
}
