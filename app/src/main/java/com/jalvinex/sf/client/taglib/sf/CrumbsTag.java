/*
 * Emits the breadcrumb trail for the current folder or project. It takes the ancestor rows of the
 * request path from the core service and renders them as linked segments separated by the
 * configured project path separator. It first prepends a project-title span, a section-title span,
 * or both. Along the way addParentProjectsPath stores the parent-project trail, the show/hide
 * labels and the expand flag as request attributes for the surrounding JSP to use. Several string
 * attributes act as switches: some count as on when non-empty, others only when they read "true".
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.taglib.html.BaseHandlerTag;
import com.jalvinex.sf.client.uiframework.ButtonBar;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * Custom JSP tag class used to output the navigation path through the projects.
 */
public class CrumbsTag extends BaseHandlerTag {

  private static final long serialVersionUID = -688380430815590174L;

  private String mStyleClass;

  private String mProjectNameOnly;

  private String mHideProjectName;

  private String mActionUrl;

  /**
   * Used as the application crumb's href instead of actionUrl plus the path; only
   * setOverrideAppPath assigns it, together with mOverrideAppId.
   */
  private String mOverrideAppPath; // A Path

  private String mOverrideAppName; // A message key within the application resource bundle

  /**
   * When set, non-application crumbs whose parsed id equals this value are skipped, so the
   * overridden application does not appear twice.
   */
  private String mOverrideAppId; // This isn't the Guid, it's the id parsed from the override path

  private String mHideTailNode;

  private String mHideAppName;

  /**
   * Flag indicating whether only the project part of the breadcrumb should be rendered.
   */
  public String isProjectNameOnly() {
    return mProjectNameOnly;
  }

  public void setProjectNameOnly(String projectNameOnly) {
    mProjectNameOnly = projectNameOnly;
  }

  /**
   * Flag indicating whether the project part of the breadcrumb should be hidden.
   */
  public String isHideProjectName() {
    return mHideProjectName;
  }

  /**
   *
   * @param value  "true" to hide the project name
   */
  public void setHideProjectName(String value) {
    mHideProjectName = value;
  }

  /**
   * Url used to go to the breadcrumb's specified path.
   */
  public String getActionUrl() {
    return mActionUrl;
  }

  public void setActionUrl(String actionUrl) {
    mActionUrl = actionUrl;
  }

  public String getStyleClass() {
    return mStyleClass;
  }

  public void setStyleClass(String styleClass) {
    this.mStyleClass = styleClass;
  }

  /**
   * If neither the request path nor a "sectionTitle" attribute exists, nothing is written;
   * otherwise the titles are written even when the path has no ancestors.
   */
  public int doStartTag() throws JspException {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

    // get the last id from the request
    Path checkPath = null;
    // A folder path takes priority; the project path is the fallback, so a project page still gets
    // a trail.
    checkPath = RequestUtil.getFolderPath(request);
    if (checkPath == null) // if not a folder, maybe a project path?
      checkPath = RequestUtil.getProjectPath(request);


    ButtonBar buttonbar = new ButtonBar();
    String res = buttonbar.getHtml();
    String siteAdminTitle = (String)request.getAttribute("sectionTitle");

    if (StringUtil.isEmpty(siteAdminTitle) && (checkPath == null)) {
      // do nothing
      return EVAL_PAGE;
    }

    // The UserSessionKey is need to retrieve the paths.
    UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

    PathList paths = null;

    // Any non-empty value, including "false", counts as on here, so the ancestors are listed only
    // up to the project.
    if (!StringUtil.isEmpty(isProjectNameOnly())
      ) {
      checkPath = PathHelper.getProjectPath(checkPath);

    }
    // We may not have a checkPath within the navigation area
    try {
      if (checkPath != null) {
        // Each returned row is one level of the path, starting with the project; the loop below
        // relies on that order to tell the project row from the application row.
        paths = getCoreService().listAncestors(checkPath,
        new UserSessionKey[]{sessionKey});
      }
    } catch (SfSystemException e) {
      // Don't take the system down
      return EVAL_PAGE;
    }

    StringBuilder results = new StringBuilder();
    boolean addDivider = false;

    String projectTitle = null;
    if (paths != null && !paths.isEmpty()) {
      // Called only when ancestors exist, so the parent-project request attributes are set only on
      // pages with a resolvable path.
      projectTitle = addParentProjectsPath(request);
    }
    if (!StringUtil.isEmpty(projectTitle)) {
      results.append("<span class=\"project-title-crumb\">" + projectTitle + "</span>");
      addDivider = true;
    }
    if (!StringUtil.isEmpty(siteAdminTitle)) {
      results.append("<span class=\"project-title-crumb\">" + siteAdminTitle + "</span>");
      addDivider = true;
    }

    // With no ancestors only the title spans are emitted, and only if there are any.
    if (paths == null || paths.size() == 0) {
      if (!StringUtil.isEmpty(results.toString())) {
        ResponseUtils.write(pageContext, results.toString());
      }
      return EVAL_PAGE;
    }

    String projectPathSeparator =
      SfConfiguration.getConfiguration().getProjectPathSeparator();

    // Boolean.valueOf is true only for "true" ignoring case, so a value such as "yes" still gets
    // the divider here, even though the non-empty checks treat it as set.
    if (addDivider &&
        !Boolean.valueOf(isProjectNameOnly())) {
      results.append("<span class=\"divider\">" + projectPathSeparator + "</span>");
    }

    // Iterate descendants
    if (mActionUrl == null) {
      // The default is stored in the field itself, so it stays set for later uses of this tag
      // instance until replaced.
      mActionUrl = "/sf/go/";
    }

    boolean isProjectPath = true;
    boolean isApplicationPath = true;
    for (Iterator iter = paths.iterator(); iter.hasNext();) {
      PathRow curPath = (PathRow) iter.next();

      // The first row is the project; it is never linked here because the title span already shows
      // it. In project-name-only mode, with the name not hidden, the loop stops here.
      if (isProjectPath) {
        isProjectPath = false;
        if (!Boolean.valueOf(isHideProjectName()) && !StringUtil.isEmpty(
            isProjectNameOnly())) {
          break;
        }
      } else {
        // The tail check runs before the application check, so if the application row is also the
        // last row it is dropped and isApplicationPath stays true.
        if ((Boolean.parseBoolean(getHideTailNode())) && (!iter.hasNext())) { // skip this one if this is the end and we were told to hide it.
          continue;
        } else if (isApplicationPath && Boolean.valueOf(getHideAppName())) { // hide app name if that's what we're doing.
          isApplicationPath = false;
          continue;
        } else if ((!isApplicationPath) && (mOverrideAppId != null)
            && (StringUtils.equals(mOverrideAppId, parseIdFromPath(curPath.getPath().toString())))) {
          continue;
        }

        // Create link
        results.append("<a href=\"");
        if (isApplicationPath && (StringUtils.isNotEmpty(getOverrideAppPath()))) {
          results.append(getOverrideAppPath());
        } else {
          results.append(mActionUrl);
          results.append(curPath.getPath());
        }

        results.append("\">");

        // Create its content
        if (isApplicationPath) {
          if (StringUtils.isNotEmpty(getOverrideAppName())) {
            results.append(MessageUtil.renderString(request, SfMainApplication.getName(), getOverrideAppName()));
          } else {
            results.append(MessageUtil.renderString(request, SfMainApplication.getName(), "sfmain."
                    + curPath.getType().getObjectTypeName() + ".breadcrumb"));
          }
          isApplicationPath = false;
        } else {
          // Object titles are HTML-filtered before output.
          results.append(ResponseUtils.filter(curPath.getTitle()));
        }
        results.append("</a>");

        // Create the delimiter
        results.append("<span class=\"divider\">" + projectPathSeparator + "</span>");
      }
    }

    // Output to jsp
    ResponseUtils.write(pageContext, results.toString());
    return EVAL_PAGE;
  }

  /**
   * Only the style class and project-name-only flag are cleared; the other attributes keep their
   * values on a pooled instance.
   */
  public void release() {
    super.release();
    mStyleClass = null;
    mProjectNameOnly = null;
  }

  public String getOverrideAppPath() {
    return mOverrideAppPath;
  }

  /**
   * Empty values are ignored, so a previously set override path and its parsed id stay in place.
   */
  public void setOverrideAppPath(String overrideAppPath) {
    if (StringUtils.isNotEmpty(overrideAppPath)) {
      mOverrideAppPath = overrideAppPath;
      mOverrideAppId = parseIdFromPath(overrideAppPath);
    }
  }

  public String getOverrideAppName() {
    return mOverrideAppName;
  }

  public void setOverrideAppName(String overrideAppName) {
    mOverrideAppName = overrideAppName;
  }

  public String getHideTailNode() {
    return mHideTailNode;
  }

  public void setHideTailNode(String hideTailNode) {
    mHideTailNode = hideTailNode;
  }

  public void setHideAppName(String value) {
    mHideAppName = value;
  }

  public String getHideAppName() {
    return mHideAppName;
  }

  /**
   * Returns the text after the later of the last "." and the last "//". For "a/b.c12" this is
   * "c12". When neither occurs the index is -1, so the whole path is returned.
   */
  private String parseIdFromPath(String path) {
    int index = StringUtils.lastIndexOf(path, "."); // look for index for artId
    index = Math.max(index, StringUtils.lastIndexOf(path, "//")); // or for index for project id

    return path.substring(index + 1);
  }

  /**
   * Takes the @param request and get the parent project path information.
   *
   * @param request the HttpServletRequest
   *
   * @return the HTML-escaped project title, or null if it is hidden or there is no project
   */
  public String addParentProjectsPath(HttpServletRequest request) {
    String projectTitle = null;
    ProjectPath projectPath = RequestUtil.getProjectPath(request);
    StringBuilder parentPaths = new StringBuilder();

    String showPath =
      MessageUtil.renderCommonString(request, "buttonbar.project.showPath");
    String hidePath =
      MessageUtil.renderCommonString(request, "buttonbar.project.hidePath");


    if (projectPath != null) {
      ProjectKey projectId = RequestUtil.getProjectKey(request);
      String projectDisplayName = "";
      try {
        ProjectDO projectDO = getCoreService().
          getProjectData(projectId, new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
        projectDisplayName = projectDO.getTitle();

        if (projectDO.getLocked()) {
          request.setAttribute("showLocked", "true");
        }
      } catch (NoSuchObjectException e) {
        // A missing project does not abort the breadcrumb; it is shown under the placeholder title
        // instead.
        projectDisplayName = "Unknown";
      }

      // The lookup still runs when the name is hidden, because the locked flag and parent trail
      // are needed either way.
      if (!Boolean.valueOf(isHideProjectName())) {
        projectTitle = StringEscapeUtils.escapeHtml(projectDisplayName);
      }

      UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

      List projects = getCoreService().getPrimaryParents(
          projectId.getGuid(),
          new UserSessionKey[] {sessionKey});
      if ((null != projects) && (!projects.isEmpty())) {
        ProjectDO projectData = null;
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        String projectPathSeparator = configurationDO.getProjectPathSeparator();
        // add parent projects to the path if any
        int parentsCount = projects.size();
        // Parents are linked in list order and separators go only between links. With three
        // parents the result is link, separator, link, separator, link.
        for (int i = 0; i < parentsCount; i++) {
          projectData = (ProjectDO) projects.get(i);
          parentPaths.append(
              "<a target=\"_top\" href=\"" + "/sf/projects/");
          // The first nine characters of the path string are dropped before it is appended after
          // "/sf/projects/".
          parentPaths.append(projectData.getPath().getProjectPathString().substring(9));
          parentPaths.append("\">");
          parentPaths.append(Encoder.encodeHtmlAttribute(projectData.getTitle())).append("</a>");

          if (i < parentsCount - 1) {
            parentPaths.append("<span class=\"divider\">" + projectPathSeparator + "</span>");
          }
        }

        /* check for cookie */
        boolean showPathDiv = false;
        // An explicit "showpath" request parameter wins over the cookie; any value other than
        // "true" turns the trail off.
        if (request.getParameter("showpath") != null) {
          showPathDiv = Boolean.valueOf(request.getParameter("showpath")).booleanValue();
        } else {
          // Without the parameter, the trail starts expanded only if a "showPathDivFlag" cookie
          // holds exactly "true".
          Cookie[] cookies = request.getCookies();
          if (null != cookies) {
            for (int i = 0; i < cookies.length; i++) {
              if (cookies[i].getName().equals("showPathDivFlag") &&
                  cookies[i].getValue().equals("true")) {
                showPathDiv = true;
                break;
              }
            }
          }
        }

        request.setAttribute("showPath", showPath);
        request.setAttribute("hidePath", hidePath);
        request.setAttribute("parentProjectsPath", parentPaths.toString());
        request.setAttribute("showPathDiv", Boolean.valueOf(showPathDiv));
        request.setAttribute("projectPathSeparator", projectPathSeparator);
      }
    }
    return projectTitle;
  }

  private static CoreService getCoreService() {
    return ServiceUtil.getCoreService();
  }
}
