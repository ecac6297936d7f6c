/*
 * Monitoring handler for item events. It reports the original and updated item as the affected
 * objects. It fills a template context with both item versions, the folder and project, and a
 * field-name to disabled-flag map for the item's folder. It also adds URLs and the server name
 * taken from the system configuration.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;

import java.util.HashMap;
import java.util.Map;

public class DefaultItemHandler implements MonitoringHandler {

  public DefaultItemHandler() {
  }

  public ObjectDO[] getAffectedDOArray(ObjectEvent event) {
    return new ObjectDO[] {event.getOriginalDO(), event.getUpdateDO()};
  }

  public Map getTemplateContext(ObjectEvent event, Map defaultContext) {
    // Any event that is not an ItemEvent fails this cast.
    ItemEvent itemEvent = (ItemEvent) event;

    defaultContext.put("originalItem", event.getOriginalDO());
    defaultContext.put("updatedItem", event.getUpdateDO());
    try {
      FolderDO folderData = itemEvent.getFolderData();
      ProjectDO projectData = itemEvent.getProjectData();
      defaultContext.put("folder", folderData);
      defaultContext.put("project", projectData);
      ItemDO itemData = (ItemDO)event.getUpdateDO();
      FieldService fieldService = ServiceUtil.getFieldService();
      // The fields come from the folder of the updated item.
      FieldDO[] folderFields = fieldService.getAllFields( itemData.getFolderId() );
      Map disabledFieldMap = new HashMap();
      for (int i = 0; i < folderFields.length; i++) {
        FieldDO folderField = folderFields[i];

        // Values are the strings "true" or "false", so the template sees text rather than Boolean
        // objects.
        disabledFieldMap.put(folderField.getName(), Boolean.toString(folderField.getIsDisabled()));
      }
      defaultContext.put("disabledFieldMap",disabledFieldMap);
      ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
      String baseUrl = configurationDO.getRootUrl();
      // Both URLs append a fixed suffix to the configured root. For example, root R gives "R/go/"
      // and "R/projects/".
      defaultContext.put("planningUrl",baseUrl + "/go/");
      defaultContext.put("projectUrl",baseUrl + "/projects/");
      defaultContext.put("domain",configurationDO.getServerName());
    }
    catch (NoSuchObjectException e) {
      // A failed lookup is rethrown wrapped in SfSystemException.
      throw new SfSystemException(e);
    }

    return defaultContext;

  };
}
