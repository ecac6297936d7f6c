/*
 * Turns the id at the end of the request path into a page for the object it names, either by
 * returning a Struts forward or by sending a redirect itself. Ids with an underscore and no slash
 * are treated as integrated application object ids, and are forwarded to the pluggable view with a
 * target URL built by fillInURLPlaceholders. Other ids are tried as saved reports first. If that
 * fails, they are resolved to an object key whose type picks a special-case page, and types with
 * no special case go through prepareActionForward using the type's default mapping. Branches that
 * call sendRedirect leave the response committed, and protectedExecute then returns null instead
 * of a forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.releasemanagement.service.EnvironmentService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.common.preferences.QuickSearchPreferences;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionMapping;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplPackageDO;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.ApplPackageKey;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.EnvironmentKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReportType;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;
import com.jalvinex.sf.server.types.WikiAppFolderKey;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class GoAction
        extends AbstractAction {

    /**
     * Placeholder for the project name in an integrated application's go URL.
     * fillInURLPlaceholders compiles this and the object and user constants as regular
     * expressions, which works because '%' and plain letters are not special in regex syntax.
     */
    public static final String PROJECT_PLACEHOLDER_PROJECT = "%p";

    /**
     * The object name placeholder looks like: %o.
     */
    public static final String PROJECT_PLACEHOLDER_OBJECT = "%o";

    /**
     * The subject name placeholder looks like: %s.
     */
    public static final String PROJECT_PLACEHOLDER_SUBJECT = "%s";

    /**
     * The user name placeholder looks like: %u.
     */
    public static final String PROJECT_PLACEHOLDER_USER = "%u";

    /**
     * Shared logger for the forwarding decisions; the debug lines record each object guid and the
     * URL it is sent to.
     */
    private static Logger smLogger = Logger.getLogger(GoAction.class);

    /**
     * The project name placeholder looks like: %p.
     */
    public static final String PROJECT_PLACEHOLDER = "%p";

    /**
     * The object name placeholder looks like: %o.
     */
    public static final String OBJECT_PLACEHOLDER = "%o";

    /**
     * The user name placeholder looks like: %u.
     */
    public static final String USER_PLACEHOLDER = "%u";

    /**
     * The shape of the id decides between the integrated application path and the object lookup
     * path. Every branch ends in a forward, a redirect with a null return, the "failure" forward,
     * or a thrown exception.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException, PermissionDeniedException {

        String pathInfo = request.getPathInfo();

        // Drops the first four characters of the path info and passes the rest through
        // StringUtil.removeJsessionId, so the id is whatever follows that prefix.
        String id = StringUtil.removeJsessionId(pathInfo.substring(4));

        // An empty id cannot be resolved, so it is rejected before any service lookup is made.
        if (id.length() == 0) {
            throw new NoSuchObjectException("No id passed to GO action.");
        }
        // Remove trailing /, should be ignored.
        if (id.endsWith("/")) {
            // Only one trailing slash is removed, so "abc//" becomes "abc/".
            id = id.substring(0, id.length() - 1);
        }

        // The caller's session key is passed to the service lookups below, so they are made for
        // this user.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

        // An id with "_" but no "/" is split at the first underscore only, so "abc_12_3" gives
        // prefix "abc" and object id "12_3".
        if (!id.contains("/") && id.contains("_")) {
            String[] splitValue = id.split("_", 2);
            String plugId = null;
            String linkId = null;
            String objId = null;
            String urlToForwardTo = null;
            PluggableComponentDO plugDO = null;

            // With limit 2 and an underscore present, split yields two parts, so objId is set
            // here; it is empty for an id ending in "_".
            if (splitValue.length == 2) {
                objId = splitValue[1];
            }

            // If either part contains "&", the lookup is skipped, urlToForwardTo stays null, and
            // NoSuchObjectException is thrown below.
            if (!splitValue[0].contains("&") && (objId != null) && !objId.contains("&")) {
                PluggableService pluggableComponents = ServiceUtil.getPluggableService();
                // The prefix is mapped to the integrated application's plugin id; a null or empty
                // result means no application matched that prefix.
                plugId = pluggableComponents.getPlugIdByPrefix(splitValue[0],
                                                               new UserSessionKey[]{
                                                               sessionKey
                                                               });
                if ((plugId == null) || plugId.equals("")) {
                    throw new NoSuchObjectException("No Integrated Application Id found.");
                }
                // The whole id, not only the object part, is used to find the project that owns
                // the object.
                String projectId = pluggableComponents.getProjectIdByIntegratedAppObjectId(
                        id, new UserSessionKey[]{
                        sessionKey
                });

                ProjectDO projectDO = getCoreService().getProjectData(new ProjectKey(projectId),
                                                                      new UserSessionKey[]{
                                                                      getSessionKey()
                                                                      });

                // The project must have a link to this plugin; without one, urlToForwardTo stays
                // null and the check below throws.
                linkId = pluggableComponents.getLinkIdByProjectAndPlugId(projectId, plugId, new UserSessionKey[]{
                        sessionKey
                });
                if (linkId != null) {
                    String projName = projectDO.getPath().getProjectName();
                    plugDO = pluggableComponents.getPluggableAppData(new PluggableComponentKey(plugId),
                                                                     new UserSessionKey[]{
                                                                     sessionKey
                                                                     });
                    // The link id goes into the URL as the sfId parameter, while the project name,
                    // object id and user name fill %p, %o and %u in the plugin's go URL.
                    String goURL = fillInURLPlaceholders(plugDO.getGourl(), projName, objId, SessionManager
                            .getUserName(request), linkId);
                    // The finished URL reaches the pluggable view as the "goUrl" request attribute
                    // rather than as a redirect target.
                    request.setAttribute("goUrl", goURL);

                    urlToForwardTo = "/pluggable/do/viewPluggableComponent";
                }
            }
            if (urlToForwardTo == null) {
                throw new NoSuchObjectException("No Integrated Application link found for id.");
            }
            // The third argument false makes this a server-side forward, so the request attribute
            // set above is still available to the target.
            return new ActionForward("go", urlToForwardTo, false, true);
        } else {
            SfConfiguration.getConfiguration();
            // The user's quick search preferences are saved from this request before the lookup,
            // for every id that is not an integrated application id.
            QuickSearchPreferences qusp = new QuickSearchPreferences(getUserName());
            qusp.saveUserPreferences(request);

            ObjectKey objectKey = null;
            SfActionMapping sfActionMapping = null;
            VersionedObject sourceObject = null;
            ObjectKey mainObjectKey = null;
            String url;

            // Handle saved reports separately
            if (id.startsWith(ReportType.getType().getObjectTypeName().toLowerCase())) {
                ReportService reportService = ServiceUtil.getReportService();
                try {
                    Report report = reportService.getReportById(id, new String[]{
                            sessionKey.getGuid()
                    });
                    ProjectPath projectPath = getCoreService().getProjectPath(
                            new ProjectKey(report.getProjectId()), new UserSessionKey[]{
                            sessionKey
                    });

                    // Example: a report in project path "p1" with surrogate id 7 forwards to
                    // "/reporting/do/viewReport?projectPath=p1&reportId=7".
                    url = "/reporting/do/viewReport?projectPath=" + projectPath.getProjectPathString()
                            + "&reportId=" + report.getSurrogateId();
                    return new ActionForward("go", url, false, true);
                } catch (InvalidReportException ire) {
                    // Not a saved report; fall through to the generic lookup.
                }

            }

            // object part of the URL
            if (id != null && id.length() != 0) {
                // Resolves the id to its object key and loads the versioned object. mainObjectKey
                // is then taken from the loaded object, and it is what the type checks below test.
                objectKey = getSpecifiedObjectKey(sessionKey, id);
                sourceObject = getCoreService().getVersionedObject(objectKey, new UserSessionKey[]{
                        sessionKey
                });
                mainObjectKey = sourceObject.getObjectKey();
                // A wiki application folder opens at its HomePage: id "X" becomes the page's path
                // "<project>/<folder>/HomePage" and is resolved again. sourceObject is not reloaded,
                // so it still describes the folder.
                if (mainObjectKey instanceof WikiAppFolderKey) {
                    id = getCoreService().getFolderPath((FolderKey) mainObjectKey, new UserSessionKey[]{
                            sessionKey
                    }).getPathString() + "/" + "HomePage";
                    objectKey = getSpecifiedObjectKey(sessionKey, id);
                    mainObjectKey = objectKey;
                }

                // The default mapping for the key's type is kept for the final step; the typed
                // branches below take over first by forwarding or redirecting.
                sfActionMapping = SfActionMapping.getDefaultActionMapping(mainObjectKey.getObjectType());
            }

            // Saved searches and filters forward to the tracker search page under their folder
            // path, with the guid as objid and fromGo=true.
            if (mainObjectKey instanceof SearchOrFilterKey) {
                url = "/tracker/do/searchTracker";
                SearchService searchService = ServiceUtil.getSearchService();
                FolderPath folderPath = searchService.getSearchOrFilterFolderPath(
                        (SearchOrFilterKey)mainObjectKey, new UserSessionKey[]{
                        getSessionKey()
                });
                url = url + "/" + folderPath.getPathString() + "?"
                        + "objid" + "=" + objectKey.getGuid()
                        + "&fromGo=true";
                smLogger.debug("Forwarding " + objectKey.getGuid() + " to: " + url);
                return new ActionForward("go", url, false, true);
            }

            // The document folder redirect does not return here, so the checks below still run;
            // the isCommitted test later stops the default forward.
            if (mainObjectKey instanceof DocumentFolderKey) {
                handleDocumentFolder(response, sessionKey, mainObjectKey);
            }
            // Teams forward to their team page, and the teams tab is chosen only when the request
            // gives no selectedTab of its own.
            if (mainObjectKey instanceof TeamKey) {
                TeamService teamService = ServiceUtil.getTeamService();
                Team team = teamService.getTeamData(objectKey.getGuid(), new String[]{
                        sessionKey.getGuid()
                });
                ProjectPath projectPath = getCoreService().getProjectPath(
                        new ProjectKey(team.getProjectId()), new UserSessionKey[]{
                        sessionKey
                });
                url = "/teams/do/viewTeam/" + projectPath.getProjectPathString() + "?teamId="
                        + mainObjectKey.getGuid();
                if (request.getParameter("selectedTab") == null) {
                    url = url.concat("&selectedTab=teams");
                }
                return new ActionForward("go", url, false, true);
            }
            // Environments are redirected to their configuration page under the owning project's
            // path. An IOException from the redirect becomes SfSystemException, and
            // PermissionDeniedException is rethrown as RBACPermissionDeniedException with the same
            // message.
            if (mainObjectKey instanceof EnvironmentKey) {
                try {
                    EnvironmentService envService = ServiceUtil.getEnvironmentService();
                    Environment environment = envService.getEnvironment(
                            objectKey.getGuid(), new UserSessionKey[]{
                            sessionKey
                    });
                    ProjectPath projectPath = getCoreService().getProjectPath(
                            new ProjectKey(environment.getProjectId()), new UserSessionKey[]{
                            sessionKey
                    });
                    url = "/ctf/projectadmin/configureEnvironment/view/"
                            + projectPath.getProjectPathString() + "/" + mainObjectKey.getGuid();
                    response.sendRedirect(url);

                } catch (IOException e) {
                    throw new SfSystemException(e);
                } catch (PermissionDeniedException e) {
                    throw new RBACPermissionDeniedException(e.getMessage());
                }
            }
            // Applications follow the environment pattern, redirecting to the configureApplication
            // view under the owning project's path with the application's guid.
            if (mainObjectKey instanceof ApplicationKey) {
                try {
                    RelMgmtApplicationService applnService = ServiceUtil.getApplicationService();
                    ApplicationDO application = applnService.getApplicationData(
                            objectKey.getGuid(), new UserSessionKey[]{
                            sessionKey
                    });
                    ProjectPath projectPath = getCoreService().getProjectPath(
                            new ProjectKey(application.getProjectId()), new UserSessionKey[]{
                            sessionKey
                    });
                    url = "/ctf/projectadmin/configureApplication/view/"
                            + projectPath.getProjectPathString() + "/" + mainObjectKey.getGuid();
                    response.sendRedirect(url);

                } catch (IOException e) {
                    throw new SfSystemException(e);
                } catch (PermissionDeniedException e) {
                    throw new RBACPermissionDeniedException(e.getMessage());
                }
            }
            // Packages follow the same pattern, redirecting to the package details page under the
            // owning project's path.
            if (mainObjectKey instanceof ApplPackageKey) {
                try {
                    ApplPackageService applPackageService = ServiceUtil.getApplPackageService();
                    ApplPackageDO applPackage = applPackageService.getApplPackageData(
                            objectKey.getGuid(), new UserSessionKey[]{
                            sessionKey
                    });
                    ProjectPath projectPath = getCoreService().getProjectPath(
                            new ProjectKey(applPackage.getProjectId()), new UserSessionKey[]{
                            sessionKey
                    });
                    url = "/ctf/package/details/" + projectPath.getProjectPathString() + "/"
                            + mainObjectKey.getGuid();
                    response.sendRedirect(url);

                } catch (IOException e) {
                    throw new SfSystemException(e);
                } catch (PermissionDeniedException e) {
                    throw new RBACPermissionDeniedException(e.getMessage());
                }
            }

            // Categories redirect to the my projects page on the project categories tab, with the
            // key's string form as the cat parameter.
            if (mainObjectKey instanceof CategoryKey) {
                try {
                    response.sendRedirect(new StringBuilder("/sf/sfmain/do/").append("myProjects")
                                                  .append("?").append("selectedTab").append("=").append("projectcategories")
                                                  .append("&").append("cat").append("=").append(mainObjectKey)
                                                  .toString());

                } catch (IOException e) {
                    throw new SfSystemException(e);
                }
            }

            // A typed branch above has sent its redirect: nothing is forwarded after it.
            if (response.isCommitted()) {
                // A null return tells Struts the response is already handled, so no forward is
                // applied on top of the redirect.
                return null;
            }
            // sfActionMapping is assigned whenever the id was resolved, so null here means the
            // type has no default mapping. The error names the id, and the "failure" forward
            // displays it.
            if (sfActionMapping == null) {
                // We didn't recognize how to forward.
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionMessage("error.object.forward.failure", new Object[]{
                           id
                }));
                saveErrors(request, errors);
                return actionMapping.findForward("failure");
            } else {
                // Any remaining type is forwarded by path or by objid through
                // prepareActionForward.
                return prepareActionForward(sessionKey, request, sfActionMapping, mainObjectKey,
                                            sourceObject);

            }
        }
    }

    /**
     * Redirects to the document list at the folder's path string. The caller relies on the
     * committed response, not a return value, to stop further handling.
     */
    private void handleDocumentFolder(HttpServletResponse response, UserSessionKey sessionKey,
                                      ObjectKey mainObjectKey)
            throws NoSuchObjectException {
        Path path = getCoreService().getFolderPath((FolderKey)mainObjectKey,
                                                   new UserSessionKey[]{
                                                   sessionKey
                                                   });
        String url = "/ctf/documents/list/" + path.getPathString();
        try {
            response.sendRedirect(url);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * First, substitutes the placeholders in a url (%p, %o, %u) with the given parameters.
     * Next, adds a "sfId=<num>" param ahead of any fragment.
     *
     * @param url         the original url, with placeholders
     * @param projectPath projectPath, will be substituted for the %p placeholder
     * @param object      the object id, will be substituted for the %o placeholder
     * @param userId      the current logged in user, will be substituted for the %u placeholder
     * @param intAppId    the integrated application Id, which will be appended to the url string
     * @return returns the url with place holders filled and the sfId parameter added.
     */
    public String fillInURLPlaceholders(String url, String projectPath, String object,
                                        String userId, String intAppId) {
        // Each placeholder is replaced only if present, and quoteReplacement keeps any "$" or "\"
        // in the values literal. Example: "/app/%p/view?id=%o#top" with project "pr", object "42"
        // and id "L1" gives "/app/pr/view?id=42&sfId=L1#top".
        Pattern pattern = Pattern.compile(PROJECT_PLACEHOLDER_PROJECT);
        Matcher regexMatcher = pattern.matcher(url);
        if (regexMatcher.find()) {
            url = regexMatcher.replaceAll(Matcher.quoteReplacement(projectPath));
        }
        pattern = Pattern.compile(PROJECT_PLACEHOLDER_OBJECT);
        regexMatcher = pattern.matcher(url);
        if (regexMatcher.find()) {
            url = regexMatcher.replaceAll(Matcher.quoteReplacement(object));
        }
        pattern = Pattern.compile(PROJECT_PLACEHOLDER_USER);
        regexMatcher = pattern.matcher(url);
        if (regexMatcher.find()) {
            url = regexMatcher.replaceAll(Matcher.quoteReplacement(userId));
        }

        String fragment = "";
        // The fragment is split off before the parameter is added, so sfId lands in the query and
        // not after "#".
        int fragStart = url.indexOf("#");
        // keep any fragment at the end, after the added parameter
        if (fragStart != -1) {
            fragment = url.substring(fragStart, url.length());
            url = url.substring(0, fragStart);
        }

        // "?" starts a query when none exists; otherwise "&" adds to the existing one.
        if (url.indexOf("?") == -1) {
            url = url + "?sfId=" + intAppId;
        } else {
            url = url + "&sfId=" + intAppId;
        }
        return url + fragment;
    }

    /**
     * Builds the default forward. Items, folders and projects get their path appended to the
     * mapping's go URL, while any other key type gets "?objid=<guid>" and returns at once.
     */
    public ActionForward prepareActionForward(UserSessionKey sessionKey, HttpServletRequest request,
                                              SfActionMapping sfActionMapping,
                                              ObjectKey objectKey,
                                              VersionedObject sourceObject)
            throws NoSuchObjectException {
        // The mapping's go URL is the base for both the path form and the objid form.
        StringBuilder url = new StringBuilder(sfActionMapping.getGoUrl());
        Path path = null;
        // query parameter string
        StringBuilder qpString = new StringBuilder();

        if (objectKey instanceof ItemKey) {
            path = getCoreService().getItemPath((ItemKey)objectKey, new UserSessionKey[]{
                    sessionKey
            });
        } else if (objectKey instanceof FolderKey) {
            // Trackers and planning folders open on their own tab unless the request already names
            // a selectedTab; other folder types add no parameter.
            if (request.getParameter("selectedTab") == null) {
                if (objectKey instanceof TrackerKey) {
                    qpString.append("selectedTab=trackers");
                } else if (objectKey instanceof PlanningFolderKey) {
                    qpString.append("selectedTab=planningFolders");
                }
            }
            path = getCoreService().getFolderPath((FolderKey)objectKey, new UserSessionKey[]{
                    sessionKey
            });
        } else if (objectKey instanceof ProjectKey) {
            path = getCoreService().getProjectPath((ProjectKey)objectKey, new UserSessionKey[]{
                    sessionKey
            });
        } else {
            // Non-path based object.
            url.append("?objid=" + objectKey.getGuid());
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Forwarding non-path object "
                                       + objectKey.getGuid() + " to: " + url.toString());
            }
            return new ActionForward("go", url.toString(), false, true);
        }

        // path is set here, because every branch that reaches this line assigned it.
        url.append("/" + path.getPathString());
        // if we are trying to retrieve an older version of the object, add the version number
        if (sourceObject.getVersionNumber() > 0) {
            // The version is appended only when the loaded object's version number is above zero.
            // For example, version 3 of an item at path "a/b" gives "<go url>/a/b/3".
            url.append("/" + sourceObject.getVersionNumber());
        }
        // The tab parameter comes last, after path and version, so a tracker gives "<go
        // url>/<path>?selectedTab=trackers".
        if (qpString.length() > 0) {
            url.append("?" + qpString.toString());
        }
        smLogger.debug("Forwarding " + objectKey.getGuid() + " to: " + url.toString());
        return new ActionForward("go", url.toString(), false, true);

    }
}
