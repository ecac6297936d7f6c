/*
 * Declares the persistence operations for Group entities on top of BaseRepository: creation from a
 * name, a description and a creator id, lookup by full name, and the inherited remove and touch.
 */
package com.galroto.ctf.group.repository;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.group.model.Group;
import com.jalvinex.sf.server.services.user.UserDO;

public interface GroupRepository extends BaseRepository<Group> {

	public Group create (String fullName, String description,
			String createdBy);

	/**
	 * GroupRepositoryImpl raises NoSuchObjectException when no group carries the name.
	 */
	public Group findByGroupFullName(String fullName) throws NoSuchObjectException;

	@Override
	public void remove(Group group);

	@Override
	public void touch(UserDO userDO, int transactionType, CTFObject entiy)
			throws VersionMismatchException;
}
