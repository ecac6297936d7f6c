package com.galroto.ctf.template.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.core.repository.ProjectRepository;
import com.galroto.ctf.template.ejb.impl.TemplateHelperBean;
import com.galroto.ctf.template.service.TemplateService;
import com.galroto.ctf.template.service.TemplateServiceRemote;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Provides services for creating and using Project Templates in an application
 * server.
 * 
 * Most methods delegate to the local TemplateHelperBean, which also handles
 * project template creation.
 */
@Profiled
@Singleton
@Local({ TemplateService.class })
@Remote({ TemplateServiceRemote.class })
@Interceptors({SessionInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TemplateServiceImpl extends Service implements TemplateService {

  // Used only to look up the current user when deciding who the creator of a new project is.
  @EJB
  private AuthenticationService authService;

  @Inject
  private TemplateHelperBean mTemplateHelperLocal;
  
  // Used only for the license check that gates write operations in getTemplateHelper.
  @EJB
  private AccessControlService accessControlService;
  
  @Inject
  private ProjectRepository projectRepository;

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
  public ProjectDO createProjectTemplate(ProjectKey sourceProjectId,
      String title, String description, UserSessionKey... sessionKey)
      throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
      ApplicationTemplatingException, NoSuchObjectException, 
      ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
    // An empty array of content choices is passed on, not null.
    String[] groupItemChoices = new String[0];
    // Null means a new template is created rather than an existing one replaced.
    String templateToReplace = null;

    // Default: if no templateToReplace is passed in, then create a page app (Folder + Child Pages).
    boolean createPageAppFolder = true;

    // The session keys are not forwarded. The call goes through the overload that performs the
    // read-only check.
    return createOrReplaceProjectTemplate(sourceProjectId, title, description, groupItemChoices, templateToReplace, createPageAppFolder);
  }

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
  public ProjectDO createOrReplaceProjectTemplate(
      ProjectKey sourceProjectId, String title, String description,
      String[] contentChoices, String templateToReplace, boolean createPageAppFolder, 
      UserSessionKey... sessionKey) throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
      ApplicationTemplatingException, NoSuchObjectException, 
      ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
    // getTemplateHelper() throws SfSystemException when the license is invalid, so this write is
    // refused before the helper runs.
    return getTemplateHelper().createOrReplaceProjectTemplate(sourceProjectId,
        title, description, contentChoices, templateToReplace, createPageAppFolder);
  }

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
   * @see #createProjectFromTemplate(ProjectKey, String, String, String,
   *      java.util.Map, UserSessionKey...)
   */
  public ProjectDO createProjectFromTemplate(ProjectKey sourceProjectId,
      String name, String title, String description, UserSessionKey... sessionKey)
      throws RBACPermissionDeniedException, ObjectAlreadyExistsException,
      ApplicationTemplatingException, InvalidNameException {
    // Null params and a single null session key are passed on. With that argument, the varargs
    // array holds one null element rather than being empty.
    Map additionalParams = null;
    UserSessionKey userSession = null;
    // Delegates to the Map overload, so the creator lookup and the read-only check both happen
    // there.
    return createProjectFromTemplate(sourceProjectId, name, title, description,
        additionalParams, userSession);
  }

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
  public ProjectDO createProjectFromTemplate(ProjectKey sourceProjectId,
      String name, String title, String description, java.util.Map additionalParams,
      UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
      ObjectAlreadyExistsException, ApplicationTemplatingException,
      InvalidNameException {
    // the current user is passed as the creator of the new Project;
    // super users are passed as null

    // the current data user should be used here
    UserDO userData = authService.getCurrentUserData(false);
    String creator;
    // userData must be non-null. Super users become a null creator and everyone else their
    // username.
    if (userData.getIsSuperUser()) {
      creator = null;
    } else {
      creator = userData.getUsername();
    }
    // InvalidUsernameException is rethrown as the unchecked SfSystemException. The name comes from
    // the current user, not the caller, and this overload does not declare the checked exception.
    try {
      return getTemplateHelper().createProjectFromTemplate(sourceProjectId, name,
          title, description, creator, additionalParams);
    } catch (InvalidUsernameException e) {
      // should not occur as it uses the current data user
      throw new SfSystemException(e);
    }
  }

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
  public void deleteTemplate(ProjectKey templateId, boolean sendNotification,
      UserSessionKey... sessionKey) 
      throws NoSuchObjectException, ParentRoleUsedInChildProjectsException,
             ChildProjectsFoundException {
    // Deleting is a write, so it fails with SfSystemException when the license is invalid.
    getTemplateHelper().deleteTemplate(templateId, sendNotification);
  }

  /**
   * Deletes a Project Template.
   * 
   * @param templateId the id of the Project Template to delete
   * @param sessionKey the user session key
   * @throws NoSuchObjectException If the Project Template could not be found
   * @throws ParentRoleUsedInChildProjectsException
   * @throws ChildProjectsFoundException
   */
  public void deleteTemplate(ProjectKey templateId,
      UserSessionKey... sessionKey) throws NoSuchObjectException,
      ParentRoleUsedInChildProjectsException, ChildProjectsFoundException {
    // Same read-only check as the overload that takes sendNotification.
    getTemplateHelper().deleteTemplate(templateId);
  }

  // Reads through the field directly, so it works whether or not the license is valid.
  public ProjectDO getProjectTemplate(String projectTemplateId, UserSessionKey... sessionKey) {
    return mTemplateHelperLocal.getProjectTemplate(projectTemplateId);
  }

  /**
   * Lists all accessible archive-able Project Templates in the application
   * server, with the ProjectList containing all details (except countOfType)
   * 
   * @param filter The filter to use for selecting records.
   * @param sessionKey the user session key
   * @return ProjectList containing all the details of the Project Templates
   */
  public ProjectList listTemplates(final Filter filter,
      UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
    // Passing false skips the license check, so listing still works in read-only mode.
    return getTemplateHelper(false).listTemplates(filter);
  }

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
  public ProjectList listTemplates(final Filter filter, boolean includeProjectCount, 
      UserSessionKey... sessionKey) throws SearchQuerySyntaxException {
    // Same read-only exemption as the listTemplates overload without the project count.
    return getTemplateHelper(false).listTemplates(filter, includeProjectCount);
  }

  /**
   * Returns the template helper, failing if the site is in read-only mode.
   */
  private TemplateHelperBean getTemplateHelper() {
    // Defaults to the checking variant. Every write path should come through here.
    return getTemplateHelper(true);
  }

  // checkForReadOnly true throws when the license is invalid; false skips the check. Either way
  // the same injected helper instance is returned.
  private TemplateHelperBean getTemplateHelper(boolean checkForReadOnly) {
    // If the license is invalid, write operations are not allowed; read
    // operations still are.
    if (checkForReadOnly && !accessControlService.isLicenseValid()) {
      throw new SfSystemException("Site is in read-only mode");
    }

    return mTemplateHelperLocal;
  }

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
  public java.util.Map listTemplateFolderDetail(ProjectKey templateId,
      UserSessionKey... sessionKey) throws NoSuchObjectException {
    // A read, so the license check is skipped.
    return getTemplateHelper(false).listTemplateFolderDetail(templateId);
  }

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
  public java.util.Map listTemplateItemDetail(ProjectKey templateId,
      UserSessionKey... sessionKey) throws NoSuchObjectException {
    // A read, so the license check is skipped.
    return getTemplateHelper(false).listTemplateItemDetail(templateId);
  }

  // Takes the creator from the caller instead of the current user. It calls the helper field
  // directly, so there is no license check. InvalidUsernameException reaches the caller unwrapped.
  @Override
  public ProjectDO createProjectFromTemplate(ProjectKey sourceProjectId,
      String name, String title, String description, String creator, Map additionalParams,
          UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
      ObjectAlreadyExistsException, InvalidUsernameException,
      ApplicationTemplatingException, InvalidNameException {
    return mTemplateHelperLocal.createProjectFromTemplate(sourceProjectId, name, 
        title, description, creator, additionalParams);
  }

  // Counts through the project repository without going to the template helper or checking the
  // license.
  @Override
  public int getProjectCountCreatedByTemplate(String templateId,
      UserSessionKey... sessionKey) {
    return projectRepository.getProjectCountCreatedByTemplate(templateId);
  }
}
