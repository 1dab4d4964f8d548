/*
 * Loads ntlmauth.properties from the classpath root into one process-wide instance returned by
 * getInstance, and exposes typed reads of its keys. When the file is missing or unreadable the
 * error is logged and the instance keeps an empty property set, so string and array reads return
 * null, boolean reads return false and int reads throw.
 */
package sk.garlator.ntlm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class NTLMAuthConfiguration
{
  private static final Category LOG = Logger.getLogger(NTLMAuthConfiguration.class);

  public static final String NTLMAUTH_PROPERTIES = "ntlmauth.properties";

  /**
   * Created by the first getInstance call.
   */
  private static NTLMAuthConfiguration gInstance;

  private Properties fProperties = new Properties();

  /**
   * Property names read by the NTLM code; values are kept as raw strings and converted by the
   * typed getters.
   */
  public static class KEYS {
    public static final String AUTO_JOIN = "ntlmauth.autojoin";
    public static final String AUTO_JOIN_GROUP = "ntlmauth.autojoin.group";
    public static final String AUTO_UPDATE_USER_DETAILS = "ntlmauth.autoupdate.user.details";

    public static final String DEFAULT_NO_DOMAIN = "ntlmauth.smbhelper.defaultNoDomain";
    public static final String MICROSOFT_DS = "ntlmauth.smbhelper.microsoftDS";
    public static final String NETBIOS_SSN = "ntlmauth.smbhelper.netbiosSSN";
    public static final String ENABLE_FIREFOX_FOR_NTLM = "ntlmauth.enableNTLMforFirefox";

    public static final String JCIFS_HTTP_DOMAIN_CONTROLLER_KEY = "jcifs.http.domainController";
    public static final String JCIFS_SMB_CLIENT_USERNAME = "jcifs.smb.client.username";
    public static final String JCIFS_SMB_CLIENT_PASSWORD = "jcifs.smb.client.password";
  }

  /**
   * loadConfigFile either returns a loaded set or throws, so on failure fProperties keeps its
   * empty initial value.
   */
  private NTLMAuthConfiguration() {
    try {
      fProperties = loadConfigFile();
    }
    catch (IOException ioe) {
      LOG.error( "NTLMAuthConfiguration unable to be loaded: " + NTLMAUTH_PROPERTIES);
    }
  }

  public Set<Object> getKeySet()
  {
    return fProperties.keySet();
  }

  public String getStringValueForKey( String key )
  {
    // Properties.load stores values as Strings, so the cast holds; an absent key gives null.
    return (String) fProperties.get(key);
  }

  public boolean containsKey( String key )
  {
    return fProperties.containsKey( key );
  }

  public String[] getStringArrayValueForKey( String key )
  {
    String s = (String) fProperties.get(key);
    String[] list = null;
    if ( null != s ) {
      // Splits on commas without trimming: "a, b" yields "a" and " b"; an absent key gives null,
      // not an empty array.
      list = s.split(",");
    }
    return list;
  }

  public int getIntValueForKey( String key )
  {
    String value = fProperties.getProperty(key);
    int i = 0;
    try {
      // An absent key passes null, which parseInt rejects with NumberFormatException as well; it
      // is logged with key and value, then rethrown to the caller.
      i = Integer.parseInt(value);
    }
    catch (NumberFormatException nfe) {
      LOG.error("unable to convert configuration key [" + key + "] value [" +
          value + "] to an integer.");
      throw nfe;
    }
    return i;
  }

  public static NTLMAuthConfiguration getInstance()
  {
    // Created on first call; later calls return the same object with the properties as first
    // loaded.
    if ( null == gInstance ) {
      gInstance = new NTLMAuthConfiguration();
    }
    return gInstance;
  }

  private Properties loadConfigFile() throws IOException
  {
    Properties p = null;
    InputStream is = getClass().getClassLoader().
      getResourceAsStream(NTLMAUTH_PROPERTIES);
    if ( null != is ) {
      // try-with-resources on the existing variable closes the stream whether or not load
      // succeeds.
      try (is) {
        p = new Properties();
        p.load(is);
      } catch (IOException e) {
        e.printStackTrace();
        throw new IOException("Unable to load properties from file " +
                              NTLMAUTH_PROPERTIES + ": " +
                              e.getLocalizedMessage());
      }
      LOG.debug("loaded NTLMAUTH properties");
      return p;
    }
    // Reached only when the resource is not on the classpath.
    throw new IOException("Unable to load config file: " + NTLMAUTH_PROPERTIES);
  }

  public boolean getBooleanValueForKey( String aKey ) {
    boolean val = false;
    String value = fProperties.getProperty( aKey );
    if ( null != value ) {
      try {
        // parseBoolean is true only for "true" ignoring case, so "yes" or "1" read as false, the
        // same as a missing key.
        val = Boolean.parseBoolean( value );
      } catch (NumberFormatException nfe) {
        LOG.error("unable to convert configuration key [" + aKey + "] value [" +
            value + "] to an boolean.");
        throw nfe;
      }
    }
    return val;
  }

}
