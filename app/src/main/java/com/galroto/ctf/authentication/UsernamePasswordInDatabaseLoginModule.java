/*
 * Implements a JAAS login module that checks a username and password against the sfuser table,
 * reached through a JNDI data source. initialize stores the callback handler, the subject and the
 * data source name from the options. login gathers credentials through callbacks, looks up the
 * data source, reads the case-insensitive login setting and verifies the password. commit must
 * follow a successful login, because it reuses the data source, username and case setting that
 * login stored; it adds a user principal and a role group to the subject. Password checking is
 * also exposed statically for callers outside JAAS.
 */
package com.galroto.ctf.authentication;

import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.apps.sfmain.authentication.RoleGroup;
import com.jalvinex.sf.server.apps.sfmain.authentication.RolePrincipal;
import com.jalvinex.sf.server.apps.sfmain.authentication.UserPrincipal;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.sql.DataSource;

public class UsernamePasswordInDatabaseLoginModule implements LoginModule {

    /**
     * Key in the module options whose value is the JNDI name of the data source; initialize reads
     * it and login looks the name up.
     */
    public final static String DATASOURCE_NAME_OPTION_KEY = "DataSourceName";
    // initial state
    private CallbackHandler mCallbackHandler = null;
    private String mDataSourceName = null;
    private DataSource mDataSource = null;
    // the authentication status
    private Subject mSubject = null;
    private String mUsername = null;
    /**
     * Copied from configuration in login, so that commit reads the user row with the same matching
     * rule that verification used.
     */
    private boolean mAllowCaseInsensitiveLogin;

    /**
     * Method initialize.
     * 
     * @param subject
     * @param callbackHandler
     * @param sharedState
     * @param options           
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
			   Map sharedState, Map options) {
	mCallbackHandler = callbackHandler;
	mDataSourceName = (String) options.get(DATASOURCE_NAME_OPTION_KEY);
	mSubject = subject;
    }

    /**
     * Method Login.
     * 
     * @return boolean
     */
    public boolean login() throws LoginException {
	// Check callback handler
	if (mCallbackHandler == null) {
	    // Without a handler no credentials can be gathered, so login is refused outright.
	    throw new LoginException("Callback handler cannot be null.");

	}

	// Use standard callbacks
	Callback callbacks[] = new Callback[2];

	callbacks[0] = new NameCallback("Username: ");

	// The false argument turns echo off for the password prompt.
	callbacks[1] = new PasswordCallback("Password: ", false);

	try {
	    // The handler fills in both callbacks. An I/O failure or an unsupported callback is
	    // reported as a plain LoginException, and the cause is not kept.
	    mCallbackHandler.handle(callbacks);
	}
	catch (IOException e) {
	    throw new LoginException();
	}
	catch (UnsupportedCallbackException e) {
	    throw new LoginException();
	}

	// Extract Username and password and set settings that may be read by
	// commit() later
	mUsername = ((NameCallback) callbacks[0]).getName();
	// PasswordCallback may return null when the handler set no password; the value goes on to
	// verification as it is.
	char[] password = ((PasswordCallback) callbacks[1]).getPassword();

	// Get database connection to be used to verify user
	try {
	    InitialContext initialContext = new InitialContext();
	    // Kept in a field because commit queries the same data source again.
	    mDataSource = (DataSource) initialContext.lookup(mDataSourceName);
	}
	catch (NamingException e) {
	    throw new LoginException("Failed to look up database data source");
	}

	// Whether usernames match without regard to case comes from the application configuration, not
	// from the module options.
	ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
	mAllowCaseInsensitiveLogin =
	    configurationDO.getAllowCaseInsensitiveLogin();

	// verifyUsernameAndPassword either returns true or throws, so login never returns false.
	return verifyUsernameAndPassword(mDataSource, mUsername, password,
            mAllowCaseInsensitiveLogin);
    }

    /**
     * Queries the database for the subject's password and access level.
     * 
     * @return an array of two objects. The first is the subject's password (a
     *         String); the second is a Boolean indicating whether the subject
     *         is an administrator or not.
     */
    static Object[] queryDatabaseForSubjectData(DataSource dataSource,
                                                String username,
                                                boolean ignoreCase)
        throws LoginException {
        try {
            // The nested try-with-resources blocks close the result set, statement and connection
            // on every path, including the LoginException thrown for a missing user; only SQL
            // errors are wrapped with their cause.
            try(Connection connection = dataSource.getConnection();) {
                String query;
                // With ignoreCase, both sides are lowered in SQL, so an input of UserA matches a
                // stored usera; without it, the match is exact.
                if (ignoreCase) {
                    query =
                        "SELECT password, is_super_user FROM sfuser "
                            + "WHERE LOWER(username)=LOWER(?)";
                }
                else {
                    query =
                        "SELECT password, is_super_user FROM sfuser "
                            + "WHERE username=?";
                }
                try (PreparedStatement statement = connection.prepareStatement(query);) {
                    statement.setString(1, username);
                    try (
                        ResultSet resultSet = statement.executeQuery();
                    )
                    {
                        // Only the first row is used. If several stored names differ only in case,
                        // the database decides which one the case-insensitive query returns.
                        if (resultSet.next()) {
                            String returnedPassword = resultSet.getString("password");
                            // The flag is returned boxed in slot 1 of the array, and commit
                            // unboxes it from there.
                            boolean isAdmin = resultSet.getBoolean("is_super_user");
                            return new Object[]{returnedPassword,
                                isAdmin};
                        }
                        else {
                            // An unknown username is reported as a LoginException, the same
                            // exception type as the other failures.
                            throw new LoginException(
                                "Authentication failed in database query.");
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            LoginException e2 = new LoginException("Authentication failed");
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Reads the username as stored of the user whose username matches the given one without
     * regard to case. Only the first row read is used, as in queryDatabaseForSubjectData.
     */
    private static String queryStoredUsername(DataSource dataSource, String username)
        throws LoginException {
        // Uses the same lowered comparison as queryDatabaseForSubjectData in case-insensitive
        // mode, but returns the stored spelling, so an exact-match update can use it.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT username FROM sfuser WHERE LOWER(username)=LOWER(?)");) {
            statement.setString(1, username);
            try (ResultSet resultSet = statement.executeQuery();) {
                if (resultSet.next()) {
                    return resultSet.getString("username");
                }
                throw new LoginException("Authentication failed in database query.");
            }
        }
        catch (SQLException e) {
            LoginException e2 = new LoginException("Authentication failed");
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Rehashes the plain password with PasswordUtil's current method and overwrites the stored
     * hash of the row whose username matches exactly. An UPDATE that matches no row changes
     * nothing and raises no error.
     */
    private static void updatePasswordAtDB(
					   DataSource dataSource, String username, char[] password)
        throws LoginException {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            LoginException le = new LoginException(
                    "Unable to get the connection");
            le.initCause(e);
            throw le;
        }

        PreparedStatement ps = null;
        try {
            ps = connection
	      .prepareStatement("UPDATE sfuser set password = ? WHERE username = ?");
            ps.setString(1, PasswordUtil.generatePasswordHash(password));
            ps.setString(2, username);
            ps.execute();
        } catch (SQLException e) {
            LoginException le = new LoginException(
                    "Unable to store the password to the DB");
            le.initCause(e);
            throw le;
        } finally {
            // The statement and connection are closed by hand. The nested finally closes the
            // connection even when closing the statement threw.
            try {
                if (ps != null)
                    ps.close();
            } catch (SQLException e) {
                LoginException le = new LoginException(
                        "Unable to close the statement");
                le.initCause(e);
                throw le;
            } finally {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LoginException le = new LoginException(
                            "Unable to close the connection");
                    le.initCause(e);
                    throw le;
                }
            }
        }
    }

    /**
     * Returns true when the password matches and throws LoginException otherwise, so callers treat
     * a normal return as success. As a side effect of a successful check, a matching hash stored
     * with a deprecated method is upgraded in place.
     */
    public static boolean verifyUsernameAndPassword(DataSource dataSource,
                                                    String username,
                                                    char[] password,
                                                    boolean ignoreCase)
        throws LoginException {
        // Check the password in the database -- if it's not
        // right, authentication fails
        Object[] values =
            queryDatabaseForSubjectData(dataSource, username, ignoreCase);
        String returnedPassword = (String) values[0];
        // A user row with a null password can never pass this check.
        if (returnedPassword == null) {
            throw new LoginException();
        }
        // Compare passwords
        try {
            if (PasswordUtil.passwordMatches(password, returnedPassword)) {
                // Only a password that has just matched is rehashed, so a failed attempt never
                // rewrites the stored hash.
                if (PasswordUtil.usesDeprecatedMethod(returnedPassword)) {
                    // The update matches the username exactly, so a name matched without
                    // regard to case is updated under the name as stored.
                    updatePasswordAtDB(dataSource,
                        ignoreCase ? queryStoredUsername(dataSource, username) : username, password);
                }
            }
            else {
                throw new LoginException();
            }
        }
        catch (InvalidPasswordException e) {
            // A stored value that PasswordUtil cannot handle counts as a failed login.
            throw new LoginException();
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException {
	// Assign a UserPrincipal and a RolePrincipal to the Subject, based
	// on the access level
	Object[] values = queryDatabaseForSubjectData(mDataSource, mUsername, mAllowCaseInsensitiveLogin);
	// values[1] is the is_super_user flag boxed by queryDatabaseForSubjectData.
	boolean isAdmin = ((Boolean) values[1]).booleanValue();

	Set principals = mSubject.getPrincipals();
	// The principal carries the name as typed; with case-insensitive login, its case may differ
	// from the stored name.
	principals.add(new UserPrincipal(mUsername));

	RoleGroup roleGroup = new RoleGroup();
	// Every authenticated user gets the user role, and super users also get the admin role; both
	// go into one role group principal.
	roleGroup.addMember(RolePrincipal.ROLE_USER);
	if (isAdmin) {
	    roleGroup.addMember(RolePrincipal.ROLE_ADMIN);
	}
	principals.add(roleGroup);

	return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException {
	// Returns true without clearing the fields that login set.
	return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException {
	return true;
    }

}
