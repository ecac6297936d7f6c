/*
 * Fallback monitoring handler: the affected objects and template context hold only the original
 * and updated object, with no type-specific lookups.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;

import java.util.Map;

public class DefaultObjectHandler implements MonitoringHandler {

  public DefaultObjectHandler() {
  }

  public ObjectDO[] getAffectedDOArray(ObjectEvent event) {
    return new ObjectDO[] {event.getOriginalDO(), event.getUpdateDO()};
  }

  /**
   * Adds only the two object versions to the caller's map and returns that same map.
   */
  public Map getTemplateContext(ObjectEvent event, Map defaultContext) {
    defaultContext.put("originalObject", event.getOriginalDO());
    defaultContext.put("updatedObject", event.getUpdateDO());

    return defaultContext;
  }
}
