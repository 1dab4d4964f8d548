/*
 * Stand-in for the site's Active Directory: UnboundID's in-memory LDAP server on 127.0.0.1:10389,
 * base DC=corp,DC=local, loaded from directory.ldif. Schema checking is off so that the AD
 * attribute names (sAMAccountName, proxyAddresses, userAccountControl) can be used.
 */
package stubs;

import java.net.InetAddress;

import org.apache.log4j.Logger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class DirectoryStandIn {

	private static final Logger LOG = Logger.getLogger(DirectoryStandIn.class);

	/**
	 * Active Directory listens on 389; this server uses 10389 instead.
	 */
	public static final int PORT = 10389;

	public static InMemoryDirectoryServer start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=local");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), PORT, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(DirectoryStandIn.class.getResourceAsStream("/directory.ldif")));
		server.startListening();
		LOG.info("Directory stand-in listening on 127.0.0.1:" + PORT);
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
	}
}
