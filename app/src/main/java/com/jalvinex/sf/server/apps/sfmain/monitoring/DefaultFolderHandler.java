/*
 * Monitoring handler for folder events. It reports the original and updated folder as the affected
 * objects and fills a template context with both versions and their project. For a move it also
 * adds the old and new parent titles, plus the original project when the folder changed projects.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.Map;

public class DefaultFolderHandler implements MonitoringHandler {

  public DefaultFolderHandler() {
  }

  public ObjectDO[] getAffectedDOArray(ObjectEvent event) {
    return new ObjectDO[] {event.getOriginalDO(), event.getUpdateDO()};
  }

  /**
   * Adds entries to the caller's map and returns that same map.
   */
  public Map getTemplateContext(ObjectEvent event, Map defaultContext) {
    defaultContext.put("originalFolder", event.getOriginalDO());
    defaultContext.put("updatedFolder", event.getUpdateDO());

    FolderDO folderData = (FolderDO) event.getUpdateDO();
    ProjectDO projectData;
    // Takes the project from a MassUpdateArtifactsEvent, otherwise from a FolderEvent; any other
    // event type fails the cast.
    if (event instanceof MassUpdateArtifactsEvent) {
      projectData = ((MassUpdateArtifactsEvent) event).getProjectData();
    } else
    {
      projectData = ((FolderEvent) event).getProjectData();
    }

    defaultContext.put("project", projectData);
    try {
      // Only the "move" operation adds parent and project details. Other operations get just the
      // folders and project.
      if (event.getEventOperation().equals("move")) {
        CoreService core = ServiceUtil.getCoreService();

        FolderDO oldFolderData = (FolderDO) event.getOriginalDO();
        // Uses the original folder's path, so this resolves the parent the folder left.
        FolderPath parentPath = oldFolderData.getPath().getParentFolderPath();
        FolderKey parentFolderId = core.getFolderKey(parentPath);
        FolderDO parentDO = core.getFolderData(parentFolderId);
        defaultContext.put("oldParentTitle", parentDO.getTitle());

        parentPath = folderData.getPath().getParentFolderPath();
        parentFolderId = core.getFolderKey(parentPath);
        parentDO = core.getFolderData(parentFolderId);
        defaultContext.put("newParentTitle", parentDO.getTitle());

        // When the original and updated folders carry different project ids, the source project is
        // added as originalProject.
        if (((FolderDO) event.getOriginalDO()).getProjectId() != ((FolderDO) event.getUpdateDO()).getProjectId()) {
          defaultContext.put("originalProject", core.getProjectData(((FolderDO) event.getOriginalDO()).getProjectId()));
        }
      }

    }
    catch (NoSuchObjectException e) {
      // A failed folder or project lookup is rethrown wrapped in SfSystemException.
      throw new SfSystemException(e);

    }

    return defaultContext;
  }
}
