/*
 * Persists role-to-user assignments and checks whether a user holds any role in a given set.
 * create links a role, a user's GUID and a project under a new GUID id, and findByName runs a
 * named query. isUserInRoles builds a native SQL union over direct assignments and group
 * memberships, expanding the role list into numbered named parameters before binding them.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleUser;
import com.galroto.ctf.rbac.repository.RoleUserRepository;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class RoleUserRepositoryImpl extends BaseRepositoryImpl<RoleUser>
        implements RoleUserRepository {

    public RoleUserRepositoryImpl() {
        super(RoleUser.class);
    }

    @Override
    public RoleUser create(Role role, UserDO user, Project project) {
        RoleUser rUser = new RoleUser();
        rUser.setId(GuidKey.newKey().getGuid());
        rUser.setRole(role);
        // A null user stores a null user id instead of failing.
        if(user != null) {
	    	rUser.setUser(user.getId().getGuid());
        } else {
        	rUser.setUser(null);
        }
        rUser.setProjectLocal(project);
        super.create(rUser);
        return rUser;
    }

    @Override
    public RoleUser findByName(String userName, String role, String path) {
	    TypedQuery<RoleUser> qry = getEntityManager().createNamedQuery(
		    "RoleUser.findByName", RoleUser.class);
        qry.setParameter("username", userName);
        qry.setParameter("roleId", role);
        qry.setParameter("path", path);

        return qry.getSingleResult();
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean isUserInRoles(String userId, List<String> roleIdList) {

		// A null or empty role list returns false before constructInParamter runs; that helper
		// always emits :roleId0, which would be left unbound for an empty list.
		if ((roleIdList == null) || (roleIdList.size() == 0))
			return false;

		String queryString = "(SELECT  user_id"
				+ "  FROM    role_user"
				+ " WHERE"
				+ "          user_id = :userId"
				+ "          AND (role_id IN IN_QUERY))"
				+ " UNION (SELECT  gm.member_id"
				+ "  FROM    role_group rg,"
				+ "          groupmembership gm"
				+ "  WHERE"
				+ "          rg.group_id = gm.group_id"
				+ "          AND gm.member_id=:userId"
				+ "          AND (rg.role_id IN IN_QUERY))" + " ";

		String IN_QUERY = constructInParamter(roleIdList);
		// Both IN_QUERY markers are replaced with the same list. For three ids each becomes
		// (:roleId0,:roleId1,:roleId2), and the loop below binds roleId0 to roleId2 to the ids in
		// list order.
		queryString = queryString.replace("IN_QUERY", IN_QUERY);
		Query query = getEntityManager().createNativeQuery(queryString);
	    query.setParameter("userId", userId);
		for (int i = 0; i < roleIdList.size(); i++) {
			query.setParameter("roleId" + i, roleIdList.get(i));
		}

	    List result = query.getResultList();
		// A row from either branch means the user holds at least one of the roles, directly or
		// through a group.
		return (result != null) && (result.size() > 0);
	}

	// Builds an IN list of named parameters (:roleId0, :roleId1, ...), one per id
	private String constructInParamter(List<String> stringList) {

		// For a single id the loop does not run, and the result is (:roleId0).
		int size = stringList.size();
		StringBuilder inParams = new StringBuilder();
		inParams.append("(").append(":roleId0");
		for (int i = 1; i < size; i++) {
			inParams.append(",").append(":roleId").append(i);
		}
		inParams.append(")");
		return inParams.toString();
	}
}
