/*
 * Builds the template context for commit notification mail. It loads the commit's repository and
 * project, then places the commit, its files, its associations, a link root and the unified diff
 * into the caller's map. Long file lists and diffs are cut to fixed limits, and flags tell the
 * template whether anything was dropped. A missing repository, project or external system turns
 * into an unchecked system exception.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.services.scm.ScmFileRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

public class ScmCommitHandler
        implements MonitoringHandler {

    /**
     * Cap on the file rows handed to the template. Rows beyond it are counted in
     * numFilesTruncated.
     */
    private static final int MAX_FILES_IN_COMMIT_EMAIL = 250;
    /**
     * Cap on the diff length in characters. Longer diffs are cut and diffTruncated is set.
     */
    private static final int MAX_DIFF_LENGTH_IN_COMMIT_EMAIL = 25000;

    public ObjectDO[] getAffectedDOArray(ObjectEvent event) {
        // Returns the event's original and updated objects together as the affected objects.
        return new ObjectDO[]{event.getOriginalDO(), event.getUpdateDO()};
    }

    @SuppressWarnings("unchecked")
    public Map getTemplateContext(ObjectEvent event, Map context) {
        // Assumes every event routed here is a commit event; any other event fails this cast.
        CommitEvent commitEvent = (CommitEvent) event;
        ScmService scmHelper = ServiceUtil.getScmService();
        RepositoryDO repository = null;
        try {
            // The repository decides which project and which external system the mail refers to.
            repository =
                    scmHelper.getRepositoryData(commitEvent.getRepositoryKey());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        CommitDO commit = (CommitDO) commitEvent.getUpdateDO();
        CoreService coreService = ServiceUtil.getCoreService();

        try {
            context.put("project",
                    coreService.getProjectData(repository.getProjectId()));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        ConfigurationDO configuration =
                SfConfiguration.getConfiguration();
        // the repository is the folder and the commit is the item
        context.put("folder", repository);
        context.put("item", commit);

        // Whether the repository's external system uses the CVS adapter. The "revision" entry
        // below depends on it.
        Boolean isCvs = null;
        try {
            isCvs = isCvsIntegration(repository.getSystemId());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        context.put("isCvs", isCvs);

        // "revision" is the version of the last file in the commit;
        // it is left null for CVS

        ScmFileList commitFileList = commit.getFiles();

        ScmFileRow[] commitFiles;
        // An empty or missing file list becomes null, so the template sees one form of "no files".
        if ((commitFileList == null) || (commitFileList.size() == 0)) {
            commitFiles = null;
        } else {
            commitFiles = (ScmFileRow[]) commitFileList.
                    toArray(new ScmFileRow[commitFileList.size()]);
        }
        // The revision is the version of the last file row. For example, rows [a.txt v3, b.txt v7]
        // give v7; null file rows also give null.
        context.put("revision",
                (isCvs.booleanValue() || (commitFiles == null)) ? null :
                        commitFiles[commitFiles.length - 1].getVersion());
        context.put("commit", commit);
        context.put("files", commitFiles);
        context.put("associations", commitEvent.getAssociations());
        context.put("goUrl", configuration.getRootUrl() + "/go");
        // A null diff becomes an empty string. The entry is replaced further down if the diff is
        // too long.
        context.put("diff", commitEvent.getUnifiedDiff() == null ? "" :
                commitEvent.getUnifiedDiff());

        // truncate the file list if there are too many files and record
        // how many were left out, for use in the template
        boolean filesTruncated = false;
        int numFilesTruncated = 0;
        // Example: 300 files keeps the first 250 and records 50 as truncated. The "files" entry
        // set earlier is overwritten with the shorter array.
        if ((commitFiles != null) &&
                (commitFiles.length > MAX_FILES_IN_COMMIT_EMAIL)) {
            ScmFileRow[] newFiles =
                    new ScmFileRow[MAX_FILES_IN_COMMIT_EMAIL];
            System.arraycopy(commitFiles, 0, newFiles, 0,
                    MAX_FILES_IN_COMMIT_EMAIL);
            filesTruncated = true;
            numFilesTruncated = commitFiles.length -
                    MAX_FILES_IN_COMMIT_EMAIL;
            context.put("files", newFiles);
        }

        context.put("filesTruncated", filesTruncated);
        context.put("numFilesTruncated", numFilesTruncated);

        // truncate the diff if it is too long and record that it was truncated
        boolean diffTruncated = false;
        // Example: a 30000-character diff keeps its first 25000 characters. A diff of exactly
        // 25000 characters stays whole.
        if ((commitEvent.getUnifiedDiff() != null) &&
                (commitEvent.getUnifiedDiff().length() > 
                 MAX_DIFF_LENGTH_IN_COMMIT_EMAIL)) {
            context.put("diff",
                    commitEvent.getUnifiedDiff().
                    substring(0, 
                        MAX_DIFF_LENGTH_IN_COMMIT_EMAIL));
            diffTruncated = true;
        }
        context.put("diffTruncated", diffTruncated);

        // Returns the same map the caller passed in, now filled.
        return context;
    }

    private Boolean isCvsIntegration(ExternalSystemKey id)
            throws NoSuchObjectException {
        IntegrationService integrationService = ServiceUtil.
                getIntegrationService();
        ExternalSystemDO externalSystemDO =
                integrationService.getExternalSystemData(id);
        // Exact, case-sensitive match on the adapter name; a null adapter name yields false.
        return "CVS".equals(externalSystemDO.getAdapterName());
    }
}
