package com.jalvinex.sf.common.access.rbac;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the role based access control.
 * <p>
 * The default user classes are the groups of users a role (and so a project's default access)
 * can be given to, from the widest to the narrowest: everybody (ALL), every logged in user
 * (AUTHENTICATED), every unrestricted user (UNRESTRICTED) and the project members (MEMBER).
 * NONE means that no default user class holds the access. The numbers grow as the class
 * narrows, so the smallest class id found among several roles is the widest access.
 */
public final class RBACConstants {

    /** No default user class: only explicitly granted users. */
    public static final Integer DEFAULT_USER_CLASS_NONE = Integer.valueOf(0);

    /** Everybody, including users who are not logged in. */
    public static final Integer DEFAULT_USER_CLASS_ALL = Integer.valueOf(1);

    /** Every logged in user. */
    public static final Integer DEFAULT_USER_CLASS_AUTHENTICATED = Integer.valueOf(2);

    /** Every logged in user who is not a restricted user. */
    public static final Integer DEFAULT_USER_CLASS_UNRESTRICTED = Integer.valueOf(3);

    /** The members of the project. */
    public static final Integer DEFAULT_USER_CLASS_MEMBER = Integer.valueOf(4);

    /** The types a role path (fine grained SCM permission) may have. */
    public static final Set<String> ROLE_PATH_SUPPORTED_TYPES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("none", "view", "commit")));

    private RBACConstants() {
    }
}
