/*
 * Exposes relationship operations as a singleton EJB with local and remote views, acting as a thin
 * front over RelationshipHelperBean. Nearly every method forwards its arguments to the matching
 * helper method and returns its result unchanged. getRelationshipCount is the exception and calls
 * the RelationshipRepository directly with the key's GUID. The UserSessionKey varargs the
 * operations accept never reach the helper or repository. At construction, and again through
 * start(ServiceMetaData), a RelationshipEventListener is registered with the EventService, which
 * @DependsOn initializes first; concurrency is bean-managed and the class adds no locking.
 */
package com.galroto.ctf.relationship.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.relationship.RelationshipEventListener;
import com.galroto.ctf.relationship.ejb.impl.RelationshipHelperBean;
import com.galroto.ctf.relationship.repository.RelationshipRepository;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.relationship.service.RelationshipServiceRemote;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.relationships.GenericRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.relationship.Relatable;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.relationship.RelationshipList;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/*
 * Implements the RelationshipService.
 *
 */
@Profiled
@Singleton
@Local(RelationshipService.class)
@Remote(RelationshipServiceRemote.class)
@DependsOn("events-impl.jar#EventServiceImpl")
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RelationshipServiceImpl extends Service implements
		RelationshipService {

	// Event Reference
	private RelationshipEventListener mRelationshipEventListener;
	
	/**
	 * Only getRelationshipCount uses this; the other operations reach storage through the helper.
	 */
	@Inject
	private RelationshipRepository relationshipRepository;

	/**
	 * The helper receives the work of every other relationship operation here.
	 */
	@Inject
	private RelationshipHelperBean mRelationshipHelper;

	/**
	 * Needed only in start, to register the event listener.
	 */
	@EJB
	private EventService eventService;


	/**
	 * Delegates to the two-description overload with a null back description, so only the forward
	 * text is supplied.
	 */
	@Override
	public RelationshipDO createRelationship(Relatable originMember,
			Relatable targetMember, Relationship type, String description,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		return this.createRelationship(originMember, targetMember, type,
				description, null, userSessionKey);
	}

	@Override
	public RelationshipDO createRelationship(Relatable originMember,
			Relatable targetMember, Relationship type,
			String forwardDescription, String backDescription,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		// The session keys stop here; the helper gets only the relationship arguments.
		return mRelationshipHelper.createRelationship(originMember,
				targetMember, type, forwardDescription, backDescription);
	}

	/**
	 * The replace flag is forwarded together with the supplied authorship names and dates; none of
	 * them is checked here.
	 */
	@Override
	public RelationshipDO createOrUpdateRelationship(Relatable originMember,
			Relatable targetMember, Relationship type,
			String forwardDescription, String backDescription,
			String createdByUsername, String lastModifiedByUsername,
			Date dateCreated, Date dateLastModified, boolean replace,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		return mRelationshipHelper.createOrUpdateRelationship(originMember,
				targetMember, type, forwardDescription, backDescription,
				createdByUsername, lastModifiedByUsername, dateCreated,
				dateLastModified, replace);
	}

	/**
	 * Fixes the type to the generic relationship and passes no session keys to the shared
	 * createRelationship path.
	 */
	@Override
	public RelationshipDO createGenericRelationship(Relatable originMember,
			Relatable targetMember, String description,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		return createRelationship(originMember, targetMember,
				GenericRelationship.getRelationship(), description);
	}

	/**
	 * Tries origin-to-target first and, on NoSuchRelationshipException, retries with the members
	 * swapped; if the reversed delete also finds nothing, its exception reaches the caller. For
	 * example, a generic link stored as B to A is still removed when called with (A, B). A
	 * NoSuchObjectException from the first attempt is not caught and ends the call.
	 */
	@Override
	public void deleteGenericRelationship(Relatable originMember,
			Relatable targetMember, UserSessionKey... userSessionKey)
			throws NoSuchObjectException, NoSuchRelationshipException {
		try {
			mRelationshipHelper.deleteRelationship(originMember, targetMember,
					GenericRelationship.getRelationship());
		} catch (NoSuchRelationshipException e) {
			// just in case someone did not order the relationship properly
			mRelationshipHelper.deleteRelationship(targetMember, originMember,
					GenericRelationship.getRelationship());
		}
	}

	@Override
	public void deleteRelationship(Relatable originMember,
			Relatable targetMember, Relationship type,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			NoSuchRelationshipException {
		mRelationshipHelper.deleteRelationship(originMember, targetMember, type);
	}

	/**
	 * The role and type are passed so the helper can narrow the deletion to them.
	 */
	@Override
	public void deleteAllRelationships(Relatable member, RelationshipRole role,
			Relationship type, UserSessionKey... userSessionKey)
			throws NoSuchObjectException, InvalidRelationshipException {
		mRelationshipHelper.deleteAllRelationships(member, role, type);
	}

	/**
	 * This overload has no role or type filter; the helper receives only the member.
	 */
	@Override
	public void deleteAllRelationships(Relatable member,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		mRelationshipHelper.deleteAllRelationships(member);
	}

	@Override
	/**
	 * We do not record the relationships for objects which are deleted while deleting a context on IA project links.
	 * However, we do record relationships on such objects when individual deletion takes place. 
	 */
	public void deleteAllRelationships(Relatable member,
			boolean projectDeleteContext, UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		mRelationshipHelper.deleteAllRelationships(member,projectDeleteContext);
	}
	
	/**
	 * The linkId is the same kind of value the createIntegratedApp methods hand to the helper.
	 */
	@Override
	public void deleteRelationshipsForIAProjectLink(String linkId,
			UserSessionKey... userSessionKey) throws NoSuchObjectException 
			{
		mRelationshipHelper.deleteRelationshipsForIAProjectLink(linkId);
	}

	/**
	 * Exceptions from the helper for a missing member or relationship pass through unchanged.
	 */
	@Override
	public RelationshipDO getRelationshipData(Relatable originMember,
			Relatable targetMember, Relationship type,
			UserSessionKey... userSessionKey) throws NoSuchRelationshipException,
			NoSuchObjectException {
		return mRelationshipHelper.getRelationshipData(originMember,
				targetMember, type);

	}

	@Override
	public ObjectKey[] getRelatedObjects(Relatable relatable,
			RelationshipRole memberRole, Relationship type, ObjectKey[] keys,
			UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.getRelatedObjects(relatable, memberRole,
				type, keys);
	}


	/**
	 * Returns the helper's string map rather than entities, unlike the RelationshipList overload
	 * below.
	 */
	@Override
	public Map<String, String> getRelationshipList(Relatable member,
			RelationshipRole memberRole, Relationship type,
			UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.getRelationshipList(member, memberRole, type);
	}

	@Override
	public Query getRelationshipListQuery(Relatable member,
			RelationshipRole memberRole, Relationship type,
			UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.getRelationshipListQuery(member, memberRole,
				type);
	}

	/**
	 * Takes a caller-supplied RelationshipList and PostProcessor and returns what the helper
	 * builds from them.
	 */
	@Override
	public RelationshipList getRelationshipList(Relatable member,
			RelationshipRole memberRole, Relationship type, RelationshipList relationshipList,
			PostProcessor postProcessor, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.getRelationshipList(member, memberRole, type, relationshipList, postProcessor);
	}

	
	
	/**
	 * Same as the Path overload further down, with a null context.
	 */
	@Override
	public DataList listRelationships(Relatable member, RelationshipRole role,
			Relationship type, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		return mRelationshipHelper.listRelationships(member, role, type, null);
	}

	@Override
	public List getRelatedUsers(Relatable relatable, RelationshipRole memberRole,
			Relationship type, UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		return mRelationshipHelper.getRelatedUsers(relatable, memberRole, type);
	}


	@Override
	public GenericRelationshipList listGenericRelationships(Relatable member, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		// The cast gives the null a static type of Integer so the call binds to the helper's
		// limit-taking method; no limit value is supplied here.
		return mRelationshipHelper.listGenericRelationships(member, (Integer) null);
	}

	
	@Override
	public GenericRelationshipList listGenericRelationships(
			Relatable member, Integer limit, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.listGenericRelationships(member, limit);
	}

	@Override
	public GenericRelationshipList getRelationshipsHistory(
			Relatable member, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.getRelationshipsHistory(member);
	}



	@Override
	public DataList listRelationships(Relatable member, RelationshipRole role,
			Relationship type, Path context, UserSessionKey... userSessionKey)
			throws NoSuchObjectException {
		return mRelationshipHelper.listRelationships(member, role, type,
				context);
	}

	/**
	 * Only direct links are tested here; checkTransitiveLink below is the helper's transitive
	 * counterpart.
	 */
	@Override
	public boolean checkDirectLink(Relatable origin, Relatable target,
			Relationship type, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.checkDirectLink(origin, target, type);
	}

	@Override
	public boolean checkTransitiveLink(Relatable origin, Relatable target,
			Relationship type, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		return mRelationshipHelper.checkTransitiveLink(origin, target, type);
	}

	@Override
	public void start(ServiceMetaData info) throws SfApplicationException {
		// Kick off the postConstruct
		this.start();
	}

	/**
	 * Runs after injection, so eventService is available. The listener supplies its own filter,
	 * and the field keeps the latest instance.
	 */
	@PostConstruct
	private void start() {
		// register the relationship event listener
		mRelationshipEventListener = new RelationshipEventListener();

		eventService.registerEventListener(mRelationshipEventListener,
				mRelationshipEventListener.getEventFilter());
	}

	/**
	 * Returns a fixed string whatever the metadata holds.
	 */
	@Override
	public String status(ServiceMetaData info) throws SfApplicationException {
		// All that the service returns is that it is running.
		return "Service running.";
	}

	/**
	 * Uses the generic relationship type and a null back description; the target is a raw
	 * ObjectKey rather than a Relatable, and linkId is handed to the helper.
	 */
	@Override
	public RelationshipDO createIntegratedAppRelationship(Relatable origin,
			ObjectKey target, String description, String linkId,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		return mRelationshipHelper.createIntegratedAppRelationship(origin, target,
				GenericRelationship.getRelationship(), description, null, linkId);
	}

	/**
	 * Like createIntegratedAppRelationship, but it also forwards display titles for the origin and
	 * target.
	 */
	@Override
	public RelationshipDO createIntegratedAppRelationshipWithTitles(Relatable origin,
			String originTitle, ObjectKey target,
			String targetTitle, String description, String linkId,
			UserSessionKey... userSessionKey) throws NoSuchObjectException,
			InvalidRelationshipException {
		return mRelationshipHelper.createIntegratedAppRelationshipWithTitles(origin, originTitle, target, targetTitle,
				GenericRelationship.getRelationship(), description, null,
				linkId);
	}

	@Override
	public void updateObjectTitleForIARelationship(ObjectKey objectKey,
			String title, UserSessionKey... userSessionKey) throws NoSuchObjectException {
		mRelationshipHelper.updateObjectTitleForIARelationship(objectKey,title);
		
	}

	/**
	 * Reads the count straight from the repository using the key's GUID, bypassing the helper; a
	 * null id throws NullPointerException at getGuid.
	 */
	@Override
	public int getRelationshipCount(ObjectKey id, String relationshipType, UserSessionKey... userSessionKey) {
		return relationshipRepository.getRelationshipCount(id.getGuid(), relationshipType);	
	}
}
