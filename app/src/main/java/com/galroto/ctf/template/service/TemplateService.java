package com.galroto.ctf.template.service;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

/**
 * Local business interface of the TemplateServiceImpl session bean.
 */
public interface TemplateService {

    /**
     * Creates a Project Template from a user's Project. Content is created from
     * associated User Guide Documents found in the Project.
     *
     * @param sourceProjectId the id of the Project to turn into a Project
     *          Template
     * @param title the title of the Project Template
     * @param description the description of the Project Template
     * @param sessionKey the user session key
     * @return The newly created ProjectTemplate
     * @throws RBACPermissionDeniedException If the current user does not have
     *           sufficient permissions to view the Project referenced by
     *           sourceProjectId, or the current user does not have sufficient
     *           permissions to create a new Project Template in the application
     *           server.
     * @throws ObjectAlreadyExistsException If there is already a Project Template
     *           by that title in the application server.
     * @throws ApplicationTemplatingException If a problem occurred during the
     *           creation of the ProjectTemplate.
     * @throws ParentRoleUsedInChildProjectsException
     * @throws ChildProjectsFoundException
     */
    ProjectDO createProjectTemplate(ProjectKey sourceProjectId, String title, String description,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
            ApplicationTemplatingException, NoSuchObjectException, ParentRoleUsedInChildProjectsException,
            ChildProjectsFoundException;

    /**
     * Creates an updated Template from an existing Project. This will
     * replicate any content specified to the new Template and delete content in
     * the old Template not specified in the newly-created Template. This method
     * will not delete folders/documents that have not been turned into a template
     * yet.
     *
     * @param sourceProjectId the id of the Project to turn into a Project
     *          Template
     * @param title the title of the Project Template
     * @param description the description of the Project Template
     * @param contentChoices String[] of GuideItemTypes that specify what kind of
     *          archive content should be included in the ProjectTemplate. Payload
     *          items that are not specified in this array will not be included in
     *          the ProjectTemplate.
     * @param templateToReplace the ProjectKey of the Template you want to replace
     *          with this new Template. Optional: pass null for this value to
     *          create a new Template.
     * @param createPageAppFolder whether to create a Folder + Child Page representation
     *          of the page application.  The user should already have a page app
     *          Folder if they select 'false' here
     * @param sessionKey the user session key
     * @return the created Project Template
     * @throws RBACPermissionDeniedException
     * @throws ObjectAlreadyExistsException
     * @throws ApplicationTemplatingException
     * @throws NoSuchObjectException
     * @throws ParentRoleUsedInChildProjectsException
     * @throws ChildProjectsFoundException
     */
    ProjectDO createOrReplaceProjectTemplate(ProjectKey sourceProjectId, String title, String description,
            String[] contentChoices, String templateToReplace, boolean createPageAppFolder,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
            ApplicationTemplatingException, NoSuchObjectException, ParentRoleUsedInChildProjectsException,
            ChildProjectsFoundException;

    /**
     * Creates a user Project from a Project Template. Includes adding a &lt;ul&gt;
     * of the information objects described in the Project Template XML to the new
     * Project.
     *
     * @param sourceProjectId the id of the Project Template to create the Project from
     * @param name the name of the new Project
     * @param title the title of the new Project
     * @param description the description of the new Project
     * @param sessionKey the user session key
     * @return the a <code>ProjectDO</code> holding the details of the newly
     *         created Project
     * @throws RBACPermissionDeniedException If the current user lacks sufficient
     *           permissions to view the ProjectTemplate referenced by templateId,
     *           or if the current user lacks sufficient permissions to create a
     *           new Project in the application server.
     * @throws InvalidNameException If the suggested name violates name constraints
     * @throws ObjectAlreadyExistsException If a Project by the name
     *           already exists in the application.
     * @throws ApplicationTemplatingException If a problem occurred during
     *           creation of the embedded Project Template.
     */
    ProjectDO createProjectFromTemplate(ProjectKey sourceProjectId, String name, String title, String description,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
            ApplicationTemplatingException, InvalidNameException;

    /**
     * Creates a user Project from a Project Template. Includes adding a &lt;ul&gt;
     * of the information objects described in the Project Template XML to the new
     * Project.
     *
     * @param sourceProjectId the id of the Project Template to create the Project from
     * @param name the name of the new Project
     * @param title the title of the new Project
     * @param description the description of the new Project
     * @param additionalParams a map of String keys to String[] values for the
     *          creator fields
     * @param sessionKey the user session key
     * @return the a <code>ProjectDO</code> holding the details of the newly
     *         created Project
     * @throws RBACPermissionDeniedException If the current user lacks sufficient
     *           permissions to view the ProjectTemplate referenced by templateId,
     *           or if the current user lacks sufficient permissions to create a
     *           new Project in the application server.
     * @throws ObjectAlreadyExistsException If a Project by the name
     *           already exists in the application.
     * @throws ApplicationTemplatingException If there was a problem
     *           instantiating the embedded Project Template.
     */
    ProjectDO createProjectFromTemplate(ProjectKey sourceProjectId, String name, String title, String description,
            java.util.Map additionalParams, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            ObjectAlreadyExistsException, ApplicationTemplatingException, InvalidNameException;

    /**
     * Deletes a Project Template.
     *
     * @param templateId the id of the Project Template to delete
     * @param sendNotification whether to send a notification about the deletion
     * @param sessionKey the user session key
     * @throws NoSuchObjectException If the Project Template could not be found
     * @throws ParentRoleUsedInChildProjectsException
     * @throws ChildProjectsFoundException
     */
    void deleteTemplate(ProjectKey templateId, boolean sendNotification, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

    /**
     * Deletes a Project Template.
     *
     * @param templateId the id of the Project Template to delete
     * @param sessionKey the user session key
     * @throws NoSuchObjectException If the Project Template could not be found
     * @throws ParentRoleUsedInChildProjectsException
     * @throws ChildProjectsFoundException
     */
    void deleteTemplate(ProjectKey templateId, UserSessionKey... sessionKey) throws NoSuchObjectException,
            ParentRoleUsedInChildProjectsException, ChildProjectsFoundException;

    ProjectDO getProjectTemplate(String projectTemplateId, UserSessionKey... sessionKey);

    /**
     * Lists all accessible archive-able Project Templates in the application
     * server, with the ProjectList containing all details (except countOfType)
     *
     * @param filter The filter to use for selecting records.
     * @param sessionKey the user session key
     * @return ProjectList containing all the details of the Project Templates
     */
    ProjectList listTemplates(Filter filter, UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Lists all accessible archive-able Project Templates in the application
     * server, with the ProjectList containing all details (except countOfType)
     *
     * @param sessionKey the user session key
     * @param filter The filter to use for selecting records.
     * @param includeProjectCount Whether or not to also include project template usage
     * information (not used by default).
     *
     * @return ProjectList containing all the details of the Project Templates
     */
    ProjectList listTemplates(Filter filter, boolean includeProjectCount, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    /**
     * Gets a <code>java.util.Map</code> of <code>String</code> path keys to the
     * String value suggestions for fields defined in the ProjectTemplate XML for
     * each Page Folder
     *
     * @param templateId the <code>ProjectTemplate</code> to fetch the folder
     *          details for
     * @return a <code>java.util.Map</code> of path keys to values, which can be
     *         either <code>String</code>s or <code>String[]</code>s
     * @param sessionKey the user session key
     * @throws NoSuchObjectException If the <code>ProjectTemplate</code> could not
     *           be found
     */
    java.util.Map listTemplateFolderDetail(ProjectKey templateId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Gets a <code>java.util.Map</code> of <code>String</code> path keys to the
     * String value suggestions for fields defined in the ProjectTemplate XML for
     * each Page within a group
     *
     * @param templateId the <code>ProjectTemplate</code> to fetch the item details
     *          for
     * @return a <code>java.util.Map</code> of path keys to values, which can be
     *         either <code>String</code>s or <code>String[]</code>s
     * @param sessionKey the user session key
     * @throws NoSuchObjectException If the <code>ProjectTemplate</code> could not
     *           be found
     */
    java.util.Map listTemplateItemDetail(ProjectKey templateId, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    ProjectDO createProjectFromTemplate(ProjectKey sourceProjectId, String name, String title, String description,
            String creator, Map additionalParams, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            ObjectAlreadyExistsException, InvalidUsernameException, ApplicationTemplatingException, InvalidNameException;

    int getProjectCountCreatedByTemplate(String templateId, UserSessionKey... sessionKey);
}
