package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Date;

/**
 * Names of the mailing lists of forums. The mailing list of a forum is addressed as
 * <code>&lt;listname&gt;-&lt;projectname&gt;</code>: the list name of the forum, a dash and the
 * name of its project. A list name therefore holds no dash; a project name may.
 */
public final class DiscussionUtil {

    private static final char SEPARATOR = '-';

    /** Number of hex digits of the hash part of a confirmation address. */
    private static final int HASH_PART_LENGTH = 16;

    /** The option holding the secret the site shares with its integrations. */
    private static final String SHARED_SECRET_OPTION = "sfmain.integration.security.shared_secret";

    private DiscussionUtil() {
    }

    /**
     * @param projectPath the project of the forum
     * @param listName the list name of the forum
     * @return the full list name, e.g. "dev-myproject"
     */
    public static String getFullForumListName(ProjectPath projectPath, String listName) {
        return listName + SEPARATOR + projectPath.getProjectName();
    }

    /**
     * @param projectPath the project of the forum
     * @param listName the list name of the forum
     * @param hostName the host name of the mail domain of the site
     * @return the mail address of the mailing list, e.g. "dev-myproject@lists.example.com"
     */
    public static String getFullForumListAddress(ProjectPath projectPath, String listName, String hostName) {
        return getFullForumListName(projectPath, listName) + "@" + hostName;
    }

    /**
     * @param fullListName a full list name, e.g. "dev-myproject"
     * @return the list name of the forum ("dev"), or null if the name is not of the form
     *         <code>&lt;listname&gt;-&lt;projectname&gt;</code>
     */
    public static String getListNameFromFullListName(String fullListName) {
        int index = separatorIndex(fullListName);
        return index < 0 ? null : fullListName.substring(0, index);
    }

    /**
     * @param fullListName a full list name, e.g. "dev-myproject"
     * @return the name of the project ("myproject"), or null if the name is not of the form
     *         <code>&lt;listname&gt;-&lt;projectname&gt;</code>
     */
    public static String getProjectNameFromFullListName(String fullListName) {
        int index = separatorIndex(fullListName);
        return index < 0 ? null : fullListName.substring(index + 1);
    }

    /**
     * The hash part of the address a subscriber answers to confirm a subscription to a forum
     * (<code>&lt;list&gt;-confirm-&lt;hash&gt;</code>). It is the HMAC, under the site's
     * integration shared secret, of the creation date of the subscription (to the second, as
     * databases may drop the milliseconds), the kind of the subscriber and the subscriber, so the
     * same subscription always gives the same hash and only the site can make it.
     *
     * @param createdDate when the subscription was created
     * @param subscriberType "SfUser" for a registered user, "String" for a guest
     * @param subscriber the username of a registered user, the email address of a guest
     * @return lower case hex digits
     */
    public static String getHashpartForConfirmEmail(Date createdDate, String subscriberType, String subscriber) {
        long seconds = createdDate == null ? 0 : createdDate.getTime() / 1000;
        return new ScmRequestKeyGenerator(SfGlobalOptionsManager.getOptions().getOption(SHARED_SECRET_OPTION))
            .sign(seconds + ":" + subscriberType + ":" + subscriber).substring(0, HASH_PART_LENGTH);
    }

    /**
     * @return the position of the dash between list and project name, or -1 if there is no list
     *         name or no project name
     */
    private static int separatorIndex(String fullListName) {
        if (fullListName == null) {
            return -1;
        }
        int index = fullListName.indexOf(SEPARATOR);
        if (index <= 0 || index == fullListName.length() - 1) {
            return -1;
        }
        return index;
    }
}
