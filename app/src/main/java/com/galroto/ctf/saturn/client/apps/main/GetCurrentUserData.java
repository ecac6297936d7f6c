/*
 * Works out which project, folder, object, wiki page and link the user is looking at by parsing a
 * location string, and returns those ids together with details about the user. execute first
 * resolves the project, folder and object ids separately from the location. It then treats a
 * location where both the folder and object lookups came back empty as a possible wiki page, and
 * falls back to deriving the project from the object's stored path. Finally it checks view
 * permission on the project before filling the response. Parsing relies on text markers such as
 * "projects.", "/sf/projects/", "/go/", module prefixes and object-id prefixes, and every lookup
 * goes through the core and registry services with the caller's session key.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.customization.tools.ApiTool;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get some information about user's current context (from URL).
 */
@WebServlet("/ctf-api/main/getCurrentUserData")
public class GetCurrentUserData extends JSONServlet<String, CurrentUserDataResponse> {

  private static final long serialVersionUID = -1468335921498629483L;
  
  @Inject
  private CoreService coreService;
  @Inject
  private ApplicationRegistryService registryService;

  /**
   * Registers String as the input type, which matches the location parameter that execute
   * receives.
   */
  public GetCurrentUserData() {
    super(String.class);
  }

  @Override
  public CurrentUserDataResponse execute(HttpServletRequest req,HttpServletResponse resp,
      String location, Session session)  {
    UserDO currentUserData = SessionManager.getUserData(req);
    // Without user data there is nothing to report, so the servlet answers null rather than a
    // partial response.
    if (currentUserData == null) {
      return null;
    }
    CurrentUserDataResponse result = new CurrentUserDataResponse();
    result.setUserName(currentUserData.getUsername());
    result.setIsSuperUser(currentUserData.getIsSuperUser());
    UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
    String projectId = getProjectId(location, sessionKey);
    String folderId = getFolderId(location, sessionKey);
    String objectId = getObjectId(location, sessionKey);
    
    // This check has to come after the folder and object lookups, because it only applies when
    // both came back empty. A wiki page then replaces the object id and clears the folder id.
    if (isWikiPage(location, folderId, objectId)) {
      WikiPageKey wikiPageId = getWikiId(location, sessionKey);
      objectId = (wikiPageId != null) ? wikiPageId.getGuid()
          : "";
      folderId = "";
    }

    if (folderId.isEmpty() == false) {
      result.setFolderId(folderId);
    }
    if (objectId.isEmpty() == false) {
      result.setObjectId(objectId);
    }
    // When the location names an object but no project, the project is taken from the object's
    // stored path. If that lookup fails, projectId stays empty and no project is set.
    if (projectId.isEmpty() && !objectId.isEmpty()) {
      projectId = getProjectFromObjectId(result, sessionKey, projectId,
          objectId);
    }

    if (!projectId.isEmpty()) {
      // A project the user cannot view, or one that does not exist, makes the whole response null,
      // not just the project field.
      if (!validateUserPermissionForProject(req, projectId)) {
        return null;
      }
      result.setProjectId(projectId);
    }
    // link id of the object referenced in the location
    if(location.contains("prpl")){
      result.setLinkId(getLinkId(location));
    }
    boolean isLoggedIn = SessionManager.isLoggedIn(req.getSession());
    // Stores the login state as a request attribute for later handling of this same request.
    req.setAttribute("isLoggedIn", isLoggedIn);
    // Creates a session key for the SOAP60 API version from this request and returns it, so the
    // client can call that API.
    ApiTool soap60 = new ApiTool(SoapVersion.SOAP60.getCommonName(), req);
    result.setSoap60SessionId(soap60.getSessionKey());
    result.setCurrentUserObjectId(currentUserData.getUserSurrogateId());
    return result;
  }

  /**
   * The greedy ".*" makes the match land on the last "prpl" that is followed by at least four
   * digits, e.g. "a/prpl1001/prpl2002" gives "prpl2002". Without such a run the result is null.
   */
  private String getLinkId(String location) {
    Pattern linkIdPattern = Pattern.compile(".*(prpl[0-9]{4,})");
    Matcher linkIdMatcher = linkIdPattern.matcher(location);
    if (linkIdMatcher.find()) {
      return linkIdMatcher.group(1);
    }
    return null;
  }

  /**
   * True only when no folder or object id was found and the location contains both "projects." and
   * "/wiki/".
   */
  private boolean isWikiPage(String location, String folderId, String objectId) {
    return (objectId.isEmpty() && folderId.isEmpty()
        && location.contains("projects.") && location.contains("/wiki/"));
  }

  /**
   * If wikiPageId is found for the url we return WikiPageKey , else we return null
   */
  private WikiPageKey getWikiId(String location, UserSessionKey sessionKey) {
    // The page name is everything after the last "/wiki/" (the +6 skips that marker), looked up as
    // an item under the project's "wiki" folder. Any exception, including a failed cast, leaves
    // the result null.
    WikiPageKey wikiPageId = null;
    try {
      FolderPath fp = new FolderPath(getShortProjectName(location), "wiki");
      wikiPageId = (WikiPageKey) ServiceUtil.getCoreService().getItemKey(
          new ItemPath(fp,
              location.substring(location.lastIndexOf("/wiki/") + 6,
                  location.length())), sessionKey);

    } catch (Exception e) {

    }
    return wikiPageId;

  }

  /**
   * Returns false only for a missing project or an RBAC denial; any other exception from the check
   * propagates to the caller.
   */
  private boolean validateUserPermissionForProject(HttpServletRequest req,
      String projectId) {
    try {
      AccessControl.checkViewPermission(req, new ProjectKey(projectId));
    } catch (NoSuchObjectException noe) {
      return false;
    } catch (RBACPermissionDeniedException rbac) {
      return false;
    }
    return true;
  }

  /**
   * Resolves the object id to a key through the registry, gets that object's path and reparses the
   * path string as a location to find the project. The result is also written into the response.
   * If the object is not found, the incoming projectId is returned unchanged.
   */
  private String getProjectFromObjectId(CurrentUserDataResponse result,
      UserSessionKey sessionKey, String projectId, String objectId) {
    try {
      Path path = coreService.getObjectPath(
          registryService.getObjectKey(objectId), sessionKey);
      projectId = getProjectId(path.getPathString(), sessionKey);
      result.setProjectId(projectId);
    } catch (NoSuchObjectException ex) {
    }
    return projectId;
  }

  /**
   * Get object id from the location
   * 
   * @return Object id, or empty string if none is found
   */
  private String getObjectId(String location, UserSessionKey sessionKey) {
    String objectId = "";
    String prefix = urlContainAnyObjectPrefix(location);
    // Short links are handled by position after splitting on "/". For example, "/go/artf1" takes
    // index 2, "/ctf/go/artf1" has "go" at index 2 and so takes index 3, and
    // "/sf/sfmain/do/go/artf1" has "sfmain" at index 2 and so takes index 5.
    if (location.contains("/go/")) {
      String[] urlSplit = location.split("/");
      objectId = urlSplit[2];
      if (objectId.equals("go") == true) {
        objectId = urlSplit[3];
      } else if (objectId.equals("sfmain") == true) {
        objectId = urlSplit[5];
      }
      // An id that is really a project path gives an empty string. The prefix-and-digits check
      // below is not applied on this path.
      return objectId.contains("projects.") ? "" : StringUtil.removeJsessionId(objectId);
    }
    objectId = prefix.isEmpty() ? objectId : parsePosibleObjectId(prefix,
        location);
    // On a project page with no recognisable object id, the project's home page id is used
    // instead. It comes from the root folder's "projectHomePageId" preference and is then checked
    // against the "page" prefix.
    if (location.contains("/sf/projects/") && objectId.isEmpty()) {
      try {
        objectId = getPageId(location, sessionKey);
        prefix = "page";
      } catch (InvalidUsernameException e) {

      }
    }
    // The id must be its prefix followed only by digits: prefix "artf" accepts "artf1234" but not
    // "artf12x". An empty id never passes and gives "".
    return objectId.matches(prefix + "[0-9]+") ? StringUtil.removeJsessionId(objectId) : ""; //$NON-NLS-1$
  }

  /**
   * Throws InvalidUsernameException, which getObjectId catches so the id stays empty.
   */
  private String getPageId(String location, UserSessionKey sessionKey)
      throws InvalidUsernameException {
    return (String) coreService.getPreferenceValue(FolderType.getType(), null,
        coreService.getFolderKey(
            ProjectPath.fromMercury(getShortProjectName(location))
                .getRootFolderPath(), sessionKey),
        "projectHomePageId", sessionKey);
  }

  /**
   * Extract the object id from the location string. If prefix is topc, the
   * object id is taken from after the last ".".
   */
  private String parsePosibleObjectId(String prefix, String location) {
    if (!prefix.isEmpty()) {
      if (prefix.equals("topc")) {
        return location.substring(location.lastIndexOf(".") + 1,
            location.length());
      }
      else if (prefix.equals("doc")
          && location.substring(location.lastIndexOf("/") + 1,
              location.length()).contains("docr")) {
        // For documents whose last segment contains "docr", the id is the segment before it, e.g.
        // ".../doc1234/docr5678" gives "doc1234". Otherwise the last segment is used.
        String[] locArr = location.split("/");
        return locArr[locArr.length-2];
      }
      return location.substring(location.lastIndexOf("/") + 1, location.length());
    }
    return prefix;
  }

  /**
   * Takes the text from the module marker up to the next "/", so "projects.p1/tracker.bugs/artf1"
   * gives "tracker.bugs", and resolves that folder in the location's project to its guid. Wiki
   * locations get no folder id. A path error whose message mentions "docman.root" gives an empty
   * id, while other path errors are rethrown.
   */
  private String getFolderId(String location, UserSessionKey sessionKey) {
    String folderPath = urlContainAnyModule(location);
    folderPath = folderPath.equals("wiki") ? "" : folderPath;
    if (!folderPath.isEmpty()) {
      String path = location.substring(location.indexOf(folderPath),
          location.length());
      if (path.contains("/")) {
        path = path.substring(0, path.indexOf("/"));
      }
      try {
        return coreService.getFolderKey(
            new FolderPath(getShortProjectName(location),
                StringUtil.removeJsessionId(path)), sessionKey).getGuid();
      } catch (InvalidPathException ex) {
        if (ex.getMessage().contains("docman.root")) {
          return "";
        } else {
          throw ex;
        }
      }
    }
    return "";
  }

  /**
   * Locations outside a project are searched for a "/"-separated segment that starts with
   * "pgroups.", e.g. "/sf/x/pgroups.g1/y" resolves "pgroups.g1". Without such a segment the id is
   * empty. Project locations resolve the short project name through the core service.
   */
  private String getProjectId(String location, UserSessionKey sessionKey) {
    String projectGroupPrefix = "pgroups."; //$NON-NLS-1$
    if (!(location.contains("projects.") || location.contains("/sf/projects/"))) {
      if (location.contains(projectGroupPrefix)) {
        String projPath = "";
        String[] urlSplit = location.split("/");
        for(String str : urlSplit) {
          if(str.startsWith(projectGroupPrefix)) {
            projPath = str;
            break;
          }
        }
        if(!StringUtil.isEmpty(projPath)) {
          ProjectPath projectPath = ProjectPath.fromMercury(projPath);
          return coreService.getProjectKey(projectPath, sessionKey).getGuid();
        }
        else {
          return "";
        }
      }
      else {
        return "";
      }
    }
    ProjectPath projectPath = ProjectPath
        .fromMercury(getShortProjectName(location));
    ProjectKey pk = coreService.getProjectKey(projectPath, sessionKey);
    return pk.getGuid();
  }

  /**
   * Returns a module marker contained in the url, or an empty string. When several markers match,
   * the one reached last in the set's iteration order is kept. Unlike the others, "wiki" has no
   * trailing dot.
   */
  private String urlContainAnyModule(final String url) {
    Set<String> moduleSet = new HashSet<String>();
    String result = "";
    moduleSet.add("tracker.");
    moduleSet.add("docman.");
    moduleSet.add("planning.");
    moduleSet.add("frs.");
    moduleSet.add("taskmgr.");
    moduleSet.add("scm.");
    moduleSet.add("wiki");
    moduleSet.add("scm.");
    moduleSet.add("discussion.");

    for (String s : moduleSet) {
      if (url.contains(s)) {
        result = s;
      }
    }
    return result;
  }

  /**
   * Checks only the last "/"-separated segment and returns the first listed prefix it starts with,
   * stopping at that match. A segment starting with "discussion" maps to "topc" if it contains
   * "topc", and to an empty string otherwise.
   */
  private String urlContainAnyObjectPrefix(final String url) {
    // Extract the actual object path
    String objectPath = "";
    if (!StringUtil.isEmpty(url)) {
      objectPath = url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    List<String> objectPrefixes = new ArrayList<String>();
    String result = "";
    objectPrefixes.add("artf");
    objectPrefixes.add("task");
    objectPrefixes.add("doc");
    objectPrefixes.add("cmmt");
    objectPrefixes.add("discussion");
    objectPrefixes.add("page");
    objectPrefixes.add("team");
    objectPrefixes.add("envr");
    objectPrefixes.add("appl");
    objectPrefixes.add("pckg");

    for (String s : objectPrefixes) {
      if (objectPath.startsWith(s)) {
        if (s.equalsIgnoreCase("discussion")) {
          if (objectPath.contains("topc")) {
            result = "topc";
          } else
            result = "";
        } else {
          result = s;
        }
        break;
      }
    }
    return result;
  }

  /**
   * Builds the dotted project name. "/sf/projects/p1/" becomes "projects.p1." and then loses the
   * trailing dot, giving "projects.p1". For "projects.p1/tracker.x", the text up to the first "/"
   * after the marker gives "projects.p1". Any other location yields an empty string.
   */
  private String getShortProjectName(String location) {
    if (location.contains("/sf/projects/")) {
      String value = location.substring(location.indexOf("projects/"),
          location.length()).replace("/", ".");
      if (value.lastIndexOf(".") == (value.length() - 1)) {
        value = value.substring(0, value.length() - 1);
      }
      return value;
    } else if (location.contains("projects.")) {
      String name = location.substring(location.indexOf("projects."),
          location.length());
      if (name.contains("/")) {
        return name.substring(0, name.indexOf("/"));
      }
      return name;
    }
    return "";
  }

}
