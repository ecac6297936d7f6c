package com.jalvinex.sf.server.services.pluggable;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.apps.search.SearchInfo;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfig;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppConfigParamDO;
import com.jalvinex.sf.server.common.pluggable.IntegratedAppPreCommitResponse;
import com.jalvinex.sf.server.services.scm.DetailedSCMPostCommitDO;
import com.jalvinex.sf.server.services.scm.DetailedSCMPreCommitDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The Integrated Application Test Service. This service can act as an
 * example for those who want to write an adaptor for a remote source code repository.
 */

public class IntegratedAppTestSoap {

    /**
     * Logs at info, so every invocation of this test service shows in normal logs.
     */
    private static final Logger smLogger = Logger.getLogger(IntegratedAppTestSoap.class);

    public String getSearchResults(String oneTimeToken, SearchInfo searchInfo, String locale) throws RemoteException {
        String outPut = null;

        //Number of Search Items
        int count = 2;

        // The token and locale are ignored and the result is fixed XML. Its count is 2, matching
        // its two row elements, both in proj1001. Only the search keyword varies: it is placed in
        // both IntegratedAppLink elements, the first with absoluteUrl false and the second wrapped
        // in an absolute anchor.
        smLogger.info("Integrated Application Test Service getSearchResults invoked!");

        // Passing static values for displaying search results
        outPut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><IntegratedApplication count=\"" + count + "\"><columnHeader>" +
                "<columnName name=\"ProjectName\"></columnName><columnName name=\"IntegratedAppLink\"></columnName><columnName name=\"Description\"></columnName>" +
                "</columnHeader><rowset type=\"Result(s)\" url=\"\"><row num=\"1\"><ProjectName>proj1001</ProjectName><IntegratedAppLink absoluteUrl=\"false\">" +
                StringEscapeUtils.escapeXml(searchInfo.getKeyWord()) + "</IntegratedAppLink><Description>Testing</Description></row><row num=\"2\"><ProjectName>proj1001</ProjectName>" +
                "<IntegratedAppLink absoluteUrl=\"true\"><a href=\"http://www.google.co.in\">" + StringEscapeUtils.escapeXml(searchInfo.getKeyWord()) + "</a></IntegratedAppLink><Description>Testing1</Description></row></rowset></IntegratedApplication>";

        // The whole XML, keyword included, is written to the info log.
        smLogger.info("Integrated Application Search Results " + outPut);

        return outPut;
    }

    /**
     * This method will create a project configuration.
     * Usually this method will clone a existing source code repository to a new location on the remote source code repository.
     *
     * @param oneTimeToken
     * @param iaConfig
     * @throws RemoteException
     */
    public void createProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig)
            throws RemoteException {

        // Only logs and creates no configuration; iaConfig must not be null, because its project
        // name is read.
        smLogger.info("Integrated Application Test Service createProjectConfig invoked"
                + " for project: " + iaConfig.getProjectName());

    }

    /**
     * This method will edit a project configuration.
     * Usually if there is a modification of access level of any user then that modification needs to
     * be propagated to the remote source code repository.
     *
     * @param oneTimeToken
     * @param iaConfig
     * @throws RemoteException
     */
    public void editProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig)
            throws RemoteException {
        // Only logs; no access changes are propagated anywhere.
        smLogger.info("Integrated Application Test Service editProjectConfig invoked for"
                + " project: " + iaConfig.getProjectName());
    }

    /**
     * This method will delete a project configuration.
     * Usually this method will delete a repository from the given location
     *
     * @param oneTimeToken
     * @param iaConfig
     * @throws RemoteException
     */
    public void deleteProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig)
            throws RemoteException {
        // Only logs; no repository is removed.
        smLogger.info("Integrated Application Test Service deleteProjectConfig invoked for"
                + " project: " + iaConfig.getProjectName());
    }

    /**
     * This method will create a project configuration based on a template.
     * Usually this method will clone one directory from the remote repository and create a separate root in the
     * remote repository from the selected directory
     *
     * @param oneTimeToken
     * @param iaConfig
     * @param templateId
     * @throws RemoteException
     */
    public void createTemplatizedProjectConfig(String oneTimeToken, IntegratedAppConfig iaConfig, String templateId)
            throws RemoteException {
        // Only the template id is logged; iaConfig is not read here.
        smLogger.info("Integrated Application Test Service createTemplatizedProjectConfig invoked for"
                + " templateId: " + templateId);

    }

    /**
     * This method will create a template in the stored folders of the remote source code repository.
     * Usually this method will clone one directory from the remote repository and create a separate location.
     *
     * @param oneTimeToken
     * @param sourceProjectId
     * @param templateId
     * @param templateName
     * @param creatorId
     * @throws RemoteException
     */

    public void createTemplate(String oneTimeToken, String sourceProjectId, String templateId,
                               String templateName, String creatorId) throws RemoteException {
        // The call succeeds without creating anything.
        smLogger.info("Integrated Application Test Service createTemplate invoked!");        
    }

    /**
     * This method will return a list of existing templates in the stored folders of the remote source code repository.
     *
     * @param oneTimeToken
     * @param locale
     * @return
     * @throws RemoteException
     */
    public Map getTemplateMetadata(String oneTimeToken, String locale) throws RemoteException {
        smLogger.info("Integrated Application Test Service getTemplateMetadata invoked!");
        // A new empty map on each call, so no templates are offered.
        return new HashMap();
    }

    /**
     * This method will return the stored folders available in the remote source code repository.
     *
     * @param oneTimeToken
     * @param templateName
     * @param locale
     * @return
     * @throws RemoteException
     */
    public Map getTemplateContent(String oneTimeToken, String templateName, String locale)
            throws RemoteException {
        smLogger.info("Integrated Application Test Service getTemplateContent invoked!");
        // Empty for any template name, so no stored folders are offered.
        return new HashMap();
    }

    /**
     * This method will validate the parameters entered during create a templatized project
     *
     * @param oneTimeToken
     * @param iaConfig
     * @param projectConfigurationParameters
     * @throws RemoteException
     */
    public void validateParametersForTemplatizedProject(String oneTimeToken, IntegratedAppConfig iaConfig,
                                                        Map projectConfigurationParameters) throws RemoteException {
        // Performs no checks, so every parameter set is accepted.
        smLogger.info("Integrated Application Test Service validateParametersForTemplatizedProject invoked!");
    }

    /**
     * Gets the projectId for object Id
     *
     * @param oneTimeToken
     * @param objectId
     * @return
     * @throws RemoteException
     */
    public String findProjectIdForObject(String oneTimeToken, String objectId)
            throws RemoteException {

        smLogger.info("Integrated Application Test Service findProjectIdForObject invoked with objectId: "
                + objectId);
        // A fixed id for any object, the same project named in the search results.
        return "proj1001";
    }

    /**
     * This method is used for pre validation of commit for a perspective
     *
     * @param oneTimeToken
     * @param integratedApplicationId Id of the integrated application
     * @param projectId               Id of the project to which the user belongs to
     * @param userId                  Id of the user who is trying to commit the changes
     * @param objectIds               Set of Artifact Id involved in the change set
     * @return String
     */
    public String scmPreCommit(String oneTimeToken, String integratedApplicationId, String projectId, String userId, String[] objectIds) {

        smLogger.info("Integrated Application Test Service scmPreCommit invoked with objectIds: "
                + Arrays.toString(objectIds));

        // Always "true", so every pre-commit passes whatever the objects.
        return Boolean.TRUE.toString();
    }

    /**
     * This method is used to process post commit action. Usually it will filter commit messages and call CTF to notify the same
     *
     * @param oneTimeToken
     * @param integratedApplicationId   Id of the integrated application
     * @param projectId                 Id of the project to which the user belongs to
     * @param userId                    Id of the user who is trying to commit the changes
     * @param scmIntegrationServerId    the id of SCM IntegrationServer id configured in SF
     * @param repositoryPath            the location of the perspective used for commit
     * @param commitId                  the identifier of the changes set commited in the change control system
     * @param commitMessage             the string value of the change set commit message
     * @param filesChanged              the string value of set of files changes that should pass the commit validation to complete the commit
     * @throws RemoteException
     */
    public void scmPostCommit(String oneTimeToken, String integratedApplicationId, String projectId, String userId, String scmIntegrationServerId,
                              String repositoryPath, String commitId, String commitMessage, String filesChanged)
            throws RemoteException {

        // The commit message is logged at info; nothing else is done with the commit.
        smLogger.info("Integrated Application Test Service scmPostCommit invoked with commit message: " + commitMessage);
    }

    /**
     * This method is used to retrieve a list of configuration parameters for a given project
     *
     * @param oneTimeToken
     * @param projectId Id for which configuration is requested
     * @return
     * @throws RemoteException
     */
    public IntegratedAppConfigParamDO[] getConfigurationParameters(String oneTimeToken, String projectId)
            throws RemoteException {
        smLogger.info("Integrated Application Test Service getConfigurationParameters invoked for project: " + projectId);
        // The array holds two null slots and only fixes the loop below at two passes.
        PluggableComponentParameterDO[] paramDO = new PluggableComponentParameterDO[2];
        ArrayList configList = new ArrayList(paramDO.length);
        // param is never read; each pass adds an entry named "param" with the default "param
        // Value".
        for (PluggableComponentParameterDO param : paramDO) {
            IntegratedAppConfigParamDO config = new IntegratedAppConfigParamDO();
            config.setName("param");
            config.setDefaultValue("param Value");
            configList.add(config);
        }

        // The typed array argument makes toArray return IntegratedAppConfigParamDO[], so the cast
        // holds; the result always has two identical entries.
        return (IntegratedAppConfigParamDO[]) configList.toArray(new IntegratedAppConfigParamDO[configList.size()]);
    }

    /**
     * Returns the title of the object specified
     *
     * @param oneTimeToken
     * @param objectId     id of the object for which title is requested
     * @return
     * @throws RemoteException
     */
    public String getObjectTitle(String oneTimeToken, String objectId)
            throws RemoteException {

        smLogger.info("Integrated Application Test Service getObjectTitle invoked with objectId: "
                + objectId);
        // The same title for every object id.
        return "This is an integrated app object title";
    }

    /**
     * This method is used to retrieve the stored folder list for the stored folders configured in the remote source code repository.
     *
     * @param oneTimeToken
     * @param projectId
     * @param locale
     * @return
     * @throws RemoteException
     */
    public String[] getPageComponentParameters(String oneTimeToken, String projectId, String locale) throws RemoteException {
        smLogger.info("Integrated Application Test Service getPageComponentParameters invoked!");
        // One parameter name is offered, whatever the project or locale.
        return new String[]{"Stored Query1"};
    }

    /**
     * This method is used to retrieve the stored folders configured in the remote source code repository.
     *
     * @param oneTimeToken
     * @param projectId
     * @param projectIntegratedApplicationId
     * @param pageComponentParam
     * @param rowsPerPage
     * @param locale
     * @return
     * @throws RemoteException
     */
    public String getPageComponentContent(String oneTimeToken, String projectId, String projectIntegratedApplicationId,
                                          String pageComponentParam, Integer rowsPerPage, String locale) throws RemoteException {
        smLogger.info("Integrated Application Test Service getPageComponentContent invoked!");
        // Empty content, not null, for any parameter and page size.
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
     * @return
     */
    public String isValidCommitMessage(String oneTimeToken, String projectId, String userId, String[] objectIds, String integratedApplicationId) {
        // Only the object ids are logged; the commit message itself is never checked.
        smLogger.info("Is this a valid commit? " + Arrays.toString(objectIds));

        // Every commit message passes as "true".
        return Boolean.TRUE.toString();
    }

    /**
     * This method is used for pre validation of commit for a perspective and to return Objects which are modifying files
     *
     * @param oneTimeToken
     * @param detailedSCMPreCommitDO
     * @return
     */
    public IntegratedAppPreCommitResponse detailedScmPreCommit(String oneTimeToken, DetailedSCMPreCommitDO detailedSCMPreCommitDO) {
        // Only the valid flag is set; no objects are attached to the response.
        IntegratedAppPreCommitResponse integratedAppPreCommitResponse = new IntegratedAppPreCommitResponse();

        //Setting the commit as valid
        integratedAppPreCommitResponse.setValidCommit(true);

        return integratedAppPreCommitResponse;
    }

    /**
     * This method is used to process post commit action. Usually it will filter commit messages and call CTF to notify the same
     *
     * @param oneTimeToken
     * @param detailedSCMPostCommitDO
     */
    public void detailedScmPostCommit(String oneTimeToken, DetailedSCMPostCommitDO detailedSCMPostCommitDO) {
        // The post-commit data is not read; only a fixed line is logged.
        smLogger.info("Detailed SCM Post commit call");
    }
}
