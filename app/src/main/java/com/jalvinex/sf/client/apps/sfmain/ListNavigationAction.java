package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionMapping;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.ListNavigation;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ModuleConfig;

/**
 * This actions performs list next item and previous item navigation. This class
 * determines which direction to navigate and then fetches the item path from
 * the current listing and redirects to that action.
 * 
 */
public class ListNavigationAction extends AbstractAction {

  /**
   * {@inheritDoc}
   */
  public ActionForward protectedExecute(ActionMapping actionMapping,
      ActionForm actionForm,
      HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws NoSuchObjectException {
    // Get the item path from the request
    ItemPath itemPathObj = getItemPath();
    
    // Without an item path there is nothing to navigate from, so the request URI is reported as an
    // invalid URL.
    if (itemPathObj == null) {
      throw new InvalidUrlException(httpServletRequest.getRequestURI());
    }

    // Only "prev" (in any case) moves backwards; any other value, including null, moves to the
    // next item.
    String direction = getItemData();

    // Get the previous item path
    if ("prev".equalsIgnoreCase(direction)) {
      itemPathObj = ListNavigation.getPreviousItem(httpServletRequest,
          itemPathObj);
      // Get the next item path
    } else {
      itemPathObj = ListNavigation.getNextItem(httpServletRequest, itemPathObj);
    }

    Path detailPath = itemPathObj;

    // If the detail path is null, redirect to the folder containing the file we
    // just acted on

    if (detailPath == null) {
      // The message goes into the session so that it survives the redirect that follows.
      SessionMessages.addSessionMessage(httpServletRequest,
          "error.list-navigation");
      detailPath = getFolderPath();
    }

    // Find the default action mapping and module for the object that we want to nav to
    UserSessionKey userSessionKey = getSessionKey();
    // The object type of the target path selects the detail page, so the folder fallback and an
    // item each resolve to their own mapping.
    ObjectKey objectKey = getCoreService().getObjectKey(detailPath,
        new UserSessionKey[] {userSessionKey });
    ActionMapping detailActionMapping = SfActionMapping
        .getDefaultActionMapping(objectKey.getObjectType());

    // Without a default mapping for this object type no URL can be built, so this is a system
    // error.
    if (detailActionMapping == null) {
      throw new SfSystemException();
    }
    String detailActionMappingPath = detailActionMapping.getPath();
    ModuleConfig moduleConfig = detailActionMapping.getModuleConfig();
    // Example: prefix "/m", mapping path "/view" and path string "a/b" give
    // "/sf/m/do/view/a/b?nav=1".
    String prefix = moduleConfig.getPrefix();

    // Create the URL we need to redirect the user to
    String actionURL = "/sf" + prefix + "/do"
        + detailActionMappingPath + "/" + detailPath.getPathString() + "?"
        + "nav" + "=1";

    // Send forward
    try {
      // A redirect rather than a forward, so the browser shows the URL of the item it landed on.
      httpServletResponse.sendRedirect(actionURL);
    } catch (IOException e) {
      throw new SfSystemException(e);
    }

    // Null tells Struts that the response has already been completed by the redirect.
    return null;
  }
}
