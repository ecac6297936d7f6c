/*
 * For each requested object id, builds a summary of the objects linked to it. execute loops over
 * the ids and calls doExecute for each. doExecute resolves the key, checks view and edit
 * permission and fetches the generic relationships. setIntegratedAppTitle then enriches those
 * rows, and copyAssociations converts them, dropping ignored ids and prefixes. For artifacts,
 * copyDependencies adds parent and child dependencies. setIntegratedAppTitle fills
 * mIntegratedAppNameMap and copyAssociations reads it, so the two must run in that order.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.main.GetAssociationsResponse.Association;
import com.galroto.ctf.saturn.client.apps.main.GetAssociationsResponse.AssociationData;
import com.galroto.ctf.saturn.client.apps.permission.scm.ViewRepositoryPermission;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.IntegratedAppObjectKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetAssociations implements Command<GetAssociationsRequest, GetAssociationsResponse>
{
	private static Logger smLogger = Logger.getLogger(GetAssociations.class);

    @Override
    public Class<GetAssociationsRequest> getInputClass()
    {
        return GetAssociationsRequest.class;
    }

    @Inject private ViewRepositoryPermission mRepositoryPermission;

    @Inject
    private CoreService core;

    @Inject
    private ScmService scm;

    @Inject
    private TrackerService tracker;
    
    /**
     * Maps each integrated-app target guid to its app name. Nothing here clears it, so entries
     * build up across ids and calls on the same instance.
     */
    private Map<String, String> mIntegratedAppNameMap = new HashMap<String, String>();

    @Override
    public GetAssociationsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetAssociationsRequest input, Session session)
    {
    	GetAssociationsResponse response = new GetAssociationsResponse();
    	// A guest gets a new UserDO named guest, so the permission checks below run under that
    	// user name.
    	if(currentUserData == null) {
    		// this is a guest user
    		currentUserData = new UserDO();
    		currentUserData.setUsername("guest");
    	}
    	String username = currentUserData.getUsername();
        // A null id list throws here; an empty one yields empty results.
        List<String> ids = input.getIds();
        Map<String, AssociationData> results = new HashMap<String, AssociationData>();
        for (String id : ids) {
            try {
                // An id denied view permission is stored with a null value, while an unknown id is
                // skipped entirely.
                AssociationData data = doExecute( sessionKey, username, currentUserData.getLocale(), id, input, response );
                results.put( id, data );
            } catch ( NoSuchObjectException e ) {
                // let this exception go
            }
        }
        response.setResults(results);
        response.setResponseType(ReportsResponseType.Success);
        return response;
    }
    
    private AssociationData doExecute( UserSessionKey sessionKey, String username, Locale locale, String id, GetAssociationsRequest input, GetAssociationsResponse response ) throws NoSuchObjectException
    {
        // An id that resolves to no object throws NoSuchObjectException, which execute swallows.
        ObjectKey objectKey = AssociationsUtil.getObjectKey( id, sessionKey );
        // verify view permission
        try {
			// Any of the three denial exceptions ends this id with a null result and marks the
			// response as insufficient permission.
			AssociationsUtil.verifyViewPermission(objectKey, username, sessionKey);
		} catch (RBACPermissionDeniedException e) {
			response.setResponseType(ReportsResponseType.InSufficientPermission);
			return null;
		} catch (InvalidUsernameException e) {
			response.setResponseType(ReportsResponseType.InSufficientPermission);
			return null;
		} catch (PermissionDeniedException e) {
			response.setResponseType(ReportsResponseType.InSufficientPermission);
			return null;
		}
        
        AssociationData data = new AssociationData();
        data.setOriginId( objectKey.getGuid() );
        ObjectType objectType = objectKey.getObjectType();
        data.setOriginType( objectType.getObjectTypeName() );
       
        // set the edit permission for this object
        boolean hasEditPermission = false;
        try {
        	// Edit access is probed with the operation edit.edit. Any denial, or an unknown
        	// operation, only leaves the flag false and does not fail the id.
        	AssociationsUtil.verifyCTFObjectPermission(objectKey, "edit.edit", username, sessionKey);
        	hasEditPermission = true;
        } catch (RBACPermissionDeniedException e) {
        	hasEditPermission = false;
		} catch (InvalidUsernameException e) {
			hasEditPermission = false;
		} catch (NoSuchOperationException e) {
			hasEditPermission = false;
		} catch (PermissionDeniedException e) {
			hasEditPermission = false;
		}
        data.setEditPermission(hasEditPermission);

        Collection<String> ignoreIds = null;
        if ( input.getIgnoreIds() != null ) {
            // The ids are copied into a HashSet so that includeAssociation checks each row in
            // constant time; null means no id filter.
            ignoreIds = new HashSet<String>( input.getIgnoreIds() );
        }
        Collection<String> ignorePrefices = null;
        // The prefix list is used as given, and null turns off prefix filtering.
        ignorePrefices = input.getIgnoreIdPrefices();
        
        // by default all associations are returned, unless a positive maximum is requested
        Integer limit = null;
        if(input.getMaxResults() != null && input.getMaxResults() > 0) {
        	limit = input.getMaxResults();
        }

        // The limit applies only to generic relationships; the dependency lists below are fetched
        // without one.
        GenericRelationshipList genericAssociationList = ServiceUtil.getRelationshipService().listGenericRelationships( objectKey, limit, sessionKey );
        // This must run before the count and the copy, because it may remove rows and it fills the
        // name map that copyAssociations reads.
        setIntegratedAppTitle(genericAssociationList, sessionKey);
        // The total counts rows before the ignore filters, so it can exceed the number of
        // associations returned.
        data.setTotalAssociations(data.getTotalAssociations() + genericAssociationList.getRowCount());
        data.setGenericAssociations( copyAssociations( genericAssociationList, data, ignoreIds, ignorePrefices, locale, sessionKey ) );
      
        if ( objectKey instanceof ArtifactKey )
        {
            boolean addTrackerIcon = true;
            try {
                // A missing relationship is ignored, so an artifact without parents still returns
                // its other associations.
                ArtifactDependencyList parentDependencyList = tracker.getParentDependencyList( (ArtifactKey) objectKey, addTrackerIcon, sessionKey );
                data.setTotalAssociations(data.getTotalAssociations() + parentDependencyList.getRowCount());
                data.setParentAssociations( copyDependencies( parentDependencyList, false, data, sessionKey ) );
            } catch ( NoSuchRelationshipException e ) {
                // ignore
            }
            try {
                boolean addDetails = false;
                // Child rows are requested without details; icon and type name fall back to
                // lookups in copyDependencies when absent.
                ArtifactDependencyList childDependencyList = tracker.getChildDependencyList( (ArtifactKey) objectKey, addTrackerIcon, addDetails, sessionKey );
                data.setTotalAssociations(data.getTotalAssociations() + childDependencyList.getRowCount());
                data.setChildAssociations( copyDependencies( childDependencyList, true, data, sessionKey ) );
            } catch ( NoSuchRelationshipException e ) {
                // ignore
            }
        }
        return data;
    }
    
    /**
     * Keeps an id unless it is in ignoreIds or starts with some entry of ignorePrefices; a null
     * collection turns off its own check. Example: with ignoreIds {a1} and prefixes [doc], "a1"
     * and "doc12" are dropped and "art5" is kept.
     */
    private boolean includeAssociation( String id, Collection<String> ignoreIds, Collection<String> ignorePrefices )
    {
        boolean b = false;
        if ( ignoreIds == null && ignorePrefices == null ) {
            return true;
        }
        if ( ignorePrefices == null ) {
            return !ignoreIds.contains( id );
        }
        if ( ignoreIds == null ) {
            b = true;
            for ( String prefix : ignorePrefices ) {
                if ( id.startsWith( prefix ) ) {
                    b = false;
                    break;
                }
            }
            return b;
        }
        // Both filters apply here: the exact-id check runs first, and prefixes are scanned only
        // for ids that pass it.
        b = !ignoreIds.contains( id );
        if ( b ) {
            for ( String prefix : ignorePrefices ) {
                if ( id.startsWith( prefix ) ) {
                    b = false;
                    break;
                }
            }
        }
        return b;
    }


    /**
     * Turns each kept relationship row into an Association, looking up tracker, icon and commit
     * data per row. Each row costs several service calls.
     */
    private List<Association> copyAssociations( GenericRelationshipList grList, AssociationData data, Collection<String> ignoreIds, Collection<String> ignorePrefices, Locale locale, UserSessionKey sessionKey ) throws NoSuchObjectException
    {
        List<Association> associations = new ArrayList<Association>( grList.getRowCount() );
        Iterator grRows = grList.iterator();
        while( grRows.hasNext()) {
            GenericRelationshipRow grRow = (GenericRelationshipRow) grRows.next();
            ObjectKey targetId = grRow.getTargetId();
            String targetIdStr = targetId.getGuid();
            
            if ( includeAssociation( targetIdStr, ignoreIds, ignorePrefices ) ) {
                Association assoc = new Association();
                assoc.setCreatedBy( grRow.getCreatedBy() );
                assoc.setCreatorFullName( grRow.getCreatorFullName() );
                assoc.setDateCreated( grRow.getDateCreated() );
                assoc.setBackDescription( grRow.getBackDescription() );
                assoc.setDescription( grRow.getForwardDescription() );
                // Only the first kept row sets the origin title and version; rows that are
                // filtered out never set them.
                if ( null == data.getOriginTitle() ) {
                    data.setOriginTitle( grRow.getOriginTitle() );
                    data.setOriginVersion( grRow.getOriginVersion() );
                }

                String type = targetId.getObjectType().getObjectTypeName();
                assoc.setType( type );
                // note: TrackerDO may be null
                Object[] trackerAndArtifact = AssociationsUtil.getTrackerData( targetId, sessionKey );
                TrackerDO trackerData = (TrackerDO) trackerAndArtifact[0];
                assoc.setIcon( AssociationsUtil.getIcon( targetId, type, trackerData, sessionKey ) );

                ArtifactDO artifactData = (ArtifactDO) trackerAndArtifact[1];
                if ( null != artifactData ) // i.e. the associated object is an artifact
                {
                    assoc.setStatus( artifactData.getStatus() );
                    assoc.setStatusClass( artifactData.getStatusClass() );
                }
                
                assoc.setDetails( AssociationsUtil.getCommitData( targetId, sessionKey ) );
               
                // Integrated-app rows take their type name from the map filled by
                // setIntegratedAppTitle. Other rows use the tracker title, or a localized
                // "ObjectType.<type>" message from the common bundle when there is no tracker.
                if ("GlobalPlugComponent".equals(type)) {
                	assoc.setTypeName(mIntegratedAppNameMap.get(targetIdStr));
                } else {
                	assoc.setTypeName( trackerData==null ? MessageUtil.renderString(locale, "common", "ObjectType."+type) : trackerData.getTitle() );
                }

                // Going through Object lets this instanceof and cast compile however the two key
                // types are related.
                if ((Object) targetId instanceof IntegratedAppObjectKey) {
                	assoc.setGlobalPlugId(((IntegratedAppObjectKey) (Object) targetId).getGlplId());
                }
                assoc.setObjectId( targetIdStr );
                assoc.setTitle( grRow.getTargetTitle() );
                assoc.setVersion( grRow.getTargetVersion() );
                assoc.setDateLastModified(grRow.getDateLastModified() );
                associations.add( assoc );
            }
        }
        return associations;
    }
    

    /**
     * For each integrated-app target, records its app name in mIntegratedAppNameMap and sets the
     * row's back description to the guid. An empty target title is filled with the object's own
     * title, or with the app name when that is null. A row whose app or object is missing is
     * logged and removed from the list.
     */
    private void setIntegratedAppTitle(GenericRelationshipList associationList, UserSessionKey sessionKey) {
    	PluggableService plugService = ServiceUtil.getPluggableService();
    	
    	Iterator<GenericRelationshipRow> it = associationList.iterator();
    	while(it.hasNext()) {
    		GenericRelationshipRow row = it.next();
            ObjectKey key = row.getTargetId();
            if ((Object) key instanceof IntegratedAppObjectKey) {
            	IntegratedAppObjectKey iaKey = (IntegratedAppObjectKey) (Object) key;
            	try {
            		String intAppName = plugService.getProjectIntegratedAppName(new LinkPluggableComponentFolderKey(iaKey.getIntegratedAppId()), sessionKey);
            		mIntegratedAppNameMap.put(iaKey.getGuid(), intAppName);
            		if (StringUtil.isEmpty(row.getTargetTitle())) {
            			String objTitle = plugService.getIntegratedAppObjectTitle(iaKey.getGuid(), sessionKey);
            			row.setTargetTitle((objTitle == null ? intAppName : objTitle));
            		}
            		row.setBackDescription(iaKey.getGuid());
				} catch (NoSuchObjectException e) {
					smLogger.debug("Object not found: " + iaKey.getIntegratedAppId(), e);
					// Removing through the iterator lets the loop continue, and the row is gone
					// before doExecute counts the rows.
					it.remove();
				}
            }
    	}
    }


    /**
     * Converts the dependency rows the user may view. isChildren picks the related object: the
     * row's target for children and its origin for parents. Creator, created date and version are
     * filled only for item and folder keys, each through one core-service call.
     */
    private List<Association> copyDependencies( ArtifactDependencyList depList, boolean isChildren, AssociationData data, UserSessionKey sessionKey ) throws NoSuchObjectException
    {
        List<Association> associations = new ArrayList<Association>( depList.getRowCount() );
        Iterator depRows = depList.iterator();
        while ( depRows.hasNext() ) {
            ArtifactDependencyRow depRow = (ArtifactDependencyRow) depRows.next();
            // Rows without view permission are skipped here but were already counted in the total.
            if ( depRow.getHasViewPermission() ) {
                Association assoc = new Association();
                ObjectKey id = isChildren ? depRow.getTargetId() : depRow.getOriginId();
                String type = id.getObjectType().getObjectTypeName();
                assoc.setType( type );
                if ( id instanceof ItemKey ) {
                    ItemDO item = core.getItemData( (ItemKey) id, sessionKey );
                    assoc.setCreatedBy( item.getCreatedBy() );
                    assoc.setDateCreated( item.getCreatedDate() );
                    assoc.setVersion( item.getVersion() );
                } else if ( id instanceof FolderKey ) {
                    FolderDO folder = core.getFolderData( (FolderKey) id, sessionKey );
                    assoc.setCreatedBy( folder.getCreatedBy() );
                    assoc.setDateCreated( folder.getCreatedDate() );
                    assoc.setVersion( folder.getVersion() );
                }
                assoc.setBackDescription( depRow.getBackDescription() );
                assoc.setDescription( depRow.getForwardDescription() );
                if ( isChildren ) {
                    String icon = depRow.getTrackerIcon();
                    if ( null != icon ) {
                        assoc.setIcon( "/sf-images/tracker/icons/" + icon );
                    }
                    String typeName = depRow.getTrackerTitle();
                    assoc.setTypeName( typeName );
                    // The tracker lookup happens only when the row lacks an icon or a type name,
                    // and only the missing one is replaced.
                    if ( null == icon || null == typeName ) {
                        Object[] trackerAndArtifact = AssociationsUtil.getTrackerData( id, sessionKey );
                        TrackerDO trackerData = (TrackerDO) trackerAndArtifact[0];
                        if ( null == icon ) {
                            assoc.setIcon( AssociationsUtil.getIcon( id, type, trackerData, sessionKey ) );
                        }
                        if ( null == typeName ) {
                            assoc.setTypeName( trackerData.getTitle() );
                        }
                    }
                    assoc.setObjectId( depRow.getTargetId().getGuid() );
                    assoc.setTitle( depRow.getTargetTitle() );
                    assoc.setStatus( depRow.getTargetStatus() );
                    assoc.setStatusClass( depRow.getTargetStatusClass() );
                    // For a child row the requested object is the row's origin, so its title and
                    // status come from the origin columns.
                    if ( null == data.getOriginTitle() ) {
                        data.setOriginTitle( depRow.getOriginTitle() );
                        data.setOriginStatus( depRow.getOriginStatus() );
                    }
                } else {
                    Object[] trackerAndArtifact = AssociationsUtil.getTrackerData( id, sessionKey );
                    TrackerDO trackerData = (TrackerDO) trackerAndArtifact[0];
                    assoc.setIcon( AssociationsUtil.getIcon( id, type, trackerData, sessionKey ) );
                    assoc.setTypeName( trackerData.getTitle() );
                    assoc.setObjectId( depRow.getOriginId().getGuid() );
                    assoc.setTitle( depRow.getOriginTitle() );
                    assoc.setStatus( depRow.getOriginStatus() );
                    assoc.setStatusClass( depRow.getOriginStatusClass() );
                    // For a parent row the requested object is the row's target, so its title and
                    // status come from the target columns.
                    if ( null == data.getOriginTitle() ) {
                        data.setOriginTitle( depRow.getTargetTitle() );
                        data.setOriginStatus( depRow.getTargetStatus() );
                    }
                }
                associations.add( assoc );
            }
        }
        return associations;
    }


}
