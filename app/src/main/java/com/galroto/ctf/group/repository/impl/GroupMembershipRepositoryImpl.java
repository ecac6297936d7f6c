/*
 * Stores GroupMembership records that link a group id to a member's guid, running named queries
 * through the base repository's entity manager. create first looks for an existing pair with
 * findByGroupMember and inserts a new record only when that lookup throws NoSuchObjectException.
 * findByMember returns every membership held by one member.
 */
package com.galroto.ctf.group.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.group.model.GroupMembership;
import com.galroto.ctf.group.repository.GroupMembershipRepository;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class GroupMembershipRepositoryImpl extends BaseRepositoryImpl<GroupMembership> implements GroupMembershipRepository {
	public GroupMembershipRepositoryImpl() {
		super(GroupMembership.class);
	}

	@Override
	public GroupMembership create (String groupId, UserKey userKey) throws ObjectAlreadyExistsException {
		GroupMembership groupMembership = null;
		try {
			// The try block only completes by throwing: a found pair becomes
			// ObjectAlreadyExistsException carrying the existing record's id, while the not-found
			// case lands in the catch that builds and stores the record.
			groupMembership = findByGroupMember(groupId, userKey.getGuid());
			throw new ObjectAlreadyExistsException(groupMembership.getId());
		} catch (NoSuchObjectException nse) {
			groupMembership = new GroupMembership();
			// Both fields take plain ids: the group id as passed and the user's guid taken from
			// the key.
			groupMembership.setGroup(groupId);
			groupMembership.setMember(userKey.getGuid());
			super.create(groupMembership);
			return groupMembership;

		}
		
	}
	@Override
	public GroupMembership findByGroupMember(String groupId, String memberId) throws NoSuchObjectException  {
		GroupMembership gm = null;
		try {
			TypedQuery<GroupMembership> query = getEntityManager().createNamedQuery("GroupMembership.findByGroupMember", GroupMembership.class);
			query.setParameter("groupId", groupId);
			query.setParameter("memberId", memberId);
			// No match raises NoResultException, turned into NoSuchObjectException below; more
			// than one match raises NonUniqueResultException, which passes through to the caller.
			gm = query.getSingleResult();
			return gm;
		} catch (NoResultException nre) {
			throw new NoSuchObjectException("No Stored Files found : " + gm);
		}
	}
	@Override
	public Collection findByMember(String memberId) throws NoSuchObjectException  {
		GroupMembership gm = null;
		try {
			TypedQuery<GroupMembership> query = getEntityManager().createNamedQuery("GroupMembership.findByMember", GroupMembership.class);
			query.setParameter("memberId", memberId);
			// getResultList gives an empty list rather than throwing when the member has no
			// memberships.
			return query.getResultList();
		} catch (NoResultException nre) {
			throw new NoSuchObjectException("No Stored Files found : " + gm);
		}
	}

}
