package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.ExtendedCollectionUtils;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.ItemHistoryManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.GlobalPlugComponentType;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class AddAssociationAction extends AbstractPopupAction {

    private static final String SOURCE_RECENTLY_VIEWED_BOX = "recentlyViewedBox";
    private static final String SOURCE_RECENTLY_EDITED_BOX = "recentlyEditedBox";
    private static final String SOURCE_ID_BOX = "idBox";

    private static final String SUBMIT_ITEMS = "submitItems";
    private static final String SUBMIT_ITEMS_CONFIRMED = "submitItemsConfirmed";
    private static final String SUBMIT_DESCRIPTION = "submitDescription";
    private static final String SUBMIT_DESCRIPTION_START_AGAIN = "submitDescriptionStartAgain";


    @Override
    public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws InvalidPathException {

        // Put the artifact id in the request
        ObjectKey key = associateObjectKey(request);
        // Put the origin object and its title in the request
        try {
            String title = getTitleFromId(key.getGuid());
            request.setAttribute("originId", key);
            request.setAttribute("originTitle", title);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        AddAssociationForm form = (AddAssociationForm) actionForm;

        if (isSubmitted()) {
            if (getSubmittedValue().equals(SUBMIT_ITEMS)) {
                ActionErrors errors = new ActionErrors();

                Map idMap = getObjectsFromForm(request, form, errors);

                // If a user tries to associate the object to itself, this is an
                // error
                if (idMap.containsKey(key)) {
                    errors.add(form.getIdSource(), new ActionMessage("add.association.error.cannotAssociateToSelf"));
                }

                // If there are no errors, we can continue
                if (errors.isEmpty() && idMap.size() != 0) {
                    request.setAttribute("idMap", idMap);

                    // Determine if there are any existing relationships between this
                    // object and any of the objects selected.
                    // If so, add the info to the request, and then take the user to
                    // the warning forward
                    if (existingConflicts(idMap, request)) {
                        reset(form);

                        return findForward(actionMapping, "conflictsConfirm");
                    } else {
                        reset(form);

                        return findForward(actionMapping, "addDescription");
                    }
                } else {
                    prepareObjectSelection(form, request);
                    saveErrors(request, errors);

                    reset(form);
                    return findForward(actionMapping, "objectSelection");
                }
            } else if (getSubmittedValue().equals(SUBMIT_ITEMS_CONFIRMED)) {
                ActionErrors errors = new ActionErrors();

                // Determine which objects the user selected.
                // Add this information to the request, add any errors, or if no
                // idMap was generated, simply go to next forward
                Map idMap = getObjectsFromForm(request, form, errors);

                saveErrors(request, errors);
                request.setAttribute("idMap", idMap);

                reset(form);

                return findForward(actionMapping, "addDescription");
            } else if (getSubmittedValue().equals(SUBMIT_DESCRIPTION)) {
                createAssociations(form, request);

                reset(form);
                return findForward(actionMapping, "finish");
            } else if (getSubmittedValue().equals(SUBMIT_DESCRIPTION_START_AGAIN)) {
                createAssociations(form, request);

                reset(form);
                return findForward(actionMapping, "finishStartAgain");
            } else {
                throw new SfSystemException();
            }
        } else {
            prepareObjectSelection(form, request);
            reset(form);

            return findForward(actionMapping, "objectSelection");
        }
    }

    private void reset(ActionForm actionForm) {
        AddAssociationForm form = (AddAssociationForm) actionForm;

        form.setRecentlyViewedIds(null);
        form.setRecentlyEditedIds(null);
        form.setAssociationIdString(null);
        form.setPlugAssociationIds(null);
    }

    private void prepareObjectSelection(AddAssociationForm form, HttpServletRequest request) {
        RecentObjectList recentObjectList = ServiceUtil.getAuditingService().listRecentObjects(new UserSessionKey[]{getSessionKey()});

        // Make sure that the current item isn't in the recentObjectList
        RecentObjectList recentObjectListFiltered = new RecentObjectList();
        ObjectKey currentObjectId = (ObjectKey) request.getAttribute("originId");
        for (Iterator iterator = recentObjectList.iterator(); iterator.hasNext();) {
            RecentObjectRow row = (RecentObjectRow) iterator.next();
            if (row.getId().equals(currentObjectId)) {
                continue;
            }
            recentObjectListFiltered.add(row);
        }
        request.setAttribute("recentObjectList", recentObjectListFiltered);

        // By default set this to idBox
        form.setIdSource(SOURCE_ID_BOX);

        ConcurrentSkipListMap historyTrack = getHistoryTrackInSession(request);
        setObjectsTrackedInRequest(historyTrack, request);
    }

    /**
     * Determine if this object is already associated with any object in the ID
     * map passed in
     *
     * @param idMap the selected objects, object key --> title
     * @param request the request
     * @return true if any conflicts were found and put into the request
     */
    private boolean existingConflicts(Map idMap, HttpServletRequest request) {
        try {
        	//create a map of plugable components with prefix in lowercase to support 
            // mixed case prefixes for integrated objects
            Map<String, ObjectKey> lcaseIntegratedObjectsMap = getIntegratedObjectsPrefixInLowerCase(idMap);
            ObjectKey sourceKey = associateObjectKey(request);
            Set existingSet = new HashSet();

            GenericRelationshipList existingList = ServiceUtil.getRelationshipService().listGenericRelationships(sourceKey, new UserSessionKey[]{getSessionKey()});

            String pluggableType = GlobalPlugComponentType.getType().getPrefix();

            String lCasePrefixTargetId = null;

            for (Iterator i = existingList.iterator(); i.hasNext();) {
                GenericRelationshipRow row = (GenericRelationshipRow) i.next();
                ObjectKey targetId = row.getTargetId();
                ObjectKey originId = row.getOriginId();
                // The relationship may point either way; keep the other end
                if (targetId.equals(sourceKey)) {
                    existingSet.add(originId);
                } else if (originId.equals(sourceKey)) {
                    existingSet.add(targetId);
                    // If there is an associated integrated object, then also add
                    // the same to existingSet.
                    if (targetId.toString().startsWith(pluggableType)) {
                        //the pluggable component prefix to be in lower case to support
                        //mixed case prefixes for integrated objects
                        String[] prefixArr = targetId.toString().split("_");
                        lCasePrefixTargetId = prefixArr[0] + "_" + prefixArr[1] + "_" + prefixArr[2].toLowerCase() + "_" + prefixArr[3];
                        if (lcaseIntegratedObjectsMap.containsKey(lCasePrefixTargetId))
                            existingSet.add(lcaseIntegratedObjectsMap.get(lCasePrefixTargetId));
                    }
                } else {
                    // Should never occur
                    throw new SfSystemException();
                }
            }
            Map conflictMap = new HashMap();
            conflictMap.putAll(idMap);
            conflictMap.keySet().retainAll(existingSet);
            if (conflictMap.size() > 0) {
                request.setAttribute("conflictMap", conflictMap);
                return true;
            } else {
                return false;
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @param request
     * @param form
     * @param errors
     * @return a map of objectId --> title
     */
    private Map getObjectsFromForm(HttpServletRequest request, AddAssociationForm form, ActionErrors errors) {
        Map idMap = new HashMap();
        if (SOURCE_ID_BOX.equals(form.getIdSource())) {
            StringTokenizer stringTokenizer = new StringTokenizer(form.getAssociationIdString(), ", ");

            while (stringTokenizer.hasMoreTokens()) {
                String idString = stringTokenizer.nextToken();
                try {
                    if (idString.contains("_")) {
                        String[] s = idString.split("_", 2);
                        if (s.length == 2) {
                            String prefix = s[0];
                            String objectId = s[1];
                            String[] appIdAndTitle = getIntegratedAppIdAndObjectTitle(prefix, idString);
                            idMap.put(constructIntegratedAppObjKey(appIdAndTitle[0], prefix, objectId), appIdAndTitle[1]);
                        }
                    } else {
                        idMap.put(ServiceUtil.getApplicationRegistryService().getObjectKey(idString), getTitleFromId(idString));
                        checkPermissionOnGuid(request, errors, SOURCE_ID_BOX, idString);
                    }
                } catch (Exception e) {
                    errors.add(SOURCE_ID_BOX, new ActionMessage("add.association.error.noSuchObject", idString));
                }
            }
            if (idMap.isEmpty() && errors.isEmpty()) {
                errors.add(SOURCE_ID_BOX, new ActionMessage("add.association.error.noIdsInput"));
            }
        } else if (SOURCE_RECENTLY_EDITED_BOX.equals(form.getIdSource())) {
            idMap = constructObjectIdTitleMap(SOURCE_RECENTLY_EDITED_BOX, form.getRecentlyEditedIds(), errors);
        } else if (SOURCE_RECENTLY_VIEWED_BOX.equals(form.getIdSource())) {
            idMap = constructObjectIdTitleMap(SOURCE_RECENTLY_VIEWED_BOX, form.getRecentlyViewedIds(), errors);
        } else if (form.getIdSource() == null) {
            idMap = constructObjectIdTitleMap(SOURCE_ID_BOX, form.getAssociationIds(), errors);
        } else {
            throw new SfSystemException();
        }
        return idMap;
    }

    /**
     * Loops over all the objects selected to associate and returns a map with integrated app object prefix in lower case as 'key'
     * to the ObjectKey object
     *
     * @param allObjects a map of all the objects selected to associate to
     * @return a map of all the integrated objects with prefix in lower case as 'key'
     */
	private Map<String, ObjectKey> getIntegratedObjectsPrefixInLowerCase(Map allObjects) {
		Map integratedObjectMap = new HashMap<String, ObjectKey>();
        String lcaseObjectKey = null;
        String origObjectKey = null;
		Set objectKeys = allObjects.keySet();
		Iterator i = objectKeys.iterator();
		while (i.hasNext()) {
        	ObjectKey objectKey = (ObjectKey)i.next();
        	origObjectKey = objectKey.toString();
        	if (objectKey instanceof GlobalPlugComponentKey) {
        		String[] prefixArr = origObjectKey.split("_");
        		if (prefixArr.length == 4) {
        			String lcasePrefix = prefixArr[0] + "_" + prefixArr[1] + "_" + prefixArr[2].toLowerCase() + "_" + prefixArr[3];
        			integratedObjectMap.put(lcasePrefix, objectKey);
        		}
        	}
        }
        return integratedObjectMap;
	}

    private String getTitleFromId(String idString) throws NoSuchObjectException, PermissionDeniedException {
        ObjectKey objKey = getCoreService().getObjectKey(idString, new UserSessionKey[]{getSessionKey()});
        if (objKey instanceof DocumentReviewKey) {
            DocumentReviewKey reviewKey = (DocumentReviewKey) objKey;
            DocumentReviewDO reviewData = ServiceUtil.getDocumentService().getDocumentReviewData(reviewKey, new UserSessionKey[]{getSessionKey()});
            return reviewData.getTitle();
        } else {
            // Otherwise, ask the core service
            return getCoreService().getTitleFromId(idString, new UserSessionKey[]{getSessionKey()});
        }
    }

    /**
     * Make sure the user has view permission on the guid. it is possible that
     * they might be trying to trick this page with a guid that shouldn't be
     * associated
     *
     * @param request
     * @param errors
     * @param errorDestination
     * @param idString
     */
    private boolean checkPermissionOnGuid(HttpServletRequest request, ActionErrors errors, String errorDestination, String idString) {
        try {
            ObjectKey targetMember = ReservedParams.getSpecifiedObjectKey(getSessionKey(), idString);
            AccessControl.checkViewPermission(request, targetMember, true);
            return true;
        } catch (RBACPermissionDeniedException e) {
            errors.add(errorDestination, new ActionMessage("add.association.error.permissionDenied", idString));
            return false;
        } catch (NoSuchObjectException e) {
            errors.add(errorDestination, new ActionMessage("add.association.error.noSuchObject", idString));
            return false;
        } catch (NoSuchOperationException e) {
            errors.add(errorDestination, new ActionMessage("add.association.error.noSuchObject", idString));
            return false;
        }
    }

    private void createAssociations(AddAssociationForm form, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        UserSessionKey sessionKey = getSessionKey();

        ObjectKey originkey = associateObjectKey(request);
        boolean originEditable = canEdit(request, originkey);

        Map objects = getObjectsFromForm(request, form, errors);

        int createdRelationships = 0;
        for (Iterator i = objects.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            ObjectKey targetKey = (ObjectKey) entry.getKey();

            try {
                // An association changes its objects, so one of them must be editable (an
                // integrated application's object: the origin).
                if (!originEditable && (targetKey instanceof GlobalPlugComponentKey || !canEdit(request, targetKey))) {
                    throw new RBACPermissionDeniedException();
                }
                if (targetKey instanceof GlobalPlugComponentKey) {
                    IntegratedAppObjectKey key = (IntegratedAppObjectKey) targetKey;
                    ServiceUtil.getRelationshipService().createIntegratedAppRelationship(originkey, new GlobalPlugComponentKey(key.getGlplId()), form.getDescription(), key.getIntegratedAppId(),
                            new UserSessionKey[]{sessionKey});
                } else {
                    AccessControl.checkViewPermission(request, targetKey, true);

                    // Do this regardless of the source
                    ServiceUtil.getRelationshipService().createGenericRelationship(originkey, targetKey, form.getDescription(), new UserSessionKey[]{sessionKey});
                }
                ++createdRelationships;
            } catch (RBACPermissionDeniedException e) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("add.association.error.permissionDenied", targetKey));
            } catch (NoSuchObjectException e) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("add.association.error.noSuchObject", targetKey));
            } catch (InvalidRelationshipException e) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("add.association.error.invalidRelationship", targetKey));
            } catch (AbortEventException e) {
                String errorString = UiUtil.getErrorStringFromEventException(e);
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.abort-event", errorString));
            }
        }

        if (createdRelationships > 0) {
            SessionMessages.addSessionMessage(request, "sfmain", "finish.association.finish", new Integer(createdRelationships));
        }

        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }
    }

    /**
     * Whether the user may edit the object; an object of a type without an edit operation is not
     * editable.
     */
    private boolean canEdit(HttpServletRequest request, ObjectKey key) {
        try {
            AccessControl.checkPermission(request, key.getObjectType().findOperationByName("edit.edit"), key);
            return true;
        } catch (RBACPermissionDeniedException | NoSuchObjectException | NoSuchOperationException e) {
            return false;
        }
    }

    private ObjectKey associateObjectKey(HttpServletRequest request) {
        // First, try to get the id from the request
        String objectId = request.getParameter("objid");
        ObjectKey key = null;

        if (!StringUtil.isEmpty(objectId)) {
            try {
                key = getCoreService().getObjectKey(objectId, new UserSessionKey[]{getSessionKey()});
            } catch (NoSuchObjectException e) {
                throw new InvalidPathException(getPath(), e);
            }
            // If we got this, throw it into the request. We'll need it as an
            // attribute of the object later.
            request.setAttribute("objid", key.getGuid());
        } else {
            // Otherwise fall back to the path
            if (getPath() == null) {
                throw new InvalidUrlException(request.getRequestURI());
            }
            key = getCoreService().getObjectKey(getPath(), new UserSessionKey[]{getSessionKey()});
        }

        return key;
    }

    private void setObjectsTrackedInRequest(ConcurrentSkipListMap historyTrack, HttpServletRequest request) {
        // Sort the values of the map according to the 'lastViewedTime'
        ConcurrentSkipListSet orderedValues = new ConcurrentSkipListSet(new ExtendedCollectionUtils.ItemHistoryManagerComparator());
        orderedValues.addAll(historyTrack.values());

        // Now remove the current item
        ObjectKey currentArtifactId = (ObjectKey) request.getAttribute("originId");
        Collection result = CollectionUtils.select(orderedValues, new Predicate() {
            public boolean evaluate(Object o) {
                ItemHistoryManager item = (ItemHistoryManager) o;

                return !item.getObjectKey().equals(currentArtifactId);
            }
        });

        request.setAttribute("recentItems", result);
    }

    /**
     * Returns an String array with the first value being the associated
     * integrated app id and the second value being the integrated app object
     * title
     *
     * @param prefix
     * @param objectId
     * @return the integrated app id and the object title
     * @throws NoSuchObjectException
     */
    private String[] getIntegratedAppIdAndObjectTitle(String prefix, String objectId) throws NoSuchObjectException {
        PluggableService pluggableComponents = getPluggableComponent();
        String[] appIdAndObjTitle = new String[2];
        UserSessionKey sessionKey = getSessionKey();

        PluggableComponentKey plugCompKey = new PluggableComponentKey(pluggableComponents.getPlugIdByPrefix(prefix, new UserSessionKey[]{sessionKey}));
        String projectId = null;
        try {
            projectId = pluggableComponents.getProjectIdByIntegratedAppObjectId(objectId, new UserSessionKey[]{sessionKey});
            appIdAndObjTitle[0] = pluggableComponents.getLinkIdByProjectAndPlugId(projectId, plugCompKey.getGuid(), new UserSessionKey[]{sessionKey});
            appIdAndObjTitle[1] = pluggableComponents.getIntegratedAppObjectTitle(objectId, new UserSessionKey[]{sessionKey});
        } catch (Exception e) {
            throw new SfSystemException(e);
        }

        return appIdAndObjTitle;
    }

    private PluggableService getPluggableComponent() {
        return ServiceUtil.getPluggableService();
    }

    private IntegratedAppObjectKey constructIntegratedAppObjKey(String linkId, String prefix, String objectId) {
        String delim = "_";
        return new IntegratedAppObjectKey(GlobalPlugComponentType.getType().getPrefix() + delim + linkId + delim + prefix + delim + objectId);
    }

    /**
     * Builds a map of the valid IDs from associationIds[] to their titles. If
     * an ID is not valid or is not accessible to this user, adds an error.
     *
     * @param errorKey       the property the errors are added under
     * @param associationIds as from the form bean
     * @param errors         the action errors
     * @return a map of object key --> title
     */
    private Map constructObjectIdTitleMap(String errorKey, String[] associationIds, ActionErrors errors) {
        HashMap idMap = new HashMap();
        HttpServletRequest request = SfActionServlet.getRequest();
        if (associationIds != null && associationIds.length != 0) {
            for (int i = 0; i < associationIds.length; i++) {
                ObjectKey key = ServiceUtil.getApplicationRegistryService().getObjectKey(associationIds[i]);
                try {
                    if (key instanceof GlobalPlugComponentKey) {
                        key = new IntegratedAppObjectKey(key.getGuid());
                        String[] idAndTitle = getIntegratedAppIdAndObjectTitle(((IntegratedAppObjectKey) key).getProjectPrefix(), ((IntegratedAppObjectKey) key).getGuid());
                        idMap.put(key, idAndTitle[1]);
                    } else {
                        String title = getTitleFromId(key.getGuid());
                        idMap.put(key, title);
                        checkPermissionOnGuid(request, errors, errorKey, key.getGuid());
                    }
                } catch (NoSuchObjectException e) {
                    errors.add(errorKey, new ActionMessage("add.association.error.noSuchObject", key.getGuid()));
                } catch (PermissionDeniedException e) {
                    errors.add(errorKey, new ActionMessage(e.getLocalizedMessage()));
                }
            }
        } else {
            errors.add(errorKey, new ActionMessage("add.association.error.noIdsSelected"));
        }
        return idMap;
    }
}
