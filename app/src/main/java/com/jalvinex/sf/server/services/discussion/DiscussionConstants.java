package com.jalvinex.sf.server.services.discussion;

/**
 * The values of the posting and monitoring settings of forums (and of the discussion settings of
 * projects and the site, which cap those of forums). A setting is a number: the higher, the more
 * people it lets post or monitor, so the most restrictive of two settings is the lower one.
 * <ul>
 * <li>web posting: {@link #FORUM_ADMINS}, {@link #FORUM_POSTERS}, {@link #LOGGED_IN_WEB_USERS},
 * {@link #ALL_WEB_USERS}</li>
 * <li>email posting: {@link #FORUM_ADMINS}, {@link #FORUM_POSTERS}, {@link #LOGGED_IN_USERS},
 * {@link #KNOWN_EMAILS}, {@link #ALL_USERS}</li>
 * <li>email monitoring: {@link #FORUM_ADMINS}, {@link #FORUM_VIEWERS}, {@link #LOGGED_IN_USERS},
 * {@link #MONITOR_ALL_USERS}</li>
 * </ul>
 */
public final class DiscussionConstants {

    /** Only the administrators of forums (users who may create forums). */
    public static final Integer FORUM_ADMINS = Integer.valueOf(0);

    /** Users who have the posting permission of the forum; the default of the posting settings. */
    public static final Integer FORUM_POSTERS = Integer.valueOf(1);

    /** Users who may view the forum; the default of the email monitoring setting. */
    public static final Integer FORUM_VIEWERS = Integer.valueOf(1);

    /** Web posting: any user who is logged in. */
    public static final Integer LOGGED_IN_WEB_USERS = Integer.valueOf(2);

    /** Web posting: anyone who can see the forum. */
    public static final Integer ALL_WEB_USERS = Integer.valueOf(3);

    /** Email posting and monitoring: any registered user of the site. */
    public static final Integer LOGGED_IN_USERS = Integer.valueOf(4);

    /** Email posting: anyone whose email address the site knows. */
    public static final Integer KNOWN_EMAILS = Integer.valueOf(5);

    /** Email monitoring: anyone, registered or not (guests subscribe by email address). */
    public static final Integer MONITOR_ALL_USERS = Integer.valueOf(5);

    /** Email posting: anyone, registered or not. */
    public static final Integer ALL_USERS = Integer.valueOf(6);

    private DiscussionConstants() {
    }
}
