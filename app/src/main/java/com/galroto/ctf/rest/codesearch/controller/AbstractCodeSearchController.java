/*
 * Shared base for the code-search REST controllers. It checks a request key against a maximum
 * delay read once from global options, and resolves a system id plus repository directory to a
 * repository record whose GUID serves as the routing value. Subclasses call verifyKey before
 * opening a system-user transaction, then use getRepositoryDO and getRouting. The delay is cached
 * per instance in mMaxRequestDelay.
 */
package com.galroto.ctf.rest.codesearch.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.rest.codesearch.entities.RequestKeyRequestEntity;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKey;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;

import javax.inject.Inject;

public abstract class AbstractCodeSearchController extends AbstractController {

    private SfGlobalOptions options = SfGlobalOptionsManager.getOptions();

    /**
     * -1 marks the delay as not yet loaded; any negative value makes getMaxRequestDelay read the
     * option again.
     */
    private int mMaxRequestDelay = -1;

    @Inject protected IntegrationService integrationService;
    @Inject protected ScmService scmService;
    @Inject protected ConfigurationHelperBean configurationHelperBean;
    @Inject protected CodeSearchService codeSearchService;

    /**
     * Reads the option only on first use. A missing or non-integer value makes parseInt throw
     * NumberFormatException, so the delay falls back to 100, and that fallback is cached too. A
     * negative configured value is stored but reread on every call.
     */
    protected int getMaxRequestDelay() {
        if (mMaxRequestDelay < 0) {
            try {
                mMaxRequestDelay = Integer.parseInt(options.getOption("sfmain.integration.security.check_timestamp"));
            } catch (NumberFormatException e) {
                // TODO log it, if we have a logger
                mMaxRequestDelay = 100;
            }
        }
        return mMaxRequestDelay;
    }

    protected void verifyKey(RequestKeyRequestEntity entity) {
        String key = entity.getRequestKey();
        try {
            // A rejected key surfaces as SecurityException, which is unchecked, so callers need
            // not declare it.
            ScmRequestKey.verifyKey(key, getMaxRequestDelay());
        } catch (IntegrationFault e) {
            throw new SecurityException("Invalid request key", e);
        }
    }

    protected static class CodeSearchException extends SfApplicationException {
        private static final long serialVersionUID = 0L;

        CodeSearchException(String msg) {
            super(msg);
        }

        CodeSearchException(String msg,
                            Exception e) {
            super(msg, e);
        }
    }

    /**
     * Both getRouting forms return the repository GUID; this one looks the repository up first.
     */
    protected String getRouting(String systemId,
                                String repositoryDirectory)
    throws SfApplicationException {
        RepositoryDO repositoryData = getRepositoryDO(systemId, repositoryDirectory);
        return repositoryData.getId().getGuid();
    }

    protected String getRouting(RepositoryDO repositoryData)
    throws SfApplicationException {
        return repositoryData.getId().getGuid();
    }

    protected RepositoryDO getRepositoryDO(String systemId,
                                         String repositoryDirectory)
    throws SfApplicationException {
        ExternalSystemKey systemKey = new ExternalSystemKey(systemId);
        // Opens a system-user transaction before the integration and SCM lookups; the controllers'
        // entry points clear the context afterwards.
        TransactionUtil.createSystemUserTransaction();
        // get the absolute repository path from the system and the repository name
        ScmSystemDO systemData = (ScmSystemDO) integrationService.getExternalSystemData(systemKey);
        String rootPath = systemData.getRepositoryRootPath();
        // Joins root and directory with exactly one slash: root /svn with repo gives /svn/repo,
        // and root /svn/ also gives /svn/repo.
        String repositoryPath = rootPath + (rootPath.endsWith("/")
                ? repositoryDirectory : '/'+repositoryDirectory);
        return scmService.getRepositoryData(systemKey, repositoryPath);
    }
}
