/*
 * Tests how discussion mailing lists are named and how the hash part of subscription confirmation
 * mails is made. A full list name joins the list name and the project name with a dash, and is
 * split again at its first dash. The confirmation hash reads the shared secret from a system
 * property, so each test sets the property before hashing and clearClearSecret removes it
 * afterwards.
 */
package com.jalvinex.sf.server.services.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class DiscussionUtilTest {

    private static final ProjectPath PROJECT = new ProjectPath(ProjectPath.PROJECTS_BRANCH, "my-project");

    /**
     * The same system property name is read by the mail integration listener tests.
     */
    private static final String SECRET = "sfmain.integration.security.shared_secret";

    /**
     * System properties live for the whole JVM, so clearing the property stops one test's secret
     * from reaching another test.
     */
    @After
    public void clearSecret() {
        System.clearProperty(SECRET);
    }

    @Test
    public void fullListNameIsListNameDashProjectName() {
        assertEquals("dev-my-project", DiscussionUtil.getFullForumListName(PROJECT, "dev"));
        assertEquals("dev-my-project@lists.example.com",
            DiscussionUtil.getFullForumListAddress(PROJECT, "dev", "lists.example.com"));
    }

    @Test
    public void fullListNameSplitsAtTheFirstDash() {
        // Only the first dash splits the name, so a project name may itself hold dashes.
        assertEquals("dev", DiscussionUtil.getListNameFromFullListName("dev-my-project"));
        assertEquals("my-project", DiscussionUtil.getProjectNameFromFullListName("dev-my-project"));
    }

    @Test
    public void namesWithoutListOrProjectAreRejected() {
        // A name with no dash, an empty list part, an empty project part, or null each give null.
        assertNull(DiscussionUtil.getListNameFromFullListName("dev"));
        assertNull(DiscussionUtil.getProjectNameFromFullListName("dev"));
        assertNull(DiscussionUtil.getListNameFromFullListName("-project"));
        assertNull(DiscussionUtil.getProjectNameFromFullListName("dev-"));
        assertNull(DiscussionUtil.getListNameFromFullListName(null));
    }

    @Test
    public void confirmHashDependsOnSecondsAndSubscriberKind() {
        System.setProperty(SECRET, "site secret");
        // 1500000000123 ms and 1500000000000 ms fall in the same second, while 1500000001000 ms is
        // one second later.
        Date created = new Date(1500000000123L);
        String hash = DiscussionUtil.getHashpartForConfirmEmail(created, "SfUser", "ann");
        // The hash part is 16 lowercase hex characters.
        assertEquals(16, hash.length());
        assertTrue(hash.matches("[0-9a-f]+"));
        // the milliseconds that a database may drop do not change the hash
        assertEquals(hash, DiscussionUtil.getHashpartForConfirmEmail(new Date(1500000000000L), "SfUser", "ann"));
        // The second argument names the subscriber's type; the same subscriber under another type
        // gives a different hash.
        assertFalse(hash.equals(DiscussionUtil.getHashpartForConfirmEmail(created, "String", "ann")));
        assertFalse(hash.equals(DiscussionUtil.getHashpartForConfirmEmail(new Date(1500000001000L), "SfUser", "ann")));
    }

    @Test
    public void confirmHashDependsOnTheSiteSecretAndTheSubscriber() {
        Date created = new Date(1500000000000L);
        System.setProperty(SECRET, "one");
        String hash = DiscussionUtil.getHashpartForConfirmEmail(created, "String", "ann@example.com");
        assertFalse(hash.equals(DiscussionUtil.getHashpartForConfirmEmail(created, "String", "bob@example.com")));
        // Changing only the secret changes the hash.
        System.setProperty(SECRET, "two");
        assertFalse(hash.equals(DiscussionUtil.getHashpartForConfirmEmail(created, "String", "ann@example.com")));
    }
}
