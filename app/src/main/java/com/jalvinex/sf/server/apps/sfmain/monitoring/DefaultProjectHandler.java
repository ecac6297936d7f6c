/*
 * Monitoring handler for project events: the affected objects and template context are the
 * original and updated project.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;

import java.util.Map;

public class DefaultProjectHandler implements MonitoringHandler {


  public DefaultProjectHandler() {
  }


  public ObjectDO[] getAffectedDOArray(ObjectEvent event) {
    return new ObjectDO[] {event.getOriginalDO(), event.getUpdateDO()};
  }

  /**
   * Adds the two project versions to the caller's map and returns that same map.
   */
  public Map getTemplateContext(ObjectEvent event, Map defaultContext) {
    defaultContext.put("originalProject", event.getOriginalDO());
    defaultContext.put("updatedProject", event.getUpdateDO());

    return defaultContext;
  }
}
