/*
 * Stores Group entities through the generic BaseRepositoryImpl and adds creation, lookup by full
 * name and a delete that frees the name. create fills timestamps, version and audit fields before
 * handing the entity to super.create. findByGroupFullName runs the named query
 * "Group.findByGroupFullName". delete lets the base class act first and then renames the group.
 */
package com.galroto.ctf.group.repository.impl;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.repository.GroupRepository;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class GroupRepositoryImpl extends BaseRepositoryImpl<Group> implements GroupRepository {

	public GroupRepositoryImpl() {
		super(Group.class);
	}

	@Override
	public Group create(String fullName, String description,
			String createdByUserId ) {
		Group group = new Group();
		group.setFullName(fullName);
		group.setDescription(description);
		// One date feeds both fields, so a new group's created and last-modified times are equal.
		Date dateNow = getCurrentDate();
		group.setDateCreated(dateNow);
		group.setDateLastModified(dateNow);
		// New groups start at version 100, not 0 or 1.
		group.setVersion(100);
		// With a null creator, both createdBy and lastModifiedBy stay unset.
		if (null != createdByUserId) {
       group.setCreatedBy(createdByUserId);
       group.setLastModifiedBy(createdByUserId);
		}
		
		super.create(group);
		return group;

	}

	@Override
	public Group findByGroupFullName(String fullName)
			throws NoSuchObjectException {
		Group grp = null;
		try {
		TypedQuery<Group> query = getEntityManager().createNamedQuery(
				"Group.findByGroupFullName", Group.class);
		query.setParameter("fullName", fullName);
		// A name matching no group raises NoResultException, converted below; more than one match
		// raises NonUniqueResultException, which is not caught.
		grp = query.getSingleResult();
		return grp;
		} catch (NoResultException nre ) {
			throw new NoSuchObjectException("No Groups found with the group name: " + fullName);
		}
	}

	@Override
	public void delete(UserDO userDO, CTFObject entity) {
		super.delete(userDO, entity);
		// The cast requires the entity to be a Group; for example, a group with id g1 and name Dev
		// ends up named g1@Dev after delete.
		Group group = (Group) entity;
		// Prefix the name with the id so the deleted group's name becomes free again
		group.setFullName(entity.getId() + "@"+group.getFullName());	
	}
}
