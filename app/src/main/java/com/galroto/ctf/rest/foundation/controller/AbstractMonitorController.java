/*
 * Subscribes and unsubscribes a user to monitoring of objects, singly or in batches, for the REST
 * controllers that extend it. Each object id is resolved to a key and a path through the core
 * service. View permission is checked for the subscriber and, when someone else acts for them, for
 * the acting user too. The monitoring service then creates or deletes the subscription only when
 * its current state differs. A project id also fans out to the project's top-level application
 * folders named in the static set, and batch calls sort ids into succeeded and invalid sets when
 * an item is missing or denied.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InactiveFeatureException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.foundation.entities.GetMonitorItemsEntity;
import com.galroto.ctf.rest.foundation.entities.ListMonitorEntity;
import com.galroto.ctf.rest.foundation.entities.MonitorItemsEntity;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseManagementApplication;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiApplication;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * This class is responsible for monitoring and unmonitoring items
 */
public abstract class AbstractMonitorController extends FoundationController {
  
  /** monitoringService */
  @Inject
  protected MonitoringService               monitoringService;

  /** teamService */
  @Inject
  protected TeamService                     teamService;

  /** discussionService */
  @Inject
  protected DiscussionService               discussionService;

  /** documentService */
  @Inject
  protected DocumentService                 documentService;

  /** rootApplicationsForProject */
  private static Set<String>                rootApplicationsForProject = new HashSet<String>();

  static {
    // Folder names of the application folders directly under a project root. monitorProject and
    // unmonitorProject compare each child folder's path against this set, so a root child whose
    // path is not one of these names is skipped.
    rootApplicationsForProject.add(TrackerApplication.getApplicationFolderName());
    rootApplicationsForProject.add(TaskMgrApplication.getApplicationFolderName());
    rootApplicationsForProject.add(ScmApplication.getApplicationFolderName());
    rootApplicationsForProject.add(FrsApplication.getApplicationFolderName());
    rootApplicationsForProject.add(DocManApplication.getApplicationFolderName());
    rootApplicationsForProject.add(WikiApplication.getApplicationFolderName());
    rootApplicationsForProject.add(DiscussionApplication.getApplicationFolderName());
    rootApplicationsForProject.add(ReleaseManagementApplication.getApplicationFolderName());
  }

  /**
   * Fetches the user's subscriptions that match the filter in one service call, then passes them
   * with the offset, count and entity version to the entity builder that produces the response.
   */
  protected ListMonitorEntity listMonitoringSubscription(UserDO userDO, FilterCombiner filterCombiner, int offset,
      int count, int entityVersion, UserSessionKey sessionKey) throws com.galroto.ctf.base.SfApplicationException {
    MonitoringSubscriptionList monitoringList = monitoringService.getMonitoringSubscriptionsByUser(userDO
        .getUsername(), filterCombiner, false, new UserSessionKey[] { sessionKey });
    return ListMonitorEntity.fromMonitoringRow(monitoringList, userDO.getUsername(), offset, count, entityVersion);
  }

  /**
   * Subscribes userDO to the object, with currentUser as the acting user; a null currentUser means
   * the subscriber acts alone. For a project key, the project's application folders are subscribed
   * first and the project itself after them. A permission failure for either user throws before
   * anything is created, and an existing subscription is left as it is, so repeated calls add
   * nothing.
   */
  protected void monitorObject(String objectId, UserDO userDO, UserDO currentUser, UserSessionKey sessionKey)
      throws SfApplicationException {

    String username = userDO.getUsername();

    ObjectKey objectKey = coreService.getObjectKey(objectId, new UserSessionKey[] { sessionKey });
    if (objectKey instanceof ProjectKey) {
      // monitorProject swallows permission denials on single folders, so the project's own
      // subscription below still goes ahead.
      monitorProject(objectKey.getGuid(), userDO, currentUser, sessionKey);
    }

    Path objectPath = coreService.getObjectPath(objectKey, new UserSessionKey[] { sessionKey });

    // The acting user is checked first when they differ from the subscriber, so one user can only
    // add another to objects both of them can see.
    if (currentUser != null && !StringUtil.isEqual(username, currentUser.getUsername())) {
      validatePermission(currentUser.getUsername(), objectKey, objectPath, sessionKey);
    }

    validatePermission(username, objectKey, objectPath, sessionKey);

    // Creating only when no subscription exists keeps a second call from adding a duplicate.
    if (!isObjectMonitored(username, objectPath, objectKey, sessionKey)) {
      monitoringService.createMonitoringSubscription(objectPath, objectKey, username, new UserSessionKey[] { sessionKey });
    }
  }

  /**
   * Entry point for a single object. It always checks the setting for removing other users and
   * starts a fresh project-admin cache. The batch path instead shares both across its items.
   */
  protected boolean unmonitorObject(String objectId, UserDO forUser, UserDO currentUser, UserSessionKey sessionKey)
      throws com.galroto.ctf.base.SfApplicationException {
    Map<String, Boolean> prjAdminCache = new HashMap<String, Boolean>();
    return unmonitorObject(objectId, forUser, currentUser, true, prjAdminCache, sessionKey);
  }

  /**
   * Returns true only when a subscription existed and was deleted, and false when the user was not
   * subscribed. Removing someone else needs the site setting to be on, checked only when
   * checkConfig is set. The acting user must also be admin of the object's project, and a null
   * currentUser counts as acting for oneself.
   */
  private boolean unmonitorObject(String objectId, UserDO forUser, UserDO currentUser, boolean checkConfig,
      Map<String, Boolean> prjAdminCache, UserSessionKey sessionKey) throws com.galroto.ctf.base.SfApplicationException {
    boolean isForCurrentUser = (currentUser == null || StringUtil.isEqual(forUser.getUsername(), currentUser
        .getUsername()));
    if (checkConfig && !isForCurrentUser && !isUserMonitoringRemoveEnabled(sessionKey)) {
      throw new InactiveFeatureException("Removing other users from monitoring list is disabled");
    }

    String username = forUser.getUsername();
    ObjectKey objectKey = coreService.getObjectKey(objectId, new UserSessionKey[] { sessionKey });
    
    // Admin results are memoized per project guid in prjAdminCache, so a batch over many objects
    // of one project checks the permission only once.
    if (!isForCurrentUser && !isProjectAdmin(prjAdminCache, objectKey, currentUser, sessionKey)) {
      throw new RBACPermissionDeniedException("You need to be a project administrator to remove users from monitoring");
    }

    if (objectKey instanceof ProjectKey) {
      // The project's application folders are unsubscribed through the public overload, which
      // gives each folder its own fresh admin cache and configuration check. The project's own
      // subscription is removed below.
      unmonitorProject(objectId, forUser, currentUser, sessionKey);
    }

    Path objectPath = coreService.getObjectPath(objectKey, new UserSessionKey[] { sessionKey });
    if (isObjectMonitored(username, objectPath, objectKey, sessionKey)) {

      monitoringService.deleteMonitoringSubscription(objectKey, username, new UserSessionKey[] { sessionKey });
      return true;
    }
    return false;
  }

  private boolean isObjectMonitored(String userName, Path path, ObjectKey key, UserSessionKey sessionKey)
      throws InvalidUsernameException {
    return monitoringService.isObjectMonitoredByUser(userName, path, key, new UserSessionKey[] { sessionKey });
  }

  /**
   * Picks the check by key type. A document review is checked through the key and path of the
   * document it reviews. Every key other than a review, including a planning folder, goes through
   * the view operation from getViewOperation on its own path. A planning folder must also have
   * view on its project's tracker application folder. The method throws on denial and returns
   * normally otherwise.
   */
  protected void validatePermission(String username, ObjectKey objectKey, Path path, UserSessionKey sessionKey)
      throws SfApplicationException {
    if (objectKey instanceof PlanningFolderKey) {
      verifyViewPermissionForPlanningFolder(username, (PlanningFolderKey) objectKey, sessionKey);
    }
    if (objectKey instanceof DocumentReviewKey) {
      verifyViewPermissionForDocumentReview(username, (DocumentReviewKey) objectKey, sessionKey);
    } else {
      checkPermission(username, getViewOperation(username, objectKey, path, sessionKey), path, sessionKey);
    }
  }

  /**
   * Discussion objects in a private forum need the matching private-view operation. Every other
   * case, including posts, topics and forums in a public forum, falls back to the type's operation
   * named view.view. The forum path comes from walking up the object path: a post's item path sits
   * in a topic folder whose parent is the forum, a topic folder's parent is the forum, and a forum
   * uses its own path.
   */
  private Operation getViewOperation(String username, ObjectKey objKey, Path objPath, UserSessionKey sessionKey)
      throws SfApplicationException {
    Operation op = null;
    if (objKey instanceof PostKey || objKey instanceof TopicKey || objKey instanceof ForumKey) {
      FolderPath forumPath = null;
      if (objKey instanceof PostKey) {
        forumPath = ((ItemPath) objPath).getFolderPath().getParentFolderPath();
      }
      if (objKey instanceof TopicKey) {
        forumPath = ((FolderPath) objPath).getParentFolderPath();
      }
      if (objKey instanceof ForumKey) {
        forumPath = (FolderPath) objPath;
      }
      ForumDO forumDo = discussionService.getForumData(forumPath, new UserSessionKey[] { sessionKey });
      if (forumDo.getPrivateForum()) {
        if (objKey instanceof PostKey) {
          op = PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST;
        }
        if (objKey instanceof TopicKey) {
          op = TopicType.CATEGORY_VIEW.VIEW_PRIVATE_TOPIC;
        }
        if (objKey instanceof ForumKey) {
          op = ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM;
        }
      }
    }
    if (op == null) {
      op = objKey.getObjectType().findOperationByName("view.view");
    }
    return op;
  }

  /**
   * Checks a planning folder at the tracker application folder of its project rather than at its
   * own path. The project key is resolved, its path gives the tracker folder, and view on that
   * folder is required.
   */
  private void verifyViewPermissionForPlanningFolder(String username, PlanningFolderKey pfKey, UserSessionKey sessionKey)
      throws SfApplicationException {
    ProjectKey prjKey = getProjectKey(pfKey, sessionKey);
    ProjectPath prjPath = coreService.getProjectPath(prjKey, new UserSessionKey[] { sessionKey });
    Path path = TrackerApplication.getApplicationFolder(prjPath);

    checkPermission(username, prjPath, TrackerAppFolderType.CATEGORY_VIEW.VIEW, path, sessionKey);
  }

  /**
   * Loads the review, then the document version it refers to, and recurses into validatePermission
   * with the document's id and path. Access to a review therefore follows access to its document.
   */
  private void verifyViewPermissionForDocumentReview(String username, DocumentReviewKey key, UserSessionKey sessionKey)
      throws SfApplicationException {
    DocumentReviewDO review = documentService.getDocumentReviewData(key, new UserSessionKey[] { sessionKey });
    DocumentDO doc = documentService.getDocumentData(review.getDocumentVersionKey(), new UserSessionKey[] { sessionKey });

    validatePermission(username, doc.getId(), doc.getPath(), sessionKey);
  }

  /**
   * Each id is tried on its own. Missing objects and permission denials put the id in the invalid
   * set, while any other exception propagates and ends the batch. Because both results are sets,
   * an id listed twice appears only once.
   */
  protected GetMonitorItemsEntity monitorObjects(MonitorItemsEntity entity, UserDO userDO, UserDO currentUser,
      UserSessionKey sessionKey) throws SfApplicationException {
    Set<String> successId = new HashSet<String>();
    Set<String> invalidId = new HashSet<String>();

    for (String objectId : entity.getItems()) {
      try {
        monitorObject(objectId, userDO, currentUser, sessionKey);
        successId.add(objectId);
      } catch (NoSuchObjectException | PermissionDeniedException | RBACPermissionDeniedException e) {
        invalidId.add(objectId);
      }
    }
    return new GetMonitorItemsEntity(successId, invalidId);
  }

  protected GetMonitorItemsEntity unmonitorObjects(MonitorItemsEntity entity, UserDO userDO, 
      UserDO currentUser, UserSessionKey sessionKey) throws SfApplicationException {
    // The setting for removing other users is read only for the first item, because the finally
    // block sets the flag whatever the outcome. If the setting is off, the
    // InactiveFeatureException from the first item is not caught here, so it ends the batch.
    boolean isConfigChecked = false; 
    // One admin cache is shared by all items, so each project is checked once per batch.
    Map<String, Boolean> prjAdminCache = new HashMap<String, Boolean>();
    Set<String> successId = new HashSet<String>();
    Set<String> invalidId = new HashSet<String>();
    
    for (String objectId : entity.getItems()) {
      try {
        unmonitorObject(objectId, userDO, currentUser, !isConfigChecked, prjAdminCache, sessionKey);
        successId.add(objectId);
        isConfigChecked = true;
      } catch (NoSuchObjectException | PermissionDeniedException | RBACPermissionDeniedException e) {
        invalidId.add(objectId);
        isConfigChecked = true;
      } finally {
        isConfigChecked = true;
      }
    }
    return new GetMonitorItemsEntity(successId, invalidId);
  }

  /**
   * Resolves the project, lists the direct children of its root folder and subscribes the user to
   * each child whose path is a known application folder name. A permission denial on one folder
   * only leaves that folder unmonitored, while other exceptions propagate.
   */
  protected void monitorProject(String projectId, UserDO userDO, UserDO currentUser, UserSessionKey sessionKey)
      throws com.galroto.ctf.base.SfApplicationException {
    ProjectKey projectKey = getProjectKey(projectId, sessionKey);
    Project project = coreService.getProjectLocal(projectKey);

    Collection<Folder> rootFolder = coreService.getChildFolders(project.getRootFolder());
    for (Folder folder : rootFolder) {
      try {
        if (rootApplicationsForProject.contains(folder.getPath())) {
          monitorObject(folder.getId(), userDO, currentUser, sessionKey);
        }
      } catch (RBACPermissionDeniedException | PermissionDeniedException e) {
        // Do nothing. Don't monitor the obj
      }
    }
  }

  /**
   * Mirrors monitorProject for removal. Each folder goes through the public unmonitorObject, so
   * the configuration and project-admin checks run again for every folder.
   */
  protected void unmonitorProject(String projectId, UserDO userDO, UserDO currentUser, UserSessionKey sessionKey)
      throws com.galroto.ctf.base.SfApplicationException {
    ProjectKey projectKey = getProjectKey(projectId, sessionKey);
    Project project = coreService.getProjectLocal(projectKey);

    Collection<Folder> rootFolder = coreService.getChildFolders(project.getRootFolder());
    for (Folder folder : rootFolder) {
      try {
        if (rootApplicationsForProject.contains(folder.getPath())) {

          unmonitorObject(folder.getId(), userDO, currentUser, sessionKey);

        }
      } catch (RBACPermissionDeniedException | PermissionDeniedException e) {
        // Do nothing. Don't unmonitor the obj
      }
    }
  }

  /**
   * Reports whether userDO is subscribed. When a different acting user asks, that user must be
   * able to view the object, or the permission exception propagates. The subscriber's own view
   * access is not checked on this path.
   */
  protected boolean isObjectMonitored(UserDO userDO, UserDO currentUser, String objectId, UserSessionKey sessionKey)
      throws SfApplicationException {
    ObjectKey objectKey = coreService.getObjectKey(objectId, new UserSessionKey[] { sessionKey });
    Path objectPath = coreService.getObjectPath(objectKey, new UserSessionKey[] { sessionKey });

    String userName = userDO.getUsername();
    if (currentUser != null && !StringUtil.isEqual(userName, currentUser.getUsername())) {
      validatePermission(currentUser.getUsername(), objectKey, objectPath, sessionKey);
    }
    return isObjectMonitored(userDO.getUsername(), objectPath, objectKey, sessionKey);
  }

  /**
   * Dispatches on the exact, case-sensitive action string. Anything other than monitor or
   * unmonitor, for example Monitor, is rejected as invalid input on the action field.
   */
  protected GetMonitorItemsEntity monitorOrUnmonitorObjects(UserDO userDO, UserDO currentUser, String action,
      MonitorItemsEntity entity, UserSessionKey sessionKey) throws SfApplicationException {
    GetMonitorItemsEntity getEntity;
    switch (action) {
      case "monitor":
        getEntity = monitorObjects(entity, userDO, currentUser, sessionKey);
        break;
      case "unmonitor":
        getEntity = unmonitorObjects(entity, userDO, currentUser, sessionKey);
        break;
      default:
        throw new InvalidInputException("action", "Invalid action.");
    }
    return getEntity;
  }
  
  /**
   * Reads the flag from the site configuration held by the helper bean; the session key is not
   * used.
   */
  private boolean isUserMonitoringRemoveEnabled(UserSessionKey sessionKey) {
    ConfigurationDO cfgDo = configurationHelperBean.getConfiguration();
    return cfgDo.getUserMonitoringRemoveEnabled();
  }
  
  /**
   * Resolves the object's project, then caches whether the user holds the project admin operation
   * on it. A permission denial is stored as false instead of being thrown, while other failures
   * propagate and cache nothing. Example: removing another user from three items in one project
   * calls checkPermission once, and the next two items read the cached value.
   */
  private boolean isProjectAdmin(Map<String, Boolean> prjAdminCache, 
      ObjectKey key, UserDO user, UserSessionKey sessionKey) throws SfApplicationException {
    ProjectKey prjKey = getProjectKey(key, sessionKey); 
    String prjId = prjKey.getGuid();
    if (!prjAdminCache.containsKey(prjId)) {
      ProjectPath prjPath = coreService.getProjectPath(prjKey, new UserSessionKey[] { sessionKey });
      boolean isAdmin;
      try {
        checkPermission(user.getUsername(), prjPath, ProjectType.CATEGORY_ADMIN.ADMIN, prjPath, sessionKey);
        isAdmin = true;
      } catch (RBACPermissionDeniedException | PermissionDeniedException e) {
        isAdmin = false;
      }
      prjAdminCache.put(prjId, isAdmin);
    }
    return prjAdminCache.get(prjId);
  }
  
  /**
   * A project key maps to itself. A team key goes through the team service, called with the
   * session guid as a string, and returns the team's project id. Any other key is mapped by taking
   * the project part of its path and asking the core service for that project's key.
   */
  private ProjectKey getProjectKey(ObjectKey key, UserSessionKey sessionKey) throws SfApplicationException {
    if (key instanceof ProjectKey) {
      return (ProjectKey) key;
    } else if (key instanceof TeamKey) {
      Team team = teamService.getTeamData(key.getGuid(), new String[] { sessionKey.getGuid() });
      return new ProjectKey(team.getProjectId());
    } 
    Path path = coreService.getObjectPath(key, new UserSessionKey[] { sessionKey });
    ProjectPath prjPath = PathHelper.getProjectPath(path);
    return coreService.getProjectKey(prjPath, new UserSessionKey[] { sessionKey });
  }
}
