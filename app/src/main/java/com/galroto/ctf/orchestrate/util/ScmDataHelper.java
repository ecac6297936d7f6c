/*
 * Answers questions about SCM repositories through the SCM and integration services, using one
 * eagerly created shared instance. isInternalRepo caches repository paths by id and decides from
 * the path whether a repository is internal. The getRepositoryUri overloads build a connection URI
 * from the repository's external SCM system, and the id-based overload loads the repository before
 * delegating.
 */
package com.galroto.ctf.orchestrate.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.concurrent.ConcurrentHashMap;

public class ScmDataHelper {
    private static Logger smLogger = Logger.getLogger(ScmDataHelper.class);

    private final static ScmDataHelper smInstance = new ScmDataHelper();

    //Holds repo id to repo path mapping
    private ConcurrentHashMap<String,String> mRepoPathMap;

    private ScmDataHelper() {
        mRepoPathMap = new ConcurrentHashMap<String,String>();
    }

    public static ScmDataHelper getInstance() {
        return smInstance;
    }

    /**
     * For example, "/sf-svnroot/proj" or "/cvsroot/proj" gives true, and "/git/proj" gives false.
     * A null path gives false and is not cached. A repository that cannot be found is logged and
     * reported as internal.
     */
    public boolean isInternalRepo(String repositoryId) {
        String repoPath = mRepoPathMap.get(repositoryId);
        if (repoPath == null) {
            try {
                RepositoryDO repositoryDO = ServiceUtil.getScmService().getRepositoryData(new RepositoryKey(repositoryId));
                repoPath = repositoryDO.getRepositoryPath();
                if (repoPath != null) {
                    mRepoPathMap.putIfAbsent(repositoryId, repoPath);
                }
            } catch (NoSuchObjectException e) {
                smLogger.error("Repository not found",e);
                return true;
            }
        }

        return (repoPath != null &&
                (repoPath.indexOf("/sf-svnroot") > -1 || repoPath.indexOf("/cvsroot") > -1));

    }

    public String getRepositoryUri(RepositoryDO repositoryDO) throws NoSuchObjectException {
        String repoUri = null;

        ExternalSystemDO systemData = ServiceUtil.getIntegrationService()
                .getExternalSystemData(repositoryDO.getSystemId());
        // Systems that are not SCM systems leave the result null.
        if (systemData instanceof ScmSystemDO) {
            ScmSystemDO scmSystemData = (ScmSystemDO) systemData;
            repoUri = scmSystemData.getConnectionString("system",repositoryDO.getRepositoryPath());
            repoUri = repoUri.replace("://system@", "://");
        }

        return repoUri;
    }

    /**
     * Loads the repository by id first; a missing repository propagates NoSuchObjectException to
     * the caller.
     */
    public String getRepositoryUri(String repositoryId) throws NoSuchObjectException {
        return getRepositoryUri(ServiceUtil.getScmService().getRepositoryData(new RepositoryKey(repositoryId)));
    }
}
