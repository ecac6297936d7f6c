/*
 * Maps old-style project URLs onto the current URL scheme and answers each request with a 301
 * redirect to the mapped location. service picks one handler by testing substrings of the request
 * URL in a fixed order: discussion, tracker, issues, source, documents, page images, then feeds.
 * Most handlers cut the project name from the path after '/projects/', build a prefixed legacy id
 * such as forum12 from a numeric query parameter, and ask the core service for the current id and
 * its path. When that lookup throws SfSystemException they fall back to a /sf/go/ link carrying
 * the old id. In several handlers a missing object or project becomes a ServletException.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Intercept requests to Sf legacy URLs and return a redirect to the new URL
 * 
 */
public class URLRewriteServlet extends BasicAuthServlet
{

    private static final long serialVersionUID = -5177298710540157400L;

    private static Logger     smLogger         = Logger.getLogger(URLRewriteServlet.class);

    /**
     * @return false, always
     */
    @Override
    protected boolean doRealLogin()
    {
        return false;
    }

    /**
     * @return false
     */
    @Override
    protected boolean ignoreFailedBasicAuth()
    {
        return false;
    }

    /**
     * Picks one handler by URL substring and sends its result as a permanent redirect. When no
     * pattern matches, targetUri stays null and is passed to setHeader as it is.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String queryString = request.getQueryString();
        String targetUri = null;
        // The caller's session key is handed to every handler so that each service lookup runs as
        // that user.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        String originalURL = request.getRequestURL().toString();

        // Discussion URL
        if (originalURL.contains("/ds/") || originalURL.contains("CTSearch"))
        {
            targetUri = handleDSUrls(sessionKey, originalURL, queryString);
        }
        // ProjectTracker URL
        else if (originalURL.contains("/servlets/tracking") || originalURL.contains("/servlets/Scarab"))
        {
            targetUri = handlePTUrls(sessionKey, originalURL, queryString);
        }
        // IssueZilla URL
        else if (originalURL.contains("/issues"))
        {
            targetUri = handleIZUrls(sessionKey, originalURL, queryString);
        }
        // SCM URL
        else if (originalURL.contains("/source"))
        {
            targetUri = handleSCMUrls(sessionKey, originalURL, queryString);
        }
        // Document URL
        else if (originalURL.contains("/ProjectDocument"))
        {
            targetUri = handleDocUrls(sessionKey, originalURL, queryString);
        }
        // Page image URL
        else if (originalURL.contains("/page"))
        {
            targetUri = handlePageImageUrls(sessionKey, originalURL, queryString);
        }
        // RSS URL
        else if (originalURL.contains("/WebFeed"))
        {
            targetUri = handleRssUrls(request, sessionKey, originalURL, queryString);
        }

        // Permanent redirect to the new location
        response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
        response.setHeader("Location", targetUri);

    }

    /**
     * Redirects discussion URLs: forum views go to discussion actions on the forum's folder path,
     * replies, edits and message views go to /sf/go/ with the new post id, search goes to
     * searchPosts, and anything else goes to the project's discussion page.
     */
    private String handleDSUrls(UserSessionKey sessionKey, String originalURL, String queryString)
            throws ServletException
    {
        String projName = null;
        String targetUri = "/sf";
        String newId = "";

        if (originalURL.contains("/ds/"))
        {
            // Project name is the text after '/projects/' (10 characters) up to '/ds/'; e.g.
            // /projects/alpha/ds/viewMessage.do gives alpha.
            projName = originalURL.substring(originalURL.indexOf("/projects/") + 10, originalURL.indexOf("/ds/"));
        }
        else
        {
            // Search URLs have no '/ds/' segment, so the name ends at '/servlets/' instead.
            projName = originalURL.substring(originalURL.indexOf("/projects/") + 10, originalURL.indexOf("/servlets/"));

        }

        if (originalURL.contains("viewForumSummary") || originalURL.contains("viewForum.do")
                || originalURL.contains("postMessage.do"))
        {
            // The substring starts at the parameter name so getIdOnly can skip the letters and
            // '='; e.g. dsForumId=42&x=1 gives 42, stored as forum42.
            String forumId = getIdOnly(queryString.substring(queryString.indexOf("dsForumId=")));
            forumId = "forum" + forumId;

            try
            {
                // findNewId maps the legacy id within projects.<name> to the current id; that id's
                // folder key then yields the forum path used in each target URL below.
                newId = getCoreService().findNewId(forumId, "projects." + projName, new UserSessionKey[]
                    { sessionKey });
                FolderPath forumPath = getCoreService().getFolderPath(
                        getCoreService().getFolderKey(newId, new UserSessionKey[]
                            { sessionKey }),
                        new UserSessionKey[]
                            { sessionKey });

                if (originalURL.contains("viewForumSummary"))
                {
                    targetUri = targetUri + "/discussion/do/listTopics/" + forumPath.getPathString();
                }
                else if (originalURL.contains("viewForum.do"))
                {
                    targetUri = targetUri + "/discussion/do/editForum/" + forumPath.getPathString();
                }
                else if (originalURL.contains("postMessage.do"))
                {
                    // Replies and edits jump straight to the post by its id; a plain postMessage
                    // opens topic creation in the forum instead.
                    if (queryString.contains("replyToMessage") || queryString.contains("editMessage"))
                    {
                        String messageId = "";
                        if (queryString.contains("replyToMessage"))
                        {
                            messageId = getIdOnly(queryString.substring(queryString.indexOf("replyToMessage=")));
                        }
                        else
                        {
                            messageId = getIdOnly(queryString.substring(queryString.indexOf("editMessage=")));
                        }
                        messageId = "post" + messageId;
                        try
                        {
                            // A failure here only changes the message link; the forum lookup above
                            // has already succeeded.
                            newId = getCoreService().findNewId(messageId, "projects." + projName, new UserSessionKey[]
                                { sessionKey });
                            targetUri = targetUri + "/go/" + newId;
                        }
                        catch (SfSystemException e)
                        {
                            // Not all message IDs can be found in the DB
                            targetUri = targetUri + "/go/" + messageId;
                        }
                    }

                    else
                    {
                        targetUri = targetUri + "/discussion/do/createTopic/" + forumPath.getPathString();
                    }
                }

            }
            catch (NoSuchObjectException e)
            {
                smLogger.debug("Expected forum object not found:" + forumId);
                throw new ServletException("NoSuchObject");
            }
            catch (SfSystemException e)
            {
                // Not all forum IDs can be found in the DB
                targetUri = targetUri + "/go/" + forumId;
            }
        }
        else if (originalURL.contains("viewMessage"))
        {
            // Message views need no forum path, only the post id; e.g. dsMessageId=7 becomes post7
            // before lookup.
            String messageId = getIdOnly(queryString.substring(queryString.indexOf("dsMessageId=")));
            messageId = "post" + messageId;
            try
            {
                newId = getCoreService().findNewId(messageId, "projects." + projName, new UserSessionKey[]
                    { sessionKey });
                targetUri = targetUri + "/go/" + newId;
            }
            catch (SfSystemException e)
            {
                targetUri = targetUri + "/go/" + messageId;
            }

        }
        else if (originalURL.contains("CTSearch"))
        {
            String forumId = getIdOnly(queryString.substring(queryString.indexOf("dsForumId=")));
            forumId = "forum" + forumId;
            try
            {
                newId = getCoreService().findNewId(forumId, "projects." + projName, new UserSessionKey[]
                    { sessionKey });
                FolderPath forumPath = getCoreService().getFolderPath(
                        getCoreService().getFolderKey(newId, new UserSessionKey[]
                            { sessionKey }),
                        new UserSessionKey[]
                            { sessionKey });

                // Keeps the new forum id as a query parameter, giving
                // /sf/discussion/do/searchPosts/<forum path>?forumId=<new id>.
                targetUri = targetUri + "/discussion/do/searchPosts/" + forumPath.getPathString() + "?forumId=" + newId;
            }
            catch (NoSuchObjectException e)
            {
                smLogger.debug("Expected forum object not found:" + forumId);
                throw new ServletException("NoSuchObject");
            }
            catch (SfSystemException e)
            {
                // Not all forum IDs can be found in the DB
                targetUri = targetUri + "/go/" + forumId;
            }
        }
        else
        {
            // Any other discussion URL lands on the project's discussion page, e.g.
            // /sf/go/projects.alpha/discussion.
            targetUri = targetUri + "/go/projects." + projName + "/discussion";
        }
        return targetUri;
    }

    /**
     * Converts legacy project tracker links to tracker link-id URLs
     * 
     * @param sessionKey
     * @param originalURL
     * @param queryString
     */
    private String handlePTUrls(UserSessionKey sessionKey, String originalURL, String queryString)
            throws ServletException
    {
        String projName = null;
        String projId = null;
        String linkId = null;
        String fullURL = null;
        int idx = -1;

        // The name ends at '/servlets', which covers both the tracking and Scarab forms of these
        // URLs.
        projName = originalURL.substring(originalURL.indexOf("/projects/") + 10, originalURL.indexOf("/servlets"));
        ProjectPath projectPath = new ProjectPath("projects." + projName);
        ProjectDO projectDO = null;

        try
        {
            // Project key first, then project data; only the project's GUID is used, for the link
            // id lookup.
            projectDO = getCoreService().getProjectData(getCoreService().getProjectKey(projectPath, new UserSessionKey[]
                { sessionKey }), new UserSessionKey[]
                { sessionKey });
        }
        catch (NoSuchObjectException noe)
        {
            throw new ServletException("No such project :" + projName);
        }

        projId = projectDO.getId().getGuid();

        try
        {
            PluggableService plugComps = ServiceUtil.getPluggableService();
            // The link id comes from the pluggable component registered for this project under the
            // given plug name.
            linkId = plugComps.getLinkIdByPlugName(projId, "Project Tracker", new UserSessionKey[]
                { sessionKey });

        }
        catch (NoSuchObjectException e)
        {
            throw new ServletException("No such ProjectTracker project :" + projName);
        }

        // Unlike the other handlers, this target has no /sf prefix.
        String targetUri = "/tracker/tracking/linkid/" + linkId;

        // Only /servlets/tracking URLs carry their remaining path and query over, since 18 is the
        // length of '/servlets/tracking'; e.g. .../servlets/tracking/issues?id=3 gives
        // /tracker/tracking/linkid/<id>/issues?id=3, while Scarab URLs keep only the link id base.
        idx = originalURL.indexOf("/servlets/tracking");
        if (idx != -1)
        {
            fullURL = originalURL.substring(idx + 18);
            targetUri += fullURL;
            if (queryString != null && !"".equals(queryString))
            {
                targetUri += "?" + queryString;
            }
        }
        return targetUri;
    }

    /**
     * show_bug links resolve an artf-prefixed issue id; every other issue URL goes to the
     * project's issue tracker page.
     */
    private String handleIZUrls(UserSessionKey sessionKey, String originalURL, String queryString)
            throws ServletException
    {
        String projName = null;
        String targetUri = "/sf";
        String newId = "";

        projName = originalURL.substring(originalURL.indexOf("/projects/") + 10, originalURL.indexOf("/issues"));

        if (originalURL.contains("show_bug"))
        {

            // Reads from the first 'id=' in the query; e.g. id=57 gives artf57.
            String issueId = getIdOnly(queryString.substring(queryString.indexOf("id=")));
            issueId = "artf" + issueId;

            try
            {
                // On SfSystemException the old id is kept, giving /sf/go/artf57 for the example
                // above.
                newId = getCoreService().findNewId(issueId, "projects." + projName, new UserSessionKey[]
                    { sessionKey });
                targetUri = targetUri + "/go/" + newId;
            }
            catch (SfSystemException e)
            {
                // Not all Issue IDs can be found in the DB
                targetUri = targetUri + "/go/" + issueId;
            }
        }
        else
        {
            targetUri = targetUri + "/go/projects." + projName + "/tracker.issue_tracker";
        }
        return targetUri;
    }

    private String handlePageImageUrls(UserSessionKey sessionKey, String originalURL, String queryString)
            throws ServletException
    {
        String targetUri = "/sf";
        String pageId = "";
        String imageName = "";

        if (queryString.contains("page"))
        {
            // Page id is the text between the first 'id=' and the first '&', and the image name is
            // everything after 'image='; e.g. id=X&image=logo.png gives X and logo.png.
            pageId = queryString.substring(queryString.indexOf("id=") + 3, queryString.indexOf("&"));
            imageName = queryString.substring(queryString.indexOf("image=") + 6);

            try
            {
                // The page's folder path supplies the project path string, placed in front of
                // /page/ and the image name.
                FolderPath pagePath = getCoreService().getFolderPath(
                        getCoreService().getFolderKey(pageId, new UserSessionKey[]
                            { sessionKey }),
                        new UserSessionKey[]
                            { sessionKey });
                String projectPath = pagePath.getProjectPathString();

                targetUri = targetUri + "/page/do/viewImage/" + projectPath + "/page/" + imageName;
            }
            catch (NoSuchObjectException e)
            {
                smLogger.debug("Expected page object not found:" + pageId);
                throw new ServletException("NoSuchObject");
            }

            catch (SfSystemException e)
            {
                // Not all Page IDs can be found in the DB
                targetUri = targetUri + "/go/" + pageId;
            }
        }
        else
        {
            targetUri = targetUri + "/page/do/viewImage/" + imageName;
        }
        return targetUri;
    }

    private String handleDocUrls(UserSessionKey sessionKey, String originalURL, String queryString)
            throws ServletException
    {
        String projName = null;
        String targetUri = "/sf";
        String newId = "";

        // With both projectID and documentID parameters, the path is not parsed for a project and
        // the id is looked up without one.
        if (queryString == null || !queryString.contains("projectID") || !queryString.contains("documentID"))
        {
            projName = originalURL
                    .substring(originalURL.indexOf("/projects/") + 10, originalURL.indexOf("/servlets"));
        }

        // A documentID parameter leads to a download of that document; without it the target is
        // the project's docman root listing.
        if (queryString != null && queryString.contains("documentID"))
        {
            // e.g. documentID=88 becomes doc88 before lookup.
            String docId = getIdOnly(queryString.substring(queryString.indexOf("documentID=")));
            docId = "doc" + docId;

            try
            {
                // With projectID also present, projName was never parsed, so the lookup runs
                // without a project.
                if (queryString.contains("projectID"))
                {
                    newId = getCoreService().findNewIdWithoutProject(docId, new UserSessionKey[]
                        { sessionKey });
                }
                else
                {
                    newId = getCoreService().findNewId(docId, "projects." + projName, new UserSessionKey[]
                        { sessionKey });
                }
                // The new id resolves to an object key, cast to ItemKey, whose item path forms the
                // download URL.
                ItemPath docPath = getCoreService().getItemPath(
                        (ItemKey) getCoreService().getObjectKey(newId, new UserSessionKey[]
                            { sessionKey }),
                        new UserSessionKey[]
                            { sessionKey });

                targetUri = targetUri + "/docman/do/downloadDocument/" + docPath.getPathString();
            }
            catch (NoSuchObjectException e)
            {
                smLogger.debug("Expected document object not found:" + newId);
                throw new ServletException("NoSuchObject");
            }

            catch (SfSystemException e)
            {
                // Not all Docman IDs can be found in the DB
                targetUri = targetUri + "/go/" + docId;
            }
        }
        else
        {
            targetUri = targetUri + "/docman/do/listDocuments/projects." + projName + "/docman.root";
        }
        return targetUri;
    }

    /**
     * Builds a repository browser URL for the project's repository whose title equals the project
     * name. When no repository matches, the check at the end replaces the result with the
     * project's repository list.
     */
    public String handleSCMUrls(UserSessionKey sessionKey, String originalURL, String queryString)
            throws ServletException
    {
        String projName = null;
        String targetUri = null;
        String scmTargetUri = null;
        String cvsAdapterId = "";
        boolean cvsAdapter = false;

        try
        {
            // Keeps the id of the last SCM external system whose adapter name is CVS; repositories
            // on that system keep the project name at the front of file paths.
            List<ExternalSystem> externalSystemList = ServiceUtil.getIntegrationService().listExternalSystems("SCM",
                    new UserSessionKey[]
                        { sessionKey });
            Iterator externalSystemIterator = externalSystemList.iterator();

            while (externalSystemIterator.hasNext())
            {
                ExternalSystem row = (ExternalSystem) externalSystemIterator.next();
                if (row.getAdapterName().equals("CVS"))
                {
                    cvsAdapterId = row.getId();
                }
            }

            // Name runs from after '/projects/' to the next '/' searched from index of 'projects/'
            // plus 11; e.g. /projects/alpha/source/browse gives alpha.
            projName = originalURL.substring(originalURL.indexOf("/projects/") + 10,
                    originalURL.indexOf("/", originalURL.indexOf("projects/") + 11));

            RepositoryList repositoryList = ServiceUtil.getScmService().listRepositoriesDetailed(
                    new ProjectPath("projects." + projName), new UserSessionKey[]
                        { sessionKey });
            Iterator repositoryIterator = repositoryList.iterator();

            while (repositoryIterator.hasNext())
            {
                RepositoryRow row = (RepositoryRow) repositoryIterator.next();

                // Only a repository titled exactly like the project is used, and the loop stops at
                // the first such row.
                if (!row.getTitle().equals(projName))
                {
                    continue;
                }
                targetUri = "/integration/viewvc/viewvc.cgi/";
                ExternalSystemKey exSysId = row.getSystemId();
                String exSysAdapterId = exSysId.getGuid();
                if (exSysAdapterId.equals(cvsAdapterId))
                {
                    cvsAdapter = true;
                }
                String repoPath = row.getRepositoryPath();
                // Root is the last segment of the repository path; e.g. /svnroot/alpha gives
                // ?root=alpha&system=<system guid>.
                scmTargetUri = "?root=" + repoPath.substring(repoPath.lastIndexOf("/") + 1) + "&system="
                        + exSysAdapterId;
                break;
            }

            // Without a query string the target is just the repository root view.
            if (queryString == null || queryString.length() == 0)
            {
                targetUri = targetUri + scmTargetUri;
            }
            else
            {
                String fileName = "";
                // File part is everything after 'fileLocn/' in the path.
                fileName = originalURL.substring(originalURL.indexOf("fileLocn/") + 9);

                // '*checkout*' is 10 characters, so adding 11 also drops the slash that follows
                // it.
                if (fileName.startsWith("*checkout*"))
                {
                    targetUri = targetUri + "*checkout*/";
                    fileName = fileName.substring(fileName.indexOf("*checkout*") + 11);
                }
                // For non-CVS systems the leading project name is removed and then one leading
                // slash; e.g. alpha/src/A.java becomes src/A.java, while a CVS system keeps
                // alpha/src/A.java.
                if (fileName != null && fileName.startsWith(projName))
                {
                    if (!cvsAdapter)
                    {
                        fileName = fileName.replaceFirst(projName, "");
                    }
                    if (fileName.startsWith("/"))
                    {
                        fileName = fileName.substring(1);
                    }
                }
                // The original query is appended after the root and system parameters with '&'.
                targetUri = targetUri + fileName + scmTargetUri + "&" + queryString;
            }

        }
        catch (RBACPermissionDeniedException e)
        {
            throw new ServletException("RBAC Permission Denied");
        }

        // Covers both no matching repository and any other result without the integration path,
        // sending the user to the project's repository list.
        if (!(targetUri.contains("/integration")))
        {
            targetUri = "/sf/scm/do/listRepositories/projects." + projName + "/scm";
        }
        return targetUri;
    }

    /**
     * Message feeds point at the project's post feed filtered by the new forum id and news queries
     * go to the news feed; any other query returns plain /sf.
     */
    private String handleRssUrls(HttpServletRequest request, UserSessionKey sessionKey, String originalURL,
            String queryString) throws ServletException
    {
        String projName = null;
        String targetUri = "/sf";
        String newId = "";

        projName = originalURL.substring(originalURL.indexOf("/projects/") + 10, originalURL.indexOf("/servlets"));

        if (queryString.contains("artifact=messages"))
        {
            String forumId = getIdOnly(queryString.substring(queryString.indexOf("dsForumId=")));
            forumId = "forum" + forumId;

            // This lookup has no SfSystemException fallback, so a failed lookup propagates out of
            // service.
            newId = getCoreService().findNewId(forumId, "projects." + projName, new UserSessionKey[]
                { sessionKey });
            ProjectPath projectPath = new ProjectPath("projects." + projName);
            ProjectDO projectDO = null;

            try
            {
                projectDO = getCoreService().getProjectData(
                        getCoreService().getProjectKey(projectPath, new UserSessionKey[]
                            { sessionKey }),
                        new UserSessionKey[]
                            { sessionKey });
            }
            catch (NoSuchObjectException noe)
            {
                throw new ServletException("No such project :" + projName);
            }

            // e.g. project GUID g and new forum id f give /sf/rss_2.0/post/g?forumId=f.
            targetUri = targetUri + "/rss_2.0/post/" + projectDO.getId().getGuid() + "?forumId=" + newId;
        }
        else if (queryString.contains("artifact=news"))
        {
            targetUri = targetUri + "/rss_2.0/news?cee";
        }

        return targetUri;
    }

    /**
     * Returns the digit run that follows a leading run of letters and '='; e.g. dsForumId=42&x=1
     * gives 42. Input that starts with a digit or other character, or has no digits right after
     * that prefix, gives null.
     */
    private String getIdOnly(String idWithParam)
    {
        String idPart = null;
        Pattern idPattern = Pattern.compile("^[a-zA-Z=]+([0-9]+).*");
        Matcher idMatcher = idPattern.matcher(idWithParam);

        if (idMatcher.find())
        {
            idPart = idMatcher.group(1);
        }

        return idPart;
    }

    private static CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }
}
