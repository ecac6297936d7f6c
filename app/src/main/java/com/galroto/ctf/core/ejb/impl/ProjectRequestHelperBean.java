/*
 * Turns project-creation requests into records held by the request approval service, and turns
 * those records back into request objects. Creating a request first checks the name, the title and
 * the target path. It then stores the project fields, plus the template id and any extra string
 * parameters, as named values. The stored request is read back as a ProjectRequestDO, and the
 * users with site-wide project admin permission on the root project are emailed. Reading a single
 * request, approving and rejecting all go through getProjectRequestData, which deletes a request
 * whose creator or last modifier can no longer be looked up. Approval creates the project, either
 * directly or from a template, before it marks the request approved and emails the creator;
 * rejection marks the request rejected and emails the creator.
 */
package com.galroto.ctf.core.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.ejb.ProjectHelper;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.ProjectRepository;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.request.service.RequestApprovalService;
import com.galroto.ctf.template.service.TemplateService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.core.ProjectRequestList;
import com.jalvinex.sf.server.services.core.ProjectRequestRow;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.SfProjectNameHandler;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class ProjectRequestHelperBean extends AbstractHelperBean
{
    /**
     * These are the keys under which the project fields are stored in the request's named values.
     * extractProjectRequestFromRequest reads the fields back with the same keys, so renaming one
     * means stored requests are no longer read correctly.
     */
    private static final String REQUEST_PARENT_PATH = "parentPath";
    private static final String REQUEST_PROJECT_NAME = "projectName";
    private static final String REQUEST_DESCRIPTION = "description";
    private static final String REQUEST_TITLE = "title";
    private static final String REQUEST_TEMPLATE_ID = "templateId";
    
    @Inject
    Logger logger;
    
    @Inject
    ProjectRepository projectRepository;
    
    @EJB
    ProjectHelper projectHelper;

    @EJB
    RequestApprovalService requestApprovalService;

    @EJB
    MessagingService messagingService;

    @Inject
    ConfigurationHelperBean configurationHelperBean;
    
    @EJB
    TemplateService templateService;

    @EJB
    UserService userService;
    
    @EJB
    AccessControlService accessControlService;
    
    /**
     * Overload with no integrated application parameters; it delegates with a null map.
     */
    public ProjectRequestDO createProjectRequest(Project parent, String newName, 
            String title,String description,ProjectKey templateId) 
            throws ObjectAlreadyExistsException, InvalidNameException
    {
        return createProjectRequest(parent, newName, title, description, templateId, null);
    }
    
    /**
     * The name check, title check and path lookup all run before the request is created, so a
     * failed check leaves no request stored. The result is the request as read back through
     * extractProjectRequestFromRequest, returned after the site-wide project admins are notified.
     */
    public ProjectRequestDO createProjectRequest(Project parent, String newName, 
            String title, String description,ProjectKey templateId,
            Map integratedAppParam) 
            throws ObjectAlreadyExistsException, InvalidNameException
    {
        // validate name
        if (!StringUtil.isEmpty(newName) && !SfProjectNameHandler.validate(newName))
        {
            // This is reached only for a non-empty name that fails SfProjectNameHandler; a null or
            // empty name passes through unchecked here.
            throw new InvalidNameException("Project name is invalid: " + newName);
        }
        
        NamedValues requestData = new NamedValues();

        // verify that the title is unique
        projectHelper.verifyUniqueTitle(ProjectPath.createProjectPathFromString(parent
                .getPath()), title);
        
        // a project (deleted or not) must not already exist at the new path
        ProjectPath testPath = new ProjectPath(projectHelper.getProjectPath(parent), newName);
        
        // The repository may signal absence by returning null or by throwing NoResultException,
        // and both mean the path is free. The lookup includes deleted projects, so a deleted
        // project's path cannot be requested again. ObjectAlreadyExistsException is not caught by
        // this handler and reaches the caller.
        try {
            if (projectRepository.findByPathWithDeleted(testPath.getPathString()) != null)
            {
                throw new ObjectAlreadyExistsException(testPath.getPathString());
            }
        } catch (NoResultException e) {
            //Do nothing. It is OK
        }
        
        // The parent is stored as its path string rather than a key, and
        // extractProjectRequestFromRequest rebuilds a ProjectPath from it.
        requestData.put(REQUEST_PARENT_PATH, parent.getPath());
        requestData.put(REQUEST_PROJECT_NAME, newName);
        requestData.put(REQUEST_DESCRIPTION, description);
        requestData.put(REQUEST_TITLE, title);
        // Extra parameters are stored only when a template is given; without a template the map is
        // ignored. Each key and value is cast to String, so an entry of any other type fails with
        // ClassCastException.
        if (templateId != null)
        {
            requestData.put(REQUEST_TEMPLATE_ID, templateId.getGuid());
            if((integratedAppParam!=null)&&(!integratedAppParam.isEmpty())){
                Iterator it = integratedAppParam.entrySet().iterator();
                while(it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    requestData.put(key, value);
                }
            }
        }
        // The request is typed with the project type string, which is the type that
        // listProjectRequests and getPendingProjectRequestsCount filter on.
        RequestDO requestDO = requestApprovalService.createRequest(ProjectType
                .getType().getTypeString(), requestData);
        
        ProjectRequestDO returnData = null;
        try 
        {
            // An unknown creator or last modifier at this point is wrapped as SfSystemException
            // rather than reported to the caller as a checked exception.
            returnData = extractProjectRequestFromRequest(requestDO);
        }
        catch (InvalidUsernameException e)
        {
            throw new SfSystemException(e);
        }
        sendPendingProjectMessage(returnData);
        return returnData;
    }
    
    public ProjectRequestDO getProjectRequestData(ObjectKey id)
                    throws  NoSuchObjectException
    {
        // The id is cast to RequestKey, so any other ObjectKey subtype fails with
        // ClassCastException.
        RequestDO requestData = requestApprovalService.getRequestData((RequestKey) id);
        ProjectRequestDO returnData = null;
        try
        {
            returnData = extractProjectRequestFromRequest(requestData);
        }
        catch (InvalidUsernameException e)
        {
            // A request whose creator or last modifier cannot be resolved is deleted and then
            // reported as not found, so later calls for the same id also fail.
            requestApprovalService.deleteRequest(requestData.getId());
            throw new NoSuchObjectException(id.getGuid());
        }
        return returnData;
    }

    @SuppressWarnings("unchecked")
    public ProjectRequestList listProjectRequests()
    {
        // Only project-type requests in the Pending status are listed, so approved or rejected
        // ones never appear.
        Collection requestDOList = requestApprovalService.listRequests(
                ProjectType.getType().getTypeString(), "Pending");
        ProjectRequestList resultList = new ProjectRequestList();
        // These six column names correspond to the six properties set on each row below.
        resultList.setColumnNames(new String[]{"id", "title", "description",
                "createdByUsername", "createdByFullName", "createdDate"});

        Iterator it = requestDOList.iterator();

        while(it.hasNext()) 
        {
            ProjectRequestRow request = new ProjectRequestRow();
            
            RequestDO requestDO = (RequestDO) it.next();
            NamedValues requestData = requestDO.getRequestData();
            String createdByUsername = requestDO.getCreatedBy();
            User createdByUserDO = null;
            try
            {
                // Only the creator is resolved here, through the cached lookup; unlike
                // extractProjectRequestFromRequest, the last modifier is not checked.
                createdByUserDO = userService.getUserPOJOUsingCache(createdByUsername);
            }
            catch (InvalidUsernameException e)
            {
                // the creator no longer exists, so drop the request
                try {
                    // A failed delete is escalated as a system error, which aborts the whole
                    // listing rather than just skipping the row.
                    requestApprovalService.deleteRequest(requestDO.getId());
                } catch (NoSuchObjectException ex) {
                    throw new SfSystemException(ex);
                }
                // Skipping the row keeps the rest of the listing intact.
                continue;
            }

            request.setId(requestDO.getId());
            request.setCreatedByUsername(createdByUsername);
            request.setCreatedByFullName(createdByUserDO.getFullName());
            request.setCreatedDate(requestDO.getCreatedDate());
            request.setTitle(requestData.get(REQUEST_TITLE));
            request.setDescription(requestData.get(REQUEST_DESCRIPTION));

            resultList.add(request);
        }
        return resultList;
    }

    public int getPendingProjectRequestsCount()
    {
        // This uses the same type and Pending filter as listProjectRequests. The listing can still
        // return fewer rows, because it drops requests whose creator is gone.
        return requestApprovalService.getRequestsCount(ProjectType.getType().getTypeString(), "Pending");
    }

    /**
     * Fails with NoSuchObjectException before anything is created when the request or its users
     * cannot be resolved. The project is created first and the request is marked approved only
     * afterwards, so a creation failure leaves the request pending. The templateId argument, not
     * the template id stored in the request, chooses the creation path.
     */
    public ProjectDO approveProjectRequest(ObjectKey requestId, String comment,
            ProjectKey templateId)
            throws NoSuchObjectException, RBACPermissionDeniedException,
            ObjectAlreadyExistsException, BadParameterException,
            InvalidRequestStateException, InvalidNameException, ApplicationTemplatingException
    {
        ProjectRequestDO projectData = getProjectRequestData(requestId); 

        ProjectPath parentPath = projectData.getParentPath();
        String projectName = projectData.getName();
        String projectTitle=projectData.getTitle();
        String projectDescription= projectData.getDescription();
        
        // The stored name is lowercased before creation; for example, a requested name MyProj
        // becomes the project myproj.
        if(projectName != null){
            projectName = projectName.toLowerCase();
        }
        
        ProjectDO projectDO=null;
        try
        {
            if(templateId == null){
                // Without a template, the project is created under the parent path stored with the
                // request.
                Project parent = projectHelper.getProjectLocal(parentPath);
                projectDO = projectHelper.createProject(parent, projectName, projectTitle, projectDescription,projectData.getCreatedByUsername());
            }else{
                Map<String, String> paramStore = new HashMap<String, String>();
                // The template path is given no parent path; instead, the request GUID is passed
                // under requestKey in the parameter map.
                paramStore.put("requestKey", requestId.getGuid());
                projectDO = templateService.createProjectFromTemplate(templateId, 
                        projectName, projectTitle, projectDescription, projectData.getCreatedByUsername(),
                        paramStore);
            }

        }
        catch (InvalidUsernameException e)
        {
            throw new SfSystemException(e);
        } catch (ApplicationTemplatingException e) {
            // Rethrown unchanged so it reaches the caller as declared rather than being wrapped.
            throw e;
        }
        
        // The request is approved using the id read back from the stored request, cast to
        // RequestKey.
        requestApprovalService.approveRequest((RequestKey)projectData.getId(), comment);
        // Maps the project's access level to the word passed to the email template. All users
        // gives public, members gives private and unrestricted gives gated; any other level keeps
        // the default, private.
        String projectAccess = "private";
        Integer projectAccessLevel = accessControlService.getProjectAccessLevel(projectDO.key());
        if(projectAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_ALL))
            projectAccess="public";
        else if(projectAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER))
            projectAccess="private";
        else if(projectAccessLevel.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED))
            projectAccess="gated";
        HashMap context = new HashMap();
        context.put("comment", comment);
        context.put("project", projectDO);
        context.put("projectAccess", projectAccess);
        UserDO createdByUserDO;
        try
        {
            // The creator is resolved again here, after the project exists and the request is
            // approved, so a lookup failure now is raised after the approval has already happened.
            createdByUserDO = userService.getUserData(
                        projectData.getCreatedByUsername(), false, false);
        }
        catch (InvalidUsernameException e1)
        {
            throw new SfSystemException(e1);
        }
        try
        {
            // A disabled email template is ignored, so approval still returns the project without
            // sending a notification.
            messagingService.sendTemplatedSystemEmail(createdByUserDO,
                        "project_approve_pending", context);
        }
        catch (TemplateDisabledException e)
        {
            // ignore it
        }
        return projectDO;
    }

    public void rejectProjectRequest(ObjectKey requestId, String comment)
                    throws  NoSuchObjectException,
                            RBACPermissionDeniedException,
                            InvalidRequestStateException{
        // The creator is looked up through a user service obtained from NewServiceLookupUtil, not
        // the injected one. The result is converted to a UserDO for the messaging service.
        com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        ProjectRequestDO projectData = getProjectRequestData(requestId);
        
        // The request is marked rejected before the creator lookup and the email, so a failure in
        // either one comes after the rejection is recorded.
        requestApprovalService.rejectRequest((RequestKey)projectData.getId(), comment);
        HashMap context = new HashMap();
        context.put("comment", comment);
        context.put("project", projectData);
        UserDO createdByUserDO = null;
        try
        {
            createdByUserDO = UserDataConverter.convertToUserDO(
                        userService.getUserData(
                                    projectData.getCreatedByUsername(), new String[0]));
        }
        catch (InvalidUsernameException e1)
        {
            throw new SfSystemException(e1);
        }
        try
        {
            messagingService.sendTemplatedSystemEmail(createdByUserDO,
                        "project_reject_pending", context);
        }
        catch (TemplateDisabledException e)
        {
            // ignore it
        }
    }

    /**
     * Both the creator and the last modifier must resolve through the cached user lookup. If
     * either fails, InvalidUsernameException is thrown; callers turn it into a system error, or
     * into a delete followed by a not-found error.
     */
    private ProjectRequestDO extractProjectRequestFromRequest(RequestDO requestData) 
        throws InvalidUsernameException
    {
        User createdBy = userService.getUserPOJOUsingCache(requestData.getCreatedBy());
        User lastModifiedBy = userService.getUserPOJOUsingCache(requestData.getLastModifiedBy());
        ProjectRequestDO projectRequestData = new ProjectRequestDO();
        projectRequestData.setId(requestData.key());
        projectRequestData.setCreatedByUsername(createdBy.getUsername());
        projectRequestData.setCreatedByFullName(createdBy.getFullName());
        projectRequestData.setDateCreated(requestData.getCreatedDate());
        projectRequestData.setLastModifiedByUsername(lastModifiedBy.getUsername());
        projectRequestData.setLastModifiedByFullName(lastModifiedBy.getFullName());
        projectRequestData.setDateLastModified(requestData.getLastModifiedDate());
        projectRequestData.setStatus(requestData.getRequestStatus());
        NamedValues resultData = requestData.getRequestData();
        projectRequestData.setDescription(resultData.get(REQUEST_DESCRIPTION));
        projectRequestData.setTitle(resultData.get(REQUEST_TITLE));
        // Rebuilds the parent path from the path string stored when the request was created.
        projectRequestData.setParentPath(new ProjectPath(resultData.get(REQUEST_PARENT_PATH)));
        projectRequestData.setName(resultData.get(REQUEST_PROJECT_NAME));
        // Integrated application parameters are collected only when a template id is stored, which
        // matches createProjectRequest storing them only in that case.
        if (resultData.get(REQUEST_TEMPLATE_ID) != null)
        {
            projectRequestData.setTemplateId(new ProjectKey(resultData.get(REQUEST_TEMPLATE_ID)));
        
            // collect integrated application parameters
            NamedValue otherParams[] = resultData.toAlphabetizedArray();
            HashMap integratedAppParams = new HashMap();
            
            for (int i = 0; i < otherParams.length; i++) 
            {
                NamedValue thisParam = otherParams[i];
                // Any stored name that contains the substring ia_plug anywhere is kept. None of
                // the field keys above contain it, so they are never copied here.
                if (thisParam.getName().indexOf("ia_plug") != -1) 
                {
                    integratedAppParams.put(thisParam.getName(), thisParam.getValue());
                }
            }
            projectRequestData.setIntegratedAppParams(integratedAppParams);
        }
        return projectRequestData;
    }

    private void sendPendingProjectMessage(ProjectRequestDO projectData)
    {
        UserList notifyList = null;
        // Recipients are the users holding the site-wide project admin permission on the root
        // project. The configured notify-site-admins setting is passed into the lookup, and the
        // other flags are fixed values.
        ProjectKey rootProjectId = projectHelper.getProjectKey(ProjectPath.ROOT_PROJECT_PATH); 
        // users holding the site-wide project admin permission on the root project
        try
        {
            notifyList = accessControlService.listUsersWithPermissionOnObject(rootProjectId,
                        ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN, false,
                        configurationHelperBean
                                    .getConfiguration().getNotifySiteAdminsForSiteActivities(), false, false, true, false);
        }
        catch (NoSuchObjectException e)
        {
            // A lookup failure is only logged, so request creation still succeeds and the email
            // call receives notifyList as null.
            logger.error(e.getMessage(), e);
          
        }
        HashMap context = new HashMap();
        context.put("project", projectData);
        // The request GUID is added to the context on its own, next to the full request object.
        context.put("requestId", projectData.getId().getGuid());
        try
        {
            messagingService.sendSystemEmail(notifyList,
                        "project_create_pending", context);
        }
        catch (TemplateDisabledException e)
        {
            // ignore it
        }
    }
}
