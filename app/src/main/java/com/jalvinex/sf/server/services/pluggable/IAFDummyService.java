/*
 * Stands in for an integrated application service. Every method writes one debug line through the
 * shared static logger and then returns a neutral value: an empty string, an empty map or array,
 * null, or the string "true". createTemplate differs because it always throws RemoteException. The
 * one-time token is never read, nothing is stored between calls, and the methods can be called in
 * any order.
 */
package com.jalvinex.sf.server.services.pluggable;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfig;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfigParamDO;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Dummy Integrated Application service that only logs its invocations and
 * returns empty results.
 */

public class IAFDummyService {

    /**
     * A single logger is shared by all instances. Every call is logged only at debug level.
     */
    private static final Logger smLogger = Logger.getLogger(IAFDummyService.class);

    public String getSearchResults(String oneTimeToken, SearchInfo searchInfo, String locale)
            throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service getSearchResults invoked.");
        // Returns an empty string, never null, whatever the search info or locale.
        return "";
    }

    public void createProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig)
            throws RemoteException {

        // Only the project name is read from the config, so a null iaConfig throws
        // NullPointerException here. Nothing is created.
        smLogger.debug("Integrated Application Dummy Service createProjectConfig invoked"
                + " for project: " + iaConfig.getProjectName());        

    }

    public void editProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig)
            throws RemoteException {
        // Logs and returns; no configuration is changed.
        smLogger.debug("Integrated Application Dummy Service editProjectConfig invoked for"
                + " project: " + iaConfig.getProjectName());
    }

    public void deleteProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig)
            throws RemoteException {
        // Logs and returns; nothing is deleted.
        smLogger.debug("Integrated Application Dummy Service deleteProjectConfig invoked for"
                + " project: " + iaConfig.getProjectName());
    }

    public void createTemplatizedProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig, String templateId)
            throws RemoteException {
        // Logs only the template id. iaConfig is never dereferenced, so a null config is accepted.
        smLogger.debug("Integrated Application Dummy Service createTemplatizedProjectConfig invoked for"
                + " templateId: " + templateId);

    }

    public void createTemplate(String oneTimeToken, String sourceProjectId, String templateId,
            String templateName, String creatorId) throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service createTemplate invoked.");
        // This is the only method that fails. After logging it always throws RemoteException, so
        // template creation is never possible through this service.
        throw new RemoteException("IAF Dummy Service createTemplate not supported");
    }

    public Map getTemplateMetadata(String oneTimeToken, String locale) throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service getTemplateMetadata invoked.");
        // Returns a new empty HashMap on each call, so a caller that fills it does not affect
        // other calls.
        return new HashMap();
    }

    public Map getTemplateContent(String oneTimeToken, String templateName, String locale)
            throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service getTemplateContent invoked.");
        // Returns an empty map for any template name.
        return new HashMap();
    }

    public void validateParametersForTemplatizedProject(String oneTimeToken,
            IntegratedAppConfig iaConfig, Map projectConfigurationParameters)
            throws RemoteException {
        // Performs no check; returning normally means every parameter map is accepted.
        smLogger.debug("Integrated Application Dummy Service validateParametersForTemplatizedProject"
                + " invoked.");
    }

    public String findProjectIdForObject(String oneTimeToken, String objectId)
            throws RemoteException {

        smLogger.debug("Integrated Application Dummy Service findProjectIdForObject invoked with objectId: "
                + objectId);
        // Returns null for every object id.
        return null;
    }

    public String scmPreCommit(String oneTimeToken, String integratedApplicationId, String projectId, String userId, String[] objectIds) {

        smLogger.debug("Integrated Application Dummy Service scmPreCommit invoked with objectIds: "
                + Arrays.toString(objectIds) + " in project " + projectId);

        // Approves every commit by returning the string "true", not a Boolean.
        return Boolean.TRUE.toString();
    }

    public void scmPostCommit(String oneTimeToken, String integratedApplicationId, String projectId, String userId,
            String scmIntegrationServerId, String repositoryPath, String commitId, String commitMessage, String filesChanged)
            throws RemoteException {

        // Only the commit id is logged. The message, the changed files and the repository path are
        // ignored.
        smLogger.debug("Integrated Application Dummy Service scmPostCommit invoked for commit: " +
                commitId);
    }

    public IntegratedAppConfigParamDO[] getConfigurationParameters(String oneTimeToken, String projectId)
            throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service getConfigurationParameters invoked for project: " + projectId);
        // Returns a zero-length array, not null.
        return new IntegratedAppConfigParamDO[0];
    }

    public String getObjectTitle(String oneTimeToken, String objectId)
            throws RemoteException {

        smLogger.debug("Integrated Application Dummy Service getObjectTitle invoked with objectId: "
                + objectId);
        // Echoes the object id back as its title. A null objectId throws NullPointerException from
        // toString.
        return objectId.toString();
    }

    public String[] getPageComponentParameters(String oneTimeToken, String projectId, String locale) throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service getPageComponentParameters invoked.");
        // Returns a zero-length array: no page component parameters are offered.
        return new String[0];
    }

    public String getPageComponentContent(String oneTimeToken, String projectId, String projectIntegratedApplicationId,
                                          String pageComponentParam, Integer rowsPerPage, String locale) throws RemoteException {
        smLogger.debug("Integrated Application Dummy Service getPageComponentContent invoked.");
        // Returns a new empty string on each call, whatever the rows-per-page value.
        return new String();
    }

    /**
     * This method is used for pre validation of commit message for a commit
     *
     * @param oneTimeToken
     * @param projectId
     * @param userId
     * @param objectIds
     * @param integratedApplicationId
     * @return String
     */
    public String isValidCommitMessage(String oneTimeToken, String projectId, String userId, String[] objectIds, String integratedApplicationId) {
        smLogger.debug("Integrated Application Dummy Service isValidCommitMessage invoked with objectIds: "
                + Arrays.toString(objectIds) + " in project " + projectId);

        // Like scmPreCommit, this accepts every commit message by returning the string "true".
        return Boolean.TRUE.toString();
    }
}
