/*
 * Lets through only role-related events whose category and operation both appear in a fixed static
 * map. It logs at debug level as each of the two checks passes.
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

public class RoleRelatedChangeFilter implements Event2Filter {
  private static final Map<String, HashSet<String>> smFilterMap = new HashMap<String, HashSet<String>>();

  private static Logger smLogger = Logger.getLogger(RoleRelatedChangeFilter.class);

  static {
    // event category, operation string representation
    smFilterMap.put("RoleEvent", Sets.newHashSet("update", "delete"));
    // Categories not listed here, or listed with another operation, fail the filter. For example,
    // RoleGroup with add passes, while RoleGroup with update does not.
    smFilterMap.put("RoleOperation", Sets.newHashSet("addPermission", "removePermission"));
    smFilterMap.put("RoleGroup", Sets.newHashSet("add", "remove"));
    smFilterMap.put("RoleMembership", Sets.newHashSet("addMember", "removeMember"));
    smFilterMap.put("RoleUserClassMembership", Sets.newHashSet("add", "remove"));
  }

  public boolean filterPass(Event event) {
    String category = event.getEventCategory();
    // An unknown or null category is not a key, so the method falls through to false.
    if (smFilterMap.keySet().contains(category)) {
      if (smLogger.isDebugEnabled()) {
        smLogger.debug("Event passed category filter");
      }
      Set<String> operationSet = smFilterMap.get(category);
      // A null operation is in no set, so it fails here.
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
   * Returns false whatever the properties hold.
   */
  public boolean match(Map<String, Object> properties) {
    return false;
  }
}
