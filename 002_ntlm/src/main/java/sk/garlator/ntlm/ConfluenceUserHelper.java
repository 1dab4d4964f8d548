/*
 * Handles the Confluence side of an NTLM sign-on. Given the request and the principal found for
 * the NTLM name (or null), it creates a missing user from LDAP data or refreshes an existing one.
 * It then stores the user as the session's logged-in user, ensures group membership, publishes a
 * login event and redirects to a requested local destination. Behaviour is fixed at construction
 * from NTLMAuthConfiguration flags. Every LDAP read goes through getUserData and the single
 * LDAPLookupUtil built in the constructor, while user and group changes go through UserAccessor
 * and GroupManager components, some fetched lazily from the Spring container.
 */
package sk.garlator.ntlm;

import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.EventManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.zalsalin.confluence.net.ldap.LDAPException;
import com.zalsalin.confluence.net.ldap.LDAPLookupUtil;
import com.zalsalin.confluence.net.ldap.LDAPUser;

import java.io.IOException;
import java.security.Principal;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class ConfluenceUserHelper
{
  private static final Category LOG = Logger.getLogger(ConfluenceUserHelper.class);

  /**
   * Container component name and group constant; the group is both the fallback for fAutoJoinGroup
   * and the group every newly created user is put in.
   */
  private class KEYS {
    private static final String USER_ACCESSOR = "userAccessor";
    private static final String DEFAULT_JOIN_GROUP = "confluence-users";
  }

  // AutoJoin -- When a user successfully logs into NTLM, do we auto-join them to a group?
  // AutoJoinGroup -- if AutoJoin, what group?

  private EventManager eventManager;
  private GroupManager groupManager;

  /**
   * Stays null if the constructor could not build it, in which case every getUserData call throws
   * LDAPException.
   */
  private LDAPLookupUtil fLookup = null;
  private UserAccessor fUserAccessor;

  /**
   * Defaults used when the configuration omits a key: auto-join and auto-update on, group
   * confluence-users.
   */
  private boolean fAutoJoin = true;
  private boolean fAutoUpdateUserDetails = true;
  private String fAutoJoinGroup = KEYS.DEFAULT_JOIN_GROUP;


  /**
   * Both arguments are required; configuration values are copied once here, so later changes to
   * the properties are not seen by this instance.
   */
  public ConfluenceUserHelper(UserAccessor accessor, NTLMAuthConfiguration configHelper)
  {
    LOG.debug("ConfluenceUserHelper()");
    fUserAccessor = accessor;

    if ( null == fUserAccessor ) {
      throw new IllegalArgumentException("Must be initialised with a " +
          "non-null reference to the UserAccessor!");
    }

    if ( null == configHelper ) {
      throw new IllegalArgumentException("Must be initialised with a " +
          "non-null reference to the NTLMAuthConfiguration config helper!");
    }

    // AutoJoin
    String value = configHelper.getStringValueForKey(NTLMAuthConfiguration.KEYS.AUTO_JOIN);
    if ( null != value ) {
      // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" switch auto-join
      // off rather than keep the default.
      fAutoJoin = Boolean.valueOf(value);
    }

    // Group to auto-join
    value = configHelper.getStringValueForKey( NTLMAuthConfiguration.KEYS.AUTO_JOIN_GROUP );
    if ( null != value ) {
      fAutoJoinGroup = value;
    }

    // "AutoUpdate User Details" means that we will compare the NTLM username, with the
    // fields in LDAP, and attempt to update the Fullname and Email
    value = configHelper.getStringValueForKey( NTLMAuthConfiguration.KEYS.AUTO_UPDATE_USER_DETAILS );
    if ( null != value ) {
      fAutoUpdateUserDetails = Boolean.valueOf(value);
    }

    // Attempt to initialise LDAP 'lookup' object
    try {
      // A failure is only logged, so construction still succeeds and LDAP-dependent steps fail
      // later through getUserData.
      fLookup = new LDAPLookupUtil();
    }
    catch (LDAPException e) {
      LOG.error("Lookup failed: " + e.getLocalizedMessage());
    }
  }

  /**
   * Expects user to be the existing Confluence principal for username, or null when none exists;
   * response may be null, which only disables the redirect.
   */
  public void processUser( HttpServletRequest request,
                           HttpServletResponse response,
                           Principal user, String username )
  {
    // If the user doesn't exist, and if we are autojoining, then create the user.
    if ( null == user ) {
      if ( fAutoJoin ) {
        LOG.warn("NTLM user was null, user does not exist, creating.");
        // createUser yields null when LDAP has no record, the accessor component is missing or the
        // lookup fails, and the login steps below are then skipped.
        user = createUser( request, username );
      }
      else {
        LOG.debug( "User " + ( ( null != username ) ? username : "null") + " will not be auto-created");
      }
    }
    else {
      // User exists already...
      if ( fAutoUpdateUserDetails ) {
        updateUser(user);
      }
    }

    // Login steps run for both created and pre-existing users; group handling needs auto-join on
    // and a configured group.
    if ( null != user && null != user.getName() ) {
      LOG.info("Logging in NTLM user '" + user.getName() + "'");
      SessionHelper.setDefaultUsername( request, user );

      if ( fAutoJoin && null != fAutoJoinGroup ) {
        checkForGroups(request, response, user);
      }
    }

    // always redirect if destination is present and login was successful
    Object ntlmStatus = SessionHelper.getNtlmStatus(request);
    // A redirect needs a response, an os_destination parameter and a SUCCESS status from
    // SessionHelper; e.g. context path /wiki and os_destination /display/X give /wiki/display/X.
    if ( null != response &&
        null != request.getParameter( "os_destination" ) &&
         SessionHelper.NTLM_STATUS_SUCCESS.equals(ntlmStatus) ) {

      String target = request.getContextPath() + request.getParameter( "os_destination" );
      if ( isLocalPath( target ) ) {
        LOG.debug( "Sending redirect to '" + target + "'");
        try {
          response.sendRedirect( target );
        }
        catch (IOException exc) {
          LOG.error(exc);
        }
      }
      else {
        LOG.debug( "Not redirecting to '" + target + "', it is not a path on this server");
      }
    }
  }

  /**
   * Accepts only a path rooted on this server: it must start with one slash, not // or /\ (both
   * readable by browsers as another host), and hold no control character below 0x20 or DEL (0x7f);
   * e.g. /wiki/x passes, //host/x fails.
   */
  private static boolean isLocalPath( String target )
  {
    if ( !target.startsWith( "/" ) || target.startsWith( "//" ) || target.startsWith( "/\\" ) ) {
      return false;
    }
    for ( int i = 0; i < target.length(); i++ ) {
      if ( target.charAt( i ) < 0x20 || target.charAt( i ) == 0x7f ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the EventManager for Confluence.  If it isnt instantiated, get it from the ContainerManager
   *
   * @return EventManager
   */
  public EventManager getEventManager() {
    // Looked up from the container on first use and cached for later calls.
    if ( eventManager == null ) {
      eventManager = (EventManager) ContainerManager.getInstance()
          .getContainerContext()
          .getComponent( "eventManager" );
    }
    return eventManager;
  }

  /**
   * Lets a group manager be injected; without it getGroupManager fetches one from the container on
   * first use.
   */
  public void setGroupManager(GroupManager groupManager) {
    this.groupManager = groupManager;
  }

  protected GroupManager getGroupManager() {
    if ( groupManager == null ) {
      groupManager = (GroupManager) ContainerManager.getComponent("groupManager");
    }
    return groupManager;
  }

  /**
   * Updates the existing user's email and full name from the LDAP details.
   *
   * @param userP
   */
  private void updateUser( Principal userP )
  {
    LOG.debug("updateUser: " + userP.getName() );
    String username = userP.getName();
    // Any exception, including one from a failed LDAP lookup, is logged and swallowed so the login
    // flow continues.
    try {
      // Fetched from the container here rather than taken from fUserAccessor.
      UserAccessor userAccessor = (UserAccessor)
        ContainerManager.getInstance()
                        .getContainerContext()
                        .getComponent(KEYS.USER_ACCESSOR);
      if ( null != userAccessor ) {
        // check the ldap user's details and update if required
        LDAPUser ldapData = getUserData(username);
        User user = userAccessor.getUser( username );
        // Only fields LDAP supplies overwrite the stored values; a missing LDAP field leaves the
        // Confluence value, and the user is saved either way.
        if ( ldapData.getEmail() != null ) {
          user.setEmail(ldapData.getEmail());
        }
        if ( ldapData.getFullName() != null ) {
          user.setFullName(ldapData.getFullName());
        }

        userAccessor.saveUser( user );
        LOG.info( "Updating user to  (name=" + user.getName() + ", " +
                  "fullName=" + user.getFullName() + ", email=" + user.getEmail() + ")");
      }
      else {
        LOG.error( "Unable to create user, userAccessor component was not found...");
      }

    } catch (Exception e) {
      LOG.error( "Unable to update user " + username + ": " + e, e );
    }
  }

  private Principal createUser ( HttpServletRequest request, String username )
  {
    User user = null;
    LOG.info( "createUser() : " + username );

    try {
      UserAccessor userAccessor = (UserAccessor)
        ContainerManager.getInstance()
                        .getContainerContext()
                        .getComponent(KEYS.USER_ACCESSOR);
      if ( null != userAccessor ) {
        // New users always join the fixed default group; a different configured auto-join group is
        // added later by checkForGroups.
        String[] defaultGroup = { KEYS.DEFAULT_JOIN_GROUP };

        LDAPUser data = getUserData(username);
        // The account is named by the LDAP user id, not by the username passed in, and
        // checkForGroups looks it up by that same id.
        if ( null != data ) {
          // a random password, known to nobody: the user signs on by NTLM or AJP, not the form
          user = userAccessor.addUser( data.getUserId(),
                                     UUID.randomUUID().toString(),
                                     data.getEmail(),
                                     data.getFullName(),
                                     defaultGroup );

          LOG.info( "Creating user (" + username + ", " +
                    data.getEmail() + ", " + data.getFullName() + ")");
        }
      }
      else {
        LOG.error( "Unable to create user, userAccessor component was not found...");
      }
    } catch (LDAPException e) {
      LOG.error( e.getMessage() );
    }
    return (Principal) user;
  }

  /**
   * Checks to see if the user is in the required group, adds them to it if not,
   * and publishes a login event.
   *
   * @param request
   * @param response
   * @param userP
   * @return the Confluence user, or null if not found
   */
  private User checkForGroups(HttpServletRequest request, HttpServletResponse response, Principal userP) {
    LOG.debug("checkForGroups() " +
        "principal=" + (( null != userP ) ? "not null" : "null" ) + ", " +
        "name=" + (( null != userP ) ? ( (null != userP.getName()) ? userP.getName() : "null") : "null"));
    User user = null;

    // userP is non-null here because processUser calls this only after checking it.
    String username = userP.getName();

    try {
      LOG.debug("Getting userdata for user "+ username);
      LDAPUser ldapU = getUserData(username);
      if ( null != ldapU ) {
        LOG.debug("User Accessor is " + ((null != fUserAccessor) ? "not null" : "null" ));
        user = fUserAccessor.getUser(ldapU.getUserId());

        LOG.info("Got user, getting group manager and retrieving group: " + fAutoJoinGroup );
        Group confluenceUsers = getGroupManager().getGroup( fAutoJoinGroup );

        // The membership test keeps the user from being added to the group twice.
        if ( ! getGroupManager().hasMembership( confluenceUsers, user ) ) {
          LOG.info( "User " + user.getFullName() + " isn't part of " + fAutoJoinGroup + ", ADDING." );
          getGroupManager().addMembership( confluenceUsers, user );
        }

        String remoteIP = request.getRemoteAddr();
        String remoteHost = request.getRemoteHost();

        LOG.debug( "Publishing login event: " + remoteHost + "/" + remoteIP );
        // request.getSession() creates a session if none exists, so the event always carries a
        // session id.
        getEventManager().publishEvent(
          new LoginEvent( this,                          // src
                          username,   // targetUser
                          request.getSession().getId(),  // sessionId
                          remoteHost,                    // remoteHost
                          remoteIP ) ); // remoteIP
      }
      else {
        LOG.debug("Couldnt find user previously, cannot do group update.");
      }
    }
    catch ( EntityException e ) {
      // Catches failures from the group manager calls; the partial result, possibly the looked-up
      // user, is still returned.
      LOG.error("Failed to add " + username + " to confluence-users: " + e.getMessage(), e);
    }
    catch ( LDAPException ldape ) {
      LOG.error("LDAP problem, Unable to retrieve/update user details: " + ldape.getLocalizedMessage());
    }

    return user;
  }

  /**
   * Returns null when LDAP has no entry for the name, and throws LDAPException when the lookup
   * object was never built.
   */
  private LDAPUser getUserData( String username ) throws LDAPException
  {
    LOG.debug("getUserData() " +
        "username=" + username + ", " +
        "fLookup is " + (( null != fLookup ) ? "not null" : "null"));
    if ( null == fLookup ) {
      throw new LDAPException("LDAP lookup was not initialised, unable to look up " + username);
    }
    LDAPUser ldapU = fLookup.getUserDetails(username);
    if ( null == ldapU ) {
      LOG.info( "Unable to find user " + username + " in LDAP, null returned.");
    }
    LOG.debug("getUserData() returning user value " + (( null != ldapU ) ? "not null" : "null"));
    return ldapU;
  }

}
