package com.jalvinex.sf.common.wiki.parser;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.wiki.LinkVerifier;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements a lightweight link verifier for the SfTextParser.  This verifier uses a map to check page existence.
 * The map is keyed by ProjectPath; page names of projects not yet in the map are loaded on demand.
 */
public class SfTextParserLinkVerifier implements LinkVerifier {

    /**
     * Contains a map of sets of existing page names.  The outer key the ProjectPath to associate with the set.
     */
    private HashMap mExistingPageNamesMap = new HashMap();
    /**
     * Caches project keys by path so the core service is asked at most once per path. It is filled
     * by the constructor and on demand in linkExists.
     */
    private HashMap mProjectPathToProjectKeyMap = new HashMap();
    private UserSessionKey[] mUserSessionKey;

    /**
     * Constructor.
     * @param projectId  Project whose page names are loaded up front, may be null.
     * @param sessionKey The user session key.
     */
    public SfTextParserLinkVerifier(ProjectKey projectId, UserSessionKey... sessionKey) {
        // The session keys are passed unchanged to every core and wiki service call.
        mUserSessionKey = sessionKey;

        // Always add the null ProjectPath with an empty set, this is our fallback
        mExistingPageNamesMap.put(null, new HashSet());

        // With a null project only the null fallback entry exists. If either lookup below fails,
        // that project's names are simply loaded later by linkExists.
        if (projectId != null) {
            try {

                ProjectPath projectPath = getCoreService().getProjectPath(projectId, sessionKey);
                mProjectPathToProjectKeyMap.put(projectPath, projectId);

                Set wikiPageNames = ServiceUtil.getWikiService().
                        getWikiPageNames(projectId, sessionKey);
                mExistingPageNamesMap.put(projectPath, wikiPageNames);

            } catch (NoSuchObjectException nsoe) {
                // Project id does not exist
            } catch (PermissionDeniedException e) {
                // This happens when user has insufficient privileges to access wiki page names.
            }
        }
    }

    /**
     * A null project path returns false before any map lookup, so the null fallback set is never
     * consulted here.
     */
    public boolean linkExists(WikiContext context, String page) {
        ProjectPath projectPath = ((WikiContextImpl) context).getProjectPath();

        // There is no point checking wiki pages for a null project path.
        if (projectPath == null)
            return false;

        // Each project's names are loaded once per verifier. Pages created after loading are not
        // seen.
        Set wikiPageNames = (Set) mExistingPageNamesMap.get(projectPath);
        if (wikiPageNames == null) {
            ProjectKey projectId = (ProjectKey) mProjectPathToProjectKeyMap.get(projectPath);
            if (projectId == null) {
                projectId = getCoreService().getProjectKey(projectPath, mUserSessionKey);
                mProjectPathToProjectKeyMap.put(projectPath, projectId);
            }

            try {
                wikiPageNames = ServiceUtil.getWikiService().getWikiPageNames(projectId, mUserSessionKey);
            } catch (PermissionDeniedException e) {
                // This happens when user has insufficient privileges to access wiki page names.
            }
            // When permission is denied or nothing is returned, an empty set is cached. Every link
            // in that project then reports missing, and the service is not asked again.
            if (wikiPageNames == null) {
                wikiPageNames = new HashSet();
            }
            mExistingPageNamesMap.put(projectPath, wikiPageNames);
        }
        return wikiPageNames.contains(page);
    }

    /**
     * Attachment links always report as missing.
     */
    public boolean attachmentExists(String attachmentLink) {
        return false;
    }

    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

}
