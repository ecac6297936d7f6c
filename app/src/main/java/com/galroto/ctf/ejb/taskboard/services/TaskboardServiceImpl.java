package com.galroto.ctf.ejb.taskboard.services;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.interceptor.LicenseInterceptor;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * EJB implementation spec {@code TaskboardService}.
 * 
 * 
 */
@Singleton
@Local(TaskboardService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors({SessionContextInterceptor.class, LicenseInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TaskboardServiceImpl implements TaskboardService {

    @Inject
    private TaskboardHelper taskboardHelper;

    @Inject
    private TransactionService transactionService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private com.galroto.ctf.access.service.AccessControlService licenseAccessControlService;

    @ExcludeClassInterceptors
    public void start() throws SfApplicationException {
        try {
            transactionService.setBypassingMonitoring(true);
        } finally {
            transactionService.setBypassingMonitoring(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    // TODO Issue - Needs to add user access check
    @RequiredLicenseTypes({LicenseType.ALM, LicenseType.TRACKERS})
    public TaskboardPreference createTaskboardPreference(String projectId, String taskTrackerId, String taskEffortField,
            Map<String, String> backlogTrackerDetail, List<String> taskboardStatuses, String... userSessionKey)
            throws InvalidProjectException, InvalidTrackerException, InvalidTrackerStatusException,
            InvalidTrackerEffortException, InvalidTaskboardPreferenceException, TaskboardNotConfiguredException,
            PermissionDeniedException {

        // TODO to implement accessControlService.checkPermission
        return taskboardHelper.createTaskboardPreference(projectId, taskTrackerId, taskEffortField,
                backlogTrackerDetail, taskboardStatuses);
    }

    
    /**
     * {@inheritDoc}
     */
    public TaskboardPreference getTaskboardPreferenceByProjectId(String projectId, String... userSessionKey)
            throws InvalidProjectException, TaskboardNotConfiguredException {
        return this.getTaskboardPreferenceByProjectId(projectId, true, new String[] {});
    }
    
    /**
     * {@inheritDoc}
     */
    // TODO Issue - Needs to add user access check
    @Override
    public TaskboardPreference getTaskboardPreferenceByProjectId(String projectId, boolean verifyLicense,
    		String... userSessionKey)
            throws InvalidProjectException, TaskboardNotConfiguredException {
        if (verifyLicense){
            this.verifyUserLicense();
        }
        return taskboardHelper.getTaskboardPreferenceByProjectId(projectId);

    }
    
    /**
     * {@inheritDoc}
     */
    // TODO Issue - Needs to add user access check
    public void setTaskboardPreference(TaskboardPreference taskboardPreference, String... userSessionKey)
            throws NoSuchObjectException {
    	this.setTaskboardPreference(taskboardPreference, true, new String[] {});
    }

    /**
     * Sets the given taskboard preference, verifying the user license only when requested
     */
    @Override	
    public void setTaskboardPreference(TaskboardPreference taskboardPreference, boolean verifyLicense, 
    		String... userSessionKey) throws NoSuchObjectException {
        if (verifyLicense){
            this.verifyUserLicense();
        }
    	    // - we are assuming taskboardPreference is valid.
    	    taskboardHelper.setTaskboardPreference(taskboardPreference);
    }

    /**
     * Creates/Updates taskboard preference for the given project id
     * 
     * @param projectId
     *            Project Id
     * @param taskTrackerId
     *            Task tracker Id used to create task artifacts
     * @param taskEffortField
     *            Task effort field Id to be used on task tracker
     * @param backlogTrackerDetail
     *            backlog tracker (tracker Id -- effort field Id) details to be used on taskboard
     * @param taskboardStatuses
     *            task statuses to be used on the task
     * @throws InvalidProjectException
     * @throws InvalidTrackerStatusException
     * @throws InvalidTrackerEffortException
     * @throws InvalidTrackerException
     * @throws InvalidTaskboardPreferenceException
     * @throws TaskboardNotConfiguredException
     */
    // TODO Issue - Needs to add user access check
    @RequiredLicenseTypes({LicenseType.ALM, LicenseType.TRACKERS})
    public void setTaskboardPreference(String projectId, String taskTrackerId, String taskEffortField,
            Map<String, String> backlogTrackerDetail, List<String> taskboardStatuses, String... userSessionKey)
            throws NoSuchObjectException, InvalidTrackerException, InvalidProjectException,
            InvalidTrackerEffortException, InvalidTrackerStatusException, InvalidTaskboardPreferenceException,
            TaskboardNotConfiguredException, PermissionDeniedException {

        // TODO to implement accessControlService.checkPermission

        taskboardHelper.setTaskboardPreference(projectId, taskTrackerId, taskEffortField, backlogTrackerDetail,
                taskboardStatuses);
    }

    /**
     * This method is to copy taskboard preference from source projectKey to target project key
     * 
     * @param sourceProjectKey
     *            Project key from which taskboard details are copied
     * @param targetProjectKey
     *            Project key for which taskboard details are to be copied
     * @throws InvalidProjectException
     *             If target project has task or backlog tracker which doesn't exists
     * @throws InvalidTrackerException
     *             If tracker is null
     * @throws InvalidTrackerEffortException
     *             If tracker effort not found
     * @throws TaskboardNotConfiguredException
     *             if taskboard is not set up yet
     * @throws InvalidTrackerStatusException
     *             if tracker status not found
     */
    @RequiredLicenseTypes({LicenseType.ALM, LicenseType.TRACKERS})
    public void copyTaskBoardPreference(ProjectKey sourceProjectKey, ProjectKey targetProjectKey,
            String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException, InvalidTrackerEffortException,
            InvalidTrackerException, InvalidTaskboardPreferenceException, TaskboardNotConfiguredException,
            InvalidTrackerStatusException {

        taskboardHelper.copyTaskBoardPreference(sourceProjectKey, targetProjectKey);
    }

    /**
     * This method is returns taskboard preference count for the given project id
     * 
     * 
     * @param projectId
     *            Project Id to get taskboard count
     * @return the taskboard count
     */
    public int getTaskBoardCount(String projectId, String... userSessionKey) {
        return taskboardHelper.getTaskBoardCount(projectId);
    }
    
    /**
     * Verify the user has license to access the service
     */
    private void verifyUserLicense(){
    	Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
    	requiredLicenseSet.add(LicenseType.ALM);
    	requiredLicenseSet.add(LicenseType.TRACKERS);
    	
        if (!this.licenseAccessControlService.hasRequiredLicense(requiredLicenseSet, 
        		new UserSessionKey[] {})){
            throw new SfSystemException("User does not have permission to perform this action");
        }
    }

}
