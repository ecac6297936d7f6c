/*
 * Runs as a Quartz job that emails a templated alert for each overdue task row returned by
 * OverdueTaskAlertQuery. execute opens a system-user transaction and looks up the task, core,
 * user, RBAC and messaging services once. For each alert row it then gathers recipient user GUIDs
 * from the assignee, the role's users and group members, an explicit id list and the creator, as
 * the row's flags allow. Project data comes through getProjectDO, which caches by project key for
 * the rest of one run. The transaction context is cleared in the finally block whether the loop
 * finishes, breaks or throws.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.group.GroupMemberRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.OverdueTaskAlertList;
import com.jalvinex.sf.server.services.taskmgr.OverdueTaskAlertRow;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Keeps no instance fields, so each execute call works only on locals and the static logger.
 */
public class TaskOverdueJob implements Job, Serializable
{
    private static final long serialVersionUID = -3611632179763944965L;
    
    private static Logger smLogger = Logger.getLogger(TaskOverdueJob.class);        
    
    /**
     * A runtime failure from the query or the service lookups propagates after the transaction is
     * cleared; failures of the per-alert lookups caught below only affect that alert.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // Create transaction:
        TransactionUtil.createSystemUserTransaction();
        
        try
        {
            if (smLogger.isDebugEnabled()) smLogger.debug("TaskOverdueJob.execute start"); 
            // The alert rows are loaded once, inside the new transaction, before any service is
            // looked up.
            OverdueTaskAlertList taskAlerts = OverdueTaskAlertQuery.execute();
            
            // Task Service
            TaskService taskService = ServiceUtil.getTaskService();
            
            // Core Service
            CoreService coreService = ServiceUtil.getCoreService();
            
            // User Service
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            
            // RBAC Service
            RBACService rbacService = ServiceUtil.getRBACService();
        
            // Messaging Service
            MessagingService messagingService = ServiceUtil.getMessagingService();            
            
            // Need this nobody user key to avoid sending mail to Nobody
            UserKey nobodyUserKey = new UserKey(userService.getNobodyUserData(new String[0]).getId());            
            
            // Cache Project DOs
            Map projectDOCache = new HashMap();
            
            // Each row is one alert for one task; recipients are collected in a fresh set per row,
            // so ids never carry over from one alert to the next.
            for (Iterator iter = taskAlerts.iterator(); iter.hasNext(); )
            {
                OverdueTaskAlertRow row = (OverdueTaskAlertRow) iter.next();
				boolean sendToRole = row.getSendToRole();
				boolean sendToUsers = row.getSendToUsers();
				boolean sendToCreator = row.getSendToCreator();				
                // Holds GUID strings, so a user reached through several sources, such as assignee,
                // role member and creator, is mailed once.
                Set userIds = new HashSet();
				
				// Get the project of the current alert; skip the alert if it is gone.
                ProjectDO projectDO;
                // A missing project skips only this alert; a failed lookup is not cached, so later
                // rows of the same project try it again.
                try {
                    projectDO = getProjectDO(row.getProjectId(), projectDOCache, coreService);
				} catch (NoSuchObjectException e)
				{
				    continue;
				}
                
                // Add Assigned To, if nobody is not assigned.
                if (row.getAssignedToId() != null && !nobodyUserKey.equals(row.getAssignedToId()))
                {
	                userIds.add(row.getAssignedToId().getGuid());
                }
                
                // Generate Role Mail Lists, if any
				if (sendToRole && row.getRoleId() != null)
				{					
					// Direct members of the role are added first; member rows without a user id
					// are skipped.
					RoleUserList roleUsers = rbacService.getUsers(new RoleKey(row.getRoleId()), new UserSessionKey[0]);
					for (Iterator teamRoleIterator = roleUsers.iterator(); teamRoleIterator.hasNext(); )
					{
						RoleUserRow teamRoleUserRow = (RoleUserRow) teamRoleIterator.next();
						if (teamRoleUserRow.getId() != null)
						{
	                        // Add the role user to the notification list.
			                userIds.add(teamRoleUserRow.getId().getGuid());
						}
					}
					
					// Users reached through groups assigned to the role are added as well, with
					// repeats dropped.
					GroupMemberList roleGroupUsers = rbacService.getRoleGroupUsers(new RoleKey(row.getRoleId()), new UserSessionKey[0]);
					for (Iterator roleGroupUsersItr=roleGroupUsers.iterator(); roleGroupUsersItr.hasNext();)
					{
						GroupMemberRow roleGroupUser = (GroupMemberRow) roleGroupUsersItr.next();
						if (roleGroupUser.getId() != null && !userIds.contains(roleGroupUser.getId().getGuid()))
						{
							userIds.add(roleGroupUser.getId().getGuid());
						}
					}
				}
								
                if (sendToUsers && row.getUserIds() != null)
                {
	                // Splits on both commas and spaces, so "a, b,c" yields a, b and c, with no
	                // empty tokens; these ids are added as given, without the nobody check used
	                // for the assignee.
	                StringTokenizer st = new StringTokenizer(row.getUserIds(), ", ");
	                while (st.hasMoreTokens())
	                {
	                	String userId = st.nextToken();
	                	userIds.add(userId);
	                }
                }
				
				// Add "Created By" to the list as well.
				if (sendToCreator && row.getCreatorId() != null)
				{
					userIds.add(row.getCreatorId().getGuid());		
				}
				
				// Send the email if needed.
				if (!userIds.isEmpty())
				{
				    try
					{
                        // A single lookup resolves every collected GUID at once through an IN
                        // filter on the user id.
                        UserList users = ServiceUtil.getUserService().listUsers(StringFilter.newInFilter(UserListFilter.ID, (String[]) userIds.toArray(new String[0])), false, new UserSessionKey[0]);
					    Map model = new HashMap();
					    // The task is read so its folder can be fetched; project, folder, item and
					    // alert are the model keys handed to the overdue_task_alert template.
					    TaskDO task = taskService.getTaskData(row.getTaskId(), false, new UserSessionKey[0]);
					    FolderDO folder = coreService.getFolderData(task.getFolderId(), new UserSessionKey[0]);
                        
					    model.put("project", projectDO);
					    model.put("folder", folder);
                        model.put("item", task);					    
					    model.put("alert", row);                        
                        
					    // If the template is disabled, the catch below breaks out of the whole
					    // loop, so no later alert in this run is mailed.
					    messagingService.sendTemplatedSystemEmail(users, "overdue_task_alert", model, null, new UserSessionKey[0]);
					}
					catch (NoSuchObjectException exception)
					{
					    // A NoSuchObjectException from any of these lookups is logged, and the
					    // loop goes on to the next alert.
					    smLogger.error("Failed to get folder data", exception);
					}
					catch (SearchQuerySyntaxException exception)
					{
					    // Ignored; the filter only matches user ids.
					}
                    catch (TemplateDisabledException exception)
                    {
                        // no more messages can be sent 
                        break;
                    }
				}
            }
        }
        finally
        {
            // Runs even when an alert throws, so the transaction context created at the start of
            // execute is always cleared.
            TransactionUtil.clearTransactionContext();
            if (smLogger.isDebugEnabled()) smLogger.debug("TaskOverdueJob.execute end"); 
        }
    }

    /**
     * Calls the core service only the first time an id is seen; for example, ten alerts in one
     * project cost a single getProjectData call. The cache lives only as long as the map passed in
     * from execute.
     */
    private ProjectDO getProjectDO(ProjectKey id, Map projectDOCache, CoreService coreService)
		throws NoSuchObjectException
    {
        ProjectDO project = (ProjectDO) projectDOCache.get(id);

        if (project == null)
        {
            project = coreService.getProjectData(id, new UserSessionKey[0]);
            projectDOCache.put(id, project);
        }

        return project;
    }    
}
