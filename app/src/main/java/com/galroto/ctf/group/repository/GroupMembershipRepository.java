package com.galroto.ctf.group.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.group.model.GroupMembership;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;

public interface GroupMembershipRepository extends BaseRepository<GroupMembership> {

	/**
	 * Throws ObjectAlreadyExistsException when the group already has this user as a member, rather
	 * than adding a second membership row.
	 */
	public GroupMembership create (String groupId, UserKey userKey) throws ObjectAlreadyExistsException;
	/**
	 * Find a Group membership record by group id and member id
	 * 
	 * @param groupId the group id
	 * @param memberId the member id to search
	 * 
	 * @return the group membersip record
	 * @throws NoSuchObjectException object does not exist
	 */
	public GroupMembership findByGroupMember(String groupId, String memberId) throws NoSuchObjectException ;
	/**
	 * Find a Group membership record by member id
	 * 
	 * @param memberId the member id to search
	 * 
	 * @return the group membersip record
	 * @throws NoSuchObjectException object does not exist
	 */
	public Collection findByMember(String memberId) throws NoSuchObjectException ;

	@Override
	public void remove(GroupMembership groupMbr);
}
