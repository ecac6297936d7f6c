/*
 * Lets through only events whose category and operation pair appears in a fixed table. It covers
 * user create, update and delete, password changes, and project member additions and removals. The
 * table is built once in a static block and only read afterwards.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.logging.Logger;
import com.google.common.collect.Sets;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.Event2Filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This filter passes three event types:
 * <br>{@link com.jalvinex.sf.server.services.event.ProjectMembershipEvent}
 * <br>{@link com.jalvinex.sf.server.services.event.UserEvent}
 * <br>{@link com.jalvinex.sf.server.services.event.UserPasswordEvent}
 * <p/>
 * All of these event types impact a user's access to SCM repositories.
 */
public class ScmAccessChangeFilter
        implements Event2Filter {
    /**
     * Maps each accepted event category to the set of operations accepted within it. It is filled
     * only by the static block below.
     */
    private static final Map<String, HashSet<String>> smFilterMap = new HashMap<String, HashSet<String>>();

    static {
        smFilterMap.put("object.user", Sets.newHashSet("update", "create", "delete"));
        smFilterMap.put("userPassword", Sets.newHashSet("changeUserPassword"));
        smFilterMap.put("ProjectMembership", Sets.newHashSet("addMember", "removeMember"));
    }

    private static Logger smLogger = Logger.getLogger(ScmAccessChangeFilter.class);

    public boolean filterPass(Event event) {
        String category = event.getEventCategory();
        // An unknown category fails at once. A known category still needs a listed operation; for
        // example, "object.user" with "update" passes, while "ProjectMembership" with "join" does
        // not.
        if (smFilterMap.keySet().contains(category)) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Event passed category filter");
            }
            Set<String> operationSet = smFilterMap.get(category);
            if (operationSet.contains(event.getEventOperation())) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Event passed operation filter");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Property-based matching accepts nothing; this filter decides only through filterPass.
     */
    public boolean match(Map<String, Object> properties) {
        return false;
    }
}
