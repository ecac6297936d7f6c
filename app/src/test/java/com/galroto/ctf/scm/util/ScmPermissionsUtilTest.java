/*
 * Runs the shared ScmPermissionsUtil instance against a callback that counts its calls and returns
 * three rules, each an access level, a colon and a path. The path checked is the repository name
 * followed by a path in it. The tests show the rule for the most specific path deciding, a "-any"
 * access looking at paths below the one given, and the callback's answer being cached until
 * clearCache.
 */
package com.galroto.ctf.scm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScmPermissionsUtilTest {

    /**
     * The instance is shared, so cached rules outlive a test unless they are cleared.
     */
    private final ScmPermissionsUtil util = ScmPermissionsUtil.getInstance();
    private int calls;

    private final ScmPermissionsCallback callback = new ScmPermissionsCallback() {
        @Override
        public String[] retrieveScmPermissions(String username, String systemId, String repositoryName) {
            calls++;
            return new String[] { "view:/", "none:/secret", "commit:/trunk/mine" };
        }
    };

    /**
     * Runs before each test, so one test's cached rules and call count never reach the next.
     */
    @Before
    public void clear() {
        util.clearCache();
        calls = 0;
    }

    @Test
    public void mostSpecificPathDecides() {
        assertTrue(util.hasPermission("u", "exsy1", "repo/trunk/a.txt", "view", callback));
        // "/trunk" lies above "/trunk/mine", so only "view:/" applies here and commit is refused;
        // the next check lies under "/trunk/mine" and passes.
        assertFalse(util.hasPermission("u", "exsy1", "repo/trunk/a.txt", "commit", callback));
        assertTrue(util.hasPermission("u", "exsy1", "repo/trunk/mine/b.txt", "commit", callback));
        assertFalse(util.hasPermission("u", "exsy1", "repo/secret/c.txt", "view", callback));
    }

    @Test
    public void anyAccessLooksBelowThePath() {
        assertFalse(util.hasPermission("u", "exsy1", "repo/", "commit", callback));
        // Plain commit at the repository root is refused, but commit-any passes because a commit
        // rule exists below it.
        assertTrue(util.hasPermission("u", "exsy1", "repo/", "commit-any", callback));
        assertTrue(util.hasPermission("u", "exsy1", "repo", "view-any", callback));
    }

    @Test
    public void permissionsAreCachedUntilCleared() {
        util.hasPermission("u", "exsy1", "repo/a", "view", callback);
        util.hasPermission("u", "exsy1", "repo/b", "view", callback);
        // Two paths of one user, system and repository cost a single callback call.
        assertEquals(1, calls);
        util.clearCache();
        util.hasPermission("u", "exsy1", "repo/a", "view", callback);
        assertEquals(2, calls);
    }
}
