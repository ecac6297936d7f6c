package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.model.GuestMonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringTemplateLink;
import com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringTemplateLinkRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringTemplateLinkDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.MonitoringTemplateLinkKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.NoSuchObjectLocalException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class MonitoringHelperBean  {

    @Inject
	private MonitoringSubscriptionRepository monitoringSubscriptionRepository;
    @Inject
    private GuestMonitoringSubscriptionRepository guestMonitoringSubscriptionRepository;
    @Inject
    private MonitoringTemplateLinkRepository monitoringTemplateLinkRepository;
	@EJB
    private CoreService coreService;
	@EJB
    private MessagingService messagingService;
    @EJB
    private AuthenticationService authenticationService;
    @EJB
    private AccessControlService accessControlService;
    @EJB
    private DiscussionService discussionService;
    @EJB
    private UserService userService;

    private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);

    // Monitoring Subscription
    public boolean isObjectMonitoredByUser(String username, Path path, ObjectKey objectKey, int subscriptionType) throws InvalidUsernameException, NoSuchObjectException {
        // Only item, folder and project paths yield a project path for the permission checks
        // below. Any other Path type leaves it null and passes it on unchanged.
        ProjectPath projectPath = null;
        if (path instanceof ItemPath){
            projectPath = ((ItemPath)path).getProjectPath();
        } else if (path instanceof FolderPath){
            projectPath = ((FolderPath)path).getProjectPath();
        } else if (path instanceof ProjectPath){
            projectPath = ((ProjectPath)path);
        }
        List userSubscriptions = null;
        try{
            // The answer is true only for an active user who holds a subscription on this object
            // and passes the view check. The subscription type filter applies to folders only, and
            // teams skip both the status and permission checks.
            if (objectKey instanceof ItemKey){

                ItemType itemType = (ItemType) objectKey.getObjectType();
                Query query = new Query();
                MonitoringSubscriptionFields monitoringSubscriptionFields = new MonitoringSubscriptionFields();
                ItemFields itemFields = (((ItemExtensionFields) FieldsUtil.getFields(itemType.getFieldsClassName())).extensionItem());
                FieldElement subscriptionObjectKeyFieldElement = query.addMember(monitoringSubscriptionFields.objectKey(), "objectKey");
                FieldElement userNameFieldElement = query.addMember(monitoringSubscriptionFields.user().username(), "username");
                FieldElement itemIdFieldElement = query.addMember(itemFields.id(), "itemId");
                FieldElement projectPathFieldElement = query.addMember(itemFields.folder().project().path(), "projectPathString");
                FieldElement projectDeleted = query.addMember(itemFields.folder().project().deleted(), "projectDeleted");
                // The join keeps only subscriptions whose object key matches a row of this item
                // type's table, so the type's extension fields decide which table is searched.
                query.addWhere(new JoinClause(subscriptionObjectKeyFieldElement, itemIdFieldElement));
                query.addWhere(new EqualityClause(userNameFieldElement, 0, username));
                FieldElement userStatusElement = query.addMember(monitoringSubscriptionFields.user().status(), "user_status");
                query.addWhere(new EqualityClause(userStatusElement, 0,
                        UserStatus.ACTIVE.getValue()));
                query.addWhere(new EqualityClause(subscriptionObjectKeyFieldElement, 0, objectKey.getGuid()));
                // An item in a deleted project counts as not monitored. This branch checks the
                // project's deleted flag; the folder branch checks the folder's own deleted flag
                // instead.
                query.addWhere(new EqualityClause(projectDeleted, 0, QueryConstants.BOOLEAN_FALSE));
                query.addSelect(subscriptionObjectKeyFieldElement);
                query.setDistinct(true);

                // The view check is added to the query itself, so a user without view permission
                // gets no rows and the method returns false.
                Operation operation = itemType.findOperationByName("view.view");
                accessControlService.addPermissionCheckToQuery(query, FieldsUtil.getFields(objectKey.getObjectType().
                        getFieldsClassName()), projectPathFieldElement, projectPath, username, operation);

                userSubscriptions = query.selectSingle(null);
            } else if (objectKey instanceof FolderKey){
                FolderType folderType = (FolderType) objectKey.getObjectType();
                Query query = new Query();
                MonitoringSubscriptionFields monitoringSubscriptionFields = new MonitoringSubscriptionFields();
                FolderFields folderFields = null;
                // A folder type's fields class is either a FolderFields itself or an extension
                // wrapping one; both cases reach the same id, deleted and project fields.
                if (FieldsUtil.getFields(folderType.getFieldsClassName()) instanceof FolderFields){
                    folderFields = (FolderFields)(FieldsUtil.getFields(folderType.getFieldsClassName()));
                } else {
                    folderFields = (((FolderExtensionFields) FieldsUtil.getFields(folderType.getFieldsClassName())).extensionFolder());
                }
                FieldElement subscriptionObjectKeyFieldElement = query.addMember(monitoringSubscriptionFields.objectKey(), "objectKey");
                FieldElement userNameFieldElement = query.addMember(monitoringSubscriptionFields.user().username(), "username");
                FieldElement subscriptionTypeElement = query.addMember(monitoringSubscriptionFields.subscriptionType(), "subscriptionType");
                FieldElement folderIdFieldElement = query.addMember(folderFields.id(), "itemId");
                FieldElement folderDeletedElement = query.addMember(folderFields.deleted(), "folderDeleted");
                FieldElement projectPathFieldElement = query.addMember(folderFields.project().path(), "projectPathString");
                query.addWhere(new JoinClause(subscriptionObjectKeyFieldElement, folderIdFieldElement));
                query.addWhere(new EqualityClause(userNameFieldElement, 0, username));
                // -1 means any subscription type; any other value must match exactly.
                if (subscriptionType != -1){
                    query.addWhere(new EqualityClause(subscriptionTypeElement, 0, String.valueOf(subscriptionType)));
                }
                FieldElement userStatusElement = query.addMember(monitoringSubscriptionFields.user().status(), "user_status");
                query.addWhere(new EqualityClause(userStatusElement, 0, UserStatus.ACTIVE.getValue()));
                query.addWhere(new EqualityClause(subscriptionObjectKeyFieldElement, 0, objectKey.getGuid()));
                query.addWhere(new EqualityClause(folderDeletedElement, 0, QueryConstants.BOOLEAN_FALSE));
                query.addSelect(subscriptionObjectKeyFieldElement);
                query.setDistinct(true);

                Operation operation = null;
                // Discussion folders other than the application root need the forum's private flag
                // to pick the operation. Here path must be a FolderPath, or the cast fails.
                if (folderType.getApplicationName().equalsIgnoreCase("Discussion") && !folderType.getPrefix().equalsIgnoreCase("DiscussionApp")){
                    query.addWhere(new EqualityClause(folderDeletedElement, 0, QueryConstants.BOOLEAN_FALSE));
                    FolderKey folderKey = coreService.getFolderKey((FolderPath) path, new UserSessionKey[0]);
                    FolderDO  folderDO = coreService.getFolderData(folderKey, new UserSessionKey[0]);
                    FolderPath folderPath = null;
                    // A folder that holds posts is resolved through its parent folder before the
                    // forum lookup.
                    if (folderDO.getContainedType().getTypeString().equalsIgnoreCase("Discussion.Post")){
                        folderPath = coreService.getFolderData(folderDO.getParentFolderId(), new UserSessionKey[0]).getPath();
                    } else {
                        folderPath = folderDO.getPath();
                    }
                    ForumDO forumDO  = discussionService.getForumData(folderPath, new UserSessionKey[0]);
                    // Private forums and topics each need their own view operation; public ones
                    // and other discussion folders use plain view.
                    if(forumDO.getPrivateForum() && FieldsUtil.getFields(folderType.getFieldsClassName()).toString().equalsIgnoreCase("Discussion.Forum")){
                        operation  = folderType.findOperationByName("view.viewPrivateForum");
                    } else if(forumDO.getPrivateForum() && FieldsUtil.getFields(folderType.getFieldsClassName()).toString().equalsIgnoreCase("Discussion.Topic")){
                        operation  = folderType.findOperationByName("view.viewPrivateTopic");
                    } else{
                        operation  = folderType.findOperationByName("view.view");
                    }
                } else if (PlanningApplication.getName().equalsIgnoreCase(folderType.getApplicationName())) {
                    operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
                } else {
                    operation = folderType.findOperationByName("view.view");
                }
                accessControlService.addPermissionCheckToQuery(query, FieldsUtil.getFields(objectKey.getObjectType().
                        getFieldsClassName()), projectPathFieldElement, projectPath, username, operation);

                userSubscriptions = query.selectSingle(null);
				// Forums also count subscriptions held through groups. An unknown or inactive user
				// returns false here, even when the direct query above found rows.
				if(objectKey instanceof ForumKey) {
					UserDO userData = null;
	            	try{
	            		userData = userService.getUserData(username,false,false, new UserSessionKey[0]);
	            	}catch(InvalidUsernameException e){
	            		return false;
	            	}
	            	if(!UserStatus.ACTIVE.equals(userData.getStatus())) {
	            		return false;
	            	}
					Query queryGroup = getGroupMonitoringSubscriptionsByUser(userData,objectKey);
					// The group query is joined to the folder and permission-checked the same way
					// as the direct one. It relies on that query exposing a member named
					// "objectKey".
					FieldElement folderIdFieldElement2 = queryGroup.addMember(folderFields.id(), "itemId");
	                FieldElement projectPathFieldElement2 = queryGroup.addMember(folderFields.project().path(), "projectPathString");
	                queryGroup.addWhere(new JoinClause(queryGroup.getFieldElement("objectKey"), folderIdFieldElement2));
	                accessControlService.addPermissionCheckToQuery(queryGroup, FieldsUtil.getFields(objectKey.getObjectType().
	                        getFieldsClassName()), projectPathFieldElement2, projectPath, username, operation);

					userSubscriptions.addAll(queryGroup.selectMultiple(null));
				}
            } else if (objectKey instanceof TeamKey){
                // Teams are answered from the repository alone, with no status or permission
                // filter.
                User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);

                Collection subs = monitoringSubscriptionRepository.findSubscriptionsByUserAndObject(user.getId(), objectKey.getGuid());
                return (subs != null && !subs.isEmpty());
            } else {
                //Invalid monitoring target type
                smLogger.warn("Found invalid monitoring target when checking subscription: " + path.getPathString());
                return false;
            }
        } catch (RBACPermissionDeniedException ex) {
            return false;
        } catch(PermissionDeniedException ex) {
            return false;
        }
        // A null or empty result means false.
        return (userSubscriptions != null && userSubscriptions.size() > 0);
    }

    // Monitoring Template Link
    public MonitoringTemplateLinkDO createMonitoringTemplateLink(MessagingTemplateKey templateKey, String eventOperation, String eventCategory) {
        MonitoringTemplateLink linkLocal;
        try{
            
            // Links are matched on exact operation and category, so this acts as create-or-update
            // for one pair.
            Collection templateLinks = monitoringTemplateLinkRepository.findByExactEventData(eventOperation, eventCategory);
            // With several matches only a warning is logged, and the first one returned is
            // updated.
            if (templateLinks.size()>1) {
            	smLogger.warn("createMonitoringTemplateLink: didn't expect multiple matches for operation " + eventOperation + ", category " 
            			+ eventCategory);
            }
            if (templateLinks.size() == 0) {
                // The creator id is null when no creating user is known.
                linkLocal = monitoringTemplateLinkRepository.create(templateKey, eventOperation, eventCategory, authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
            } else {
                linkLocal = (MonitoringTemplateLink)templateLinks.iterator().next();
                // An existing link is written only when it points to a different template.
                if (!linkLocal.getTemplateId().equals(templateKey.getGuid())) {
                	linkLocal.setTemplateId(templateKey.getGuid());
                }
            }
        } catch(NoSuchObjectException e){
            // The finder signalling no match is handled like an empty result: a new link is
            // created.
            linkLocal = monitoringTemplateLinkRepository.create(templateKey, eventOperation, eventCategory, authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
        }
        return getMonitoringTemplateLinkData(linkLocal);
    }

    
    public void deleteMonitoringTemplateLink(MonitoringTemplateLinkKey templateLinkKey) {
        authenticationService.getCurrentUser();
        // Fails with SfSystemException if the link is missing or flagged deleted.
        MonitoringTemplateLink templateLinkLocal = getTemplateLink(templateLinkKey);
        monitoringTemplateLinkRepository.remove(templateLinkLocal);
    }

    public void deleteMonitoringSubscription(Path path, String username) throws InvalidUsernameException{
        ObjectKey objectKey = coreService.getObjectKey(path , new UserSessionKey[0]);
        deleteMonitoringSubscription(objectKey, username);
    }
    
    public void deleteMonitoringSubscription(ObjectKey objectKey, String username) throws InvalidUsernameException{
        // The user lookup sits outside the try, so InvalidUsernameException reaches the caller.
        User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);
        try {
            // Every subscription the user holds on the object is removed, whatever its type.
            Collection subscriptions = monitoringSubscriptionRepository.findSubscriptionsByUserAndObject(user.getId(), objectKey.getGuid()); 
            Iterator<MonitoringSubscription> it = subscriptions.iterator();
            while (it.hasNext()) {
                MonitoringSubscription monitoringSubscription = it.next();
                monitoringSubscriptionRepository.remove(monitoringSubscription);
            }
            // Forum subscriptions can also exist through groups, so those are removed as well.
            if(objectKey instanceof ForumKey) {
            	deleteGroupSubscriptionByObject(objectKey, user.getId());
            }
            // If the finder throws NoSuchObjectException, this step and the group removal are
            // skipped too.
            handleSubscriptionExceptionForUnmonitoringFolder(objectKey, user.getId(), username);
        } catch (NoSuchObjectException e) {
            //No subscription present
        }
        
    }
    public void deleteMonitoringSubscription(MonitoringSubscriptionKey key) {
    	try {
    	MonitoringSubscription sub = (MonitoringSubscription) monitoringSubscriptionRepository.findById(key.getGuid());
    	monitoringSubscriptionRepository.remove(sub);
        } catch(NoSuchObjectException | NoSuchObjectLocalException e) {
        	// A missing subscription is only logged; deleting it twice is not an error.
        	smLogger.info("deleteMonitoringSubscription: could not find matching subscription: " + key );       	
        }
    }
    
    public void removeGuestMonitoringSubscription(String email, String eventOperation, ObjectKey objectKey) {
        removeGuestMonitoringSubscriptions(new String[] {email}, eventOperation, objectKey);
    }


    public void removeGuestMonitoringSubscriptions(String[] emails, String eventOperation, ObjectKey key) {
        // A null array does nothing. An empty array also removes nothing.
        if (emails == null) return;
        try {
            // look up the guest subscription for each email and delete it
            GuestMonitoringSubscription local;
            for (int i =0; i<emails.length; i++) {
                // A NoSuchObjectException here ends the whole loop, so emails after the first one
                // without a subscription are left as they are.
                local = guestMonitoringSubscriptionRepository.findSubscriptionByEmailObjectAndEvent(emails[i], eventOperation, key.getGuid());
                guestMonitoringSubscriptionRepository.remove(local);
            }
        } catch (NoSuchObjectException e) {
            //No guest subscription present
        }
    }

    public void deleteGuestSubscriptionsByObject(ObjectKey objectKey) {
        Collection subscriptions = null;
        String id = null;
        try {
            // If the finder reports no subscriptions, nothing is removed and no error is raised.
            subscriptions = guestMonitoringSubscriptionRepository.findByObject(objectKey.getGuid());
            for (Iterator iter = subscriptions.iterator(); iter.hasNext(); ) {
                GuestMonitoringSubscription local = (GuestMonitoringSubscription) iter.next();
                try {
                id = local.getId();
                guestMonitoringSubscriptionRepository.remove(local);
                } catch (NoSuchObjectLocalException e) {
                    // Subscriptions that are already gone are skipped.
                }
            }
        }
        catch (NoSuchObjectException e) { /* noop */ }
    }

    public MessagingTemplateDO getEventMessagingTemplate(String eventOperation,
        String eventCategory, String deliveryMethod)
        throws NoSuchObjectException, TemplateDisabledException {

        try {
            Collection linkLocals = monitoringTemplateLinkRepository.findByEventData(eventOperation, eventCategory);
            // Null means no template is configured for this event, not an error.
            if( linkLocals == null || linkLocals.size()==0) return null;
            // Multiple matching entries can be found. In this case the most specific
            // matched entry (longest event category) is returned.
            if (smLogger.isDebugEnabled() && linkLocals.size()>1) {
                            smLogger.debug("getMonitoringEventTemplate: found [" + linkLocals.size() + "] " +
                                    "matches for combination (" + eventOperation + ", " + eventCategory + ").");
                        }
                        MonitoringTemplateLink bestMatch;
                        MonitoringTemplateLink linkLocal;
                        int maxCategoryLength = 0;
                        bestMatch = null;
                        int currentLength;
                        // The longest category wins, and ties keep the one seen first because the
                        // comparison is strict. For example, categories of lengths 7 and 16 give
                        // the 16. A link with an empty category is never chosen, since the
                        // comparison starts from 0.
                        for (Iterator iter = linkLocals.iterator(); iter.hasNext(); ) {
                            linkLocal = (MonitoringTemplateLink) iter.next();
                            currentLength = (linkLocal.getEventCategory()).length();
                            if (currentLength > maxCategoryLength) {
                                bestMatch = linkLocal;
                                maxCategoryLength = currentLength;
                            }
                        }

                        // No usable match, or a match without a template, also yields null.
                        if (bestMatch == null || bestMatch.getTemplateId() == null) return null;
                        MessagingTemplateDO templateDO = messagingService.getMessagingTemplateData(new MessagingTemplateKey(bestMatch.getTemplateId()),
                                new UserSessionKey[0]);
                        return templateDO;

        } catch (NoSuchObjectException e) {
            // A template that cannot be found yields null. TemplateDisabledException is not caught
            // and reaches the caller.
            return null;
        }
    }

    // Helper Methods
    private MonitoringTemplateLink getTemplateLink(MonitoringTemplateLinkKey templateLinkKey) {
        MonitoringTemplateLink templateLink;
        try {
            // A link flagged deleted is reported the same way as one that does not exist; both
            // become an unchecked SfSystemException.
            templateLink = (MonitoringTemplateLink)monitoringTemplateLinkRepository.findById(templateLinkKey.getGuid());
            if (templateLink.getDeleted()) {
                throw new SfSystemException("No such object: " + templateLinkKey.getGuid());
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return templateLink;
    }

    private MonitoringTemplateLinkDO getMonitoringTemplateLinkData(MonitoringTemplateLink templateLink) {
        MonitoringTemplateLinkDO templateLinkDO = new MonitoringTemplateLinkDO();
        templateLinkDO.setId(new MonitoringTemplateLinkKey(templateLink.getId()));
        templateLinkDO.setEventCategory(templateLink.getEventCategory());
        templateLinkDO.setEventOperation(templateLink.getEventOperation());
        templateLinkDO.setTemplate(new MessagingTemplateKey(templateLink.getTemplateId()));
        templateLinkDO.setVersion(templateLink.getVersion());
        // Metadata is copied after the link's own fields have been set.
        CoreUtil.copyMetaDataFromCTFObject(templateLinkDO, templateLink);

        return templateLinkDO;
    }

    // Monitoring Subscription - Private
    private MonitoringSubscription getMonitoringSubscription(MonitoringSubscriptionKey subscriptionKey)
            throws NoSuchObjectException {
        MonitoringSubscription subscription;
        try {
            subscription = (MonitoringSubscription)monitoringSubscriptionRepository.findById(subscriptionKey.getGuid());
        } catch (NoSuchObjectException e) {
            // The exception is rethrown with the requested guid attached, so callers can see which
            // key was missing.
            throw new NoSuchObjectException(subscriptionKey.getGuid(), e);
        }
        return subscription;
    }

    // Public Methods
    public MonitoringSubscriptionDO getMonitoringSubscriptionData(MonitoringSubscriptionKey subscriptionKey)
            throws NoSuchObjectException {
        return getMonitoringSubscriptionData(getMonitoringSubscription(subscriptionKey));
    }

}
