/*
 * Stand-in for Confluence, the host program that loads the plug-in: Jetty on 127.0.0.1:8080 with
 * the components that Confluence would register (userAccessor with the existing user bob,
 * groupManager with the group confluence-users, eventManager), and the authenticator and the
 * filter created by class name, as seraph-config.xml and web.xml would name them.
 * In ajp mode it also stands in for Apache with mod_proxy_ajp: the request header REMOTE_USER
 * becomes the request's remote user.
 * "/" writes the user that the authenticator gives, or that nobody is logged in; POST "/login"
 * logs in with os_username and os_password.
 */
package stubs;

import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.EventManager;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.spring.container.ContainerContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StandInHost {

	private static final Logger LOG = Logger.getLogger(StandInHost.class);

	/**
	 * Listens on 8080, while a default Confluence install uses 8090.
	 */
	public static final int PORT = 8080;

	public static final String BOB_PASSWORD = "bob-secret";

	private static final String[][] MODES = {
			{ "ntlm", "sk.garlator.ntlm.jcifs.confluence.NTLMAwareAuthenticator",
					"sk.garlator.ntlm.jcifs.confluence.NTLMFilter" },
			{ "ajp", "sk.garlator.ntlm.apache.confluence.AJPAwareAuthenticator",
					"sk.garlator.ntlm.apache.confluence.AJPLoginFilter" } };

	public static Server start(String mode) throws Exception {
		String[] classes = null;
		for (String[] aMode : MODES) {
			if (aMode[0].equals(mode)) {
				classes = aMode;
			}
		}
		if (classes == null) {
			throw new IllegalArgumentException("Usage: StandInHost ntlm|ajp");
		}

		GroupManager groupManager = new GroupManager();
		groupManager.createGroup("confluence-users");
		UserAccessor userAccessor = new UserAccessor(groupManager);
		userAccessor.addUser("bob", BOB_PASSWORD, "bob@old.example", "Bob Old", new String[0]);
		ContainerContext context = ContainerManager.getInstance().getContainerContext();
		context.registerComponent("userAccessor", userAccessor);
		context.registerComponent("groupManager", groupManager);
		context.registerComponent("eventManager", new EventManager());

		ConfluenceAuthenticator authenticator = (ConfluenceAuthenticator) Class.forName(classes[1])
				.getDeclaredConstructor().newInstance();
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setAttribute("seraph_config", new SecurityConfig(authenticator, () -> true));
		if (mode.equals("ajp")) {
			handler.addFilter(RemoteUserFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		}
		handler.addFilter(classes[2], "/*", EnumSet.of(DispatcherType.REQUEST));
		handler.addServlet(new ServletHolder(new HostServlet(authenticator, userAccessor, groupManager)), "/*");

		Server server = new Server(new InetSocketAddress("127.0.0.1", PORT));
		server.setHandler(handler);
		server.start();
		LOG.info("Host stand-in in " + mode + " mode on http://127.0.0.1:" + PORT + "/");
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length == 1 ? args[0] : null).join();
	}

	/**
	 * Apache's part in ajp mode: the name in the request header REMOTE_USER is the remote user.
	 */
	public static class RemoteUserFilter implements Filter {

		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			// Here the user comes from a header the client sends; mod_proxy_ajp instead carries
			// the user Apache authenticated inside the AJP message, not as a header.
			chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
				public String getRemoteUser() {
					return getHeader("REMOTE_USER");
				}
			}, response);
		}

		public void destroy() {
		}
	}

	private static class HostServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		private final ConfluenceAuthenticator fAuthenticator;

		private final UserAccessor fUserAccessor;

		private final GroupManager fGroupManager;

		HostServlet(ConfluenceAuthenticator authenticator, UserAccessor userAccessor, GroupManager groupManager) {
			fAuthenticator = authenticator;
			fUserAccessor = userAccessor;
			fGroupManager = groupManager;
		}

		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			Principal principal = fAuthenticator.getUser(request, response);
			// an NTLM step or a redirect has answered already
			if (response.isCommitted()) {
				return;
			}
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			if (principal == null) {
				out.println("Nobody is logged in.");
				return;
			}
			User user = fUserAccessor.getUser(principal.getName());
			out.println("Logged in: " + principal.getName());
			out.println("Full name: " + user.getFullName());
			out.println("Email: " + user.getEmail());
			out.println("Groups: " + fGroupManager.getGroupNames(user));
		}

		protected void doPost(HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {
			// Confluence's login form posts to /dologin.action, not /login; os_cookie is never
			// read here, so rememberMe is always false.
			if (!"/login".equals(request.getPathInfo())) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				String username = request.getParameter("os_username");
				boolean success = fAuthenticator.login(request, response, username,
						request.getParameter("os_password"), false);
				if (!response.isCommitted()) {
					response.setContentType("text/plain");
					response.getWriter().println(success ? "Logged in: " + username : "Login refused.");
				}
			} catch (AuthenticatorException e) {
				throw new ServletException(e);
			}
		}
	}
}
