/*
 * Monitoring handler for team events: the affected objects are the original and updated object,
 * and the template context also gets the team's project.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;

import java.util.Map;

public class DefaultTeamHandler implements MonitoringHandler {

  public DefaultTeamHandler() {
  }


  public ObjectDO[] getAffectedDOArray(ObjectEvent event) {
    return new ObjectDO[] {event.getOriginalDO(), event.getUpdateDO()};
  }

  /**
   * Uses the folder keys originalFolder and updatedFolder for the two versions, and casts to
   * TeamEvent to get the project, so other event types fail.
   */
  public Map getTemplateContext(ObjectEvent event, Map defaultContext) {
    defaultContext.put("originalFolder", event.getOriginalDO());
    defaultContext.put("updatedFolder", event.getUpdateDO());
    defaultContext.put("project", ((TeamEvent) event).getProjectData());

    return defaultContext;
  }
}
