/*
 * Shared base for the code search controllers, holding the injected core, integration, SCM,
 * access-control and code search services that subclasses call. Subclasses validate the request
 * body, check view permission on a repository or gather the caller's visible project GUIDs, then
 * split the requested file extensions into include and exclude arrays before calling the code
 * search service.
 */
package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.rest.codesearch.entities.PostSearchRequestEntity;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Context;

public class AbstractSearchController extends AbstractController {

    protected static final Logger smLogger = Logger.getLogger(AbstractSearchController.class);

    @javax.ws.rs.core.Context
    protected ResourceSpace resourceSpace;

    @javax.inject.Inject
    protected CoreService coreService;
    @javax.inject.Inject
    protected IntegrationService integrationService;
    @javax.inject.Inject
    protected ScmService scmService;
    @javax.inject.Inject
    protected AccessControlService accessControlService;

    @Inject
    CodeSearchService codeSearchService;

    /**
     * Delegates to the entity's own validate; subclasses call it first, before any lookup or
     * permission check.
     */
    protected void validate(PostSearchRequestEntity searchCriteria) {
        searchCriteria.validate();
    }

    /**
     * Asks the access-control service whether the user may view the given folder in the project;
     * nothing is read back from the call, so a refusal can only stop the request by throwing.
     */
    protected void assertAccess(UserDO userDO, ProjectPath projectPath, FolderKey folderKey, UserSessionKey sessionKey) throws SfApplicationException {
        accessControlService.checkPermission(
                userDO.getUsername(),
                projectPath,
                RepositoryType.CATEGORY_VIEW.VIEW,
                folderKey,
                sessionKey);
    }

    /**
     * Splits the raw extension filters into {included, excluded}, stripping a leading '-' and
     * anything up to the first dot; e.g. {"java", "-*.class"} gives {{"java"}, {"class"}}.
     */
    protected static String[][] transformExtensions(PostSearchRequestEntity searchCriteria) {
        String[] queryExtensions = searchCriteria.getExtensions();
        List<String> extensions = null;
        List<String> notExtensions = null;
        if (queryExtensions != null) {
            for (String ext : queryExtensions) {
                // A lone "-" has length 1, so it is kept as an included extension rather than
                // becoming an empty exclusion.
                if (ext.length() > 1 && ext.charAt(0) == '-') {
                    ext = ext.substring(1);
                    if (notExtensions == null) {
                        notExtensions = new ArrayList<String>();
                    }
                    int dot = ext.indexOf('.');
                    // Cuts only when a character follows the dot, so "x." stays "x." while "a.b.c"
                    // becomes "b.c".
                    if (dot >= 0 && dot < ext.length() - 1) {
                        ext = ext.substring(dot+1);
                    }
                    notExtensions.add(ext);
                } else {
                    if (extensions == null) {
                        extensions = new ArrayList<String>();
                    }
                    int dot = ext.indexOf('.');
                    if (dot >= 0 && dot < ext.length() - 1) {
                        ext = ext.substring(dot+1);
                    }
                    extensions.add(ext);
                }
            }
        }
        // A side with no entries is null rather than empty, and a null extension list yields
        // {null, null}.
        String[] extArray = extensions == null ? null : extensions.toArray(new String[extensions.size()]);
        String[] notExtArray = notExtensions == null ? null : notExtensions.toArray(new String[notExtensions.size()]);
        return new String[][]{extArray, notExtArray};
    }

    /**
     * Collects the GUID of every project the core service lists for the session, in list order;
     * returns null, not an empty list, when the service returns no list.
     */
    protected List<String> getProjectIds(UserSessionKey... sessionKey) throws SfApplicationException {
        ProjectList<ProjectRow> projects = coreService.getProjectList(null, sessionKey);
        List<String> projectIds = null;
        if (projects != null) {
            projectIds = new ArrayList<String>(projects.size());
            for (ProjectRow projectRow : projects) {
                projectIds.add(projectRow.getId().getGuid());
            }
        }
        return projectIds;
    }
}
