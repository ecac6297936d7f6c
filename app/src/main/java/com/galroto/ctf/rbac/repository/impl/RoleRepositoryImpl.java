/*
 * Creates, looks up and deletes Role entities, and runs native SQL to find which projects and
 * which active users a role reaches. Both create methods fill in the version, flags and
 * timestamps, then persist through the base class. The finders use named queries, some through the
 * base class's cached helper. delete removes dependents by hand: after the base deletion it
 * detaches and removes each role operation, role user, default user class and operation cluster
 * through the four injected repositories. The native queries union direct user assignments with
 * assignments made through groups.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleDefaultUserClass;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.galroto.ctf.rbac.model.RoleUser;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.galroto.ctf.rbac.repository.RoleDefaultUserClassRepo;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.galroto.ctf.rbac.repository.RoleRepository;
import com.galroto.ctf.rbac.repository.RoleUserRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.RoleKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class RoleRepositoryImpl extends BaseRepositoryImpl<Role> implements
        RoleRepository {

    /**
     * The four injected repositories are used only by delete, to remove the rows that belong to a
     * role.
     */
    @Inject
    RoleDefaultUserClassRepo roleDefaultUserClassRepo;

    @Inject
    OperationClusterRepository clusterRepo;

    @Inject
    RoleUserRepository roleUserRepo;

    @Inject
    RoleOperationRepository roleOpRepo;

    public RoleRepositoryImpl() {
        super(Role.class);
    }

    @Override
    public Role create(String title, UserDO createdBy, Project project,
            String description, String status, String type, boolean requestable) {
        Role item = new Role();
        RoleKey rKey = TfKeyGenerator.generateOldWay(RoleKey.class);

        item.setTitle(title);
        // New roles start at version 100, not deleted, with blockRecurse set; the creation and
        // last-modified dates share one timestamp, so they are equal on a fresh role.
        item.setVersion(100);
        item.setDeleted(false);
        item.setDescription(description);
        item.setStatus(status);
        item.setType(type);
        item.setRequestable(requestable);
        item.setBlockRecurse(true);
        Date dateCreated = getCurrentDate();
        item.setDateCreated(dateCreated);
        item.setDateLastModified(dateCreated);

        // A null createdBy leaves both the creator and the last modifier null instead of failing.
        String userId = createdBy == null ? null : createdBy.getId().getGuid();
        item.setCreatedBy(userId);
        item.setLastModifiedBy(userId);

        item.setCreatedInProjectLocal(project);

        super.create(item);
        return item;
    }

    @Override
    public Role createQuickRole(String title, UserDO createdBy, Project project,
            String description, String status, UserDO user, String type, boolean requestable) {
	Role item = new Role();
        RoleKey rKey = TfKeyGenerator.generateOldWay(RoleKey.class);

        item.setTitle(title);
        item.setVersion(100);
        item.setDeleted(false);
        item.setDescription(description);
        item.setStatus(status);
        item.setType(type);
        item.setRequestable(requestable);
        item.setBlockRecurse(true);
        Date dateCreated = getCurrentDate();
        item.setDateCreated(dateCreated);
        item.setDateLastModified(dateCreated);

	super.create(item);
	
		String userId = createdBy == null ? null : createdBy.getId().getGuid();
		item.setCreatedBy(userId);
		item.setLastModifiedBy(userId);

		item.setCreatedInProjectLocal(project);

		// quickRoleUser holds the given user's GUID, or null when no user is passed.
		if (user == null) {
			item.setQuickRoleUser(null);
		} else {
			item.setQuickRoleUser(user.getId().getGuid());
		}

		return item;
	}

    @Override
    public Role findByQuickRoleUser(String userId, String path) {
        TypedQuery<Role> qry = getEntityManager().createNamedQuery(
                "Role.findByQuickRoleUser", Role.class);
        qry.setParameter("quickRoleUserId", userId);
        qry.setParameter("path", path);
        // getSingleResult throws NoResultException when no role matches and
        // NonUniqueResultException when more than one does, so callers must handle both.
        return qry.getSingleResult();

    }

    @Override
    public Role findByTitle(String projectId, String title) {
        // Goes through the base class's cached named-query helper, unlike findByQuickRoleUser and
        // findByProjectId.
        TypedQuery<Role> qry = createNamedQueryWithCache(
                "Role.findByTitle", Role.class);
        qry.setParameter("createdInProject", projectId);
        qry.setParameter("title", title);
        return qry.getSingleResult();
    }

    @Override
    public Role findByDefaultUserClass(String projectId, Integer defaultUserClassId) {
	    TypedQuery<Role> qry = createNamedQueryWithCache(
		    "Role.findByDefaultUserClass", Role.class);

        qry.setParameter("createdInProject", projectId);
        qry.setParameter("defaultUserClassId", defaultUserClassId);
        return qry.getSingleResult();
    }

    @Override
    public Collection<Role> findByProjectId(String projectId) {
        TypedQuery<Role> query = getEntityManager().createNamedQuery("Role.findByProjectId", Role.class);
        query.setParameter("createdInProject", projectId);
        return query.getResultList();
    }


    @Override
    public void delete(UserDO user, CTFObject obj) {
        super.delete(user, obj);
        // obj must be a Role; the cast throws ClassCastException otherwise.
        Role role = (Role) obj;
        Collection<RoleOperation> roleOpResultList = role.getRoleOperations();
        for (RoleOperation rOp : roleOpResultList) {
            // Each child's back-reference to the role is nulled before its repository removes it,
            // and the role's collection is cleared after the loop so the role no longer refers to
            // removed entities.
            rOp.setRole(null);
            roleOpRepo.remove(rOp);
        }
        roleOpResultList.clear();
        Collection<RoleUser> roleUserResultList = role.getRoleUsers();
        for (RoleUser rUser : roleUserResultList) {
            rUser.setRole(null);
            roleUserRepo.remove(rUser);
        }
        roleUserResultList.clear();

        RoleDefaultUserClass rDefUserClass = role.getRoleDefaultUserClasses();
        // A role may have no default user class, in which case this removal step is skipped.
        if(rDefUserClass != null){
            role.setRoleDefaultUserClasses(null);
            roleDefaultUserClassRepo.remove(rDefUserClass);
        }

        Collection<OperationCluster> opClusters = role.getOperationClusters();
        for (OperationCluster opCluster : opClusters) {
            opCluster.setRole(null);
            clusterRepo.remove(opCluster);
        }
        opClusters.clear();
    }

    /**
     * Native SQL that lists every project where a Global role is assigned, either directly to
     * users through role_user or to groups through role_group. UNION merges the two branches and
     * drops duplicates, so a project found by both appears once. A role whose type is not Global
     * yields no rows.
     */
    private static final String PROJECT_IDS =
        " (SELECT DISTINCT ru.project_id " +
              " FROM role r, role_user ru " +
              " WHERE r.id = :roleId " +
              "   AND r.type = 'Global' " +
              "   AND r.id = ru.role_id) " +
              " UNION " +
        " (SELECT DISTINCT rg.project_id " +
              " FROM role r, role_group rg " +
              " WHERE r.id = :roleId " +
              "   AND r.type = 'Global' " +
              "   AND r.id = rg.role_id)";

    @Override
    public List<String> findProjectIdsByGlobalRole(String globalRoleId) {
        Query query = getEntityManager().createNativeQuery(PROJECT_IDS);
        query.setParameter("roleId", globalRoleId);
        // Native queries return an untyped list; each row here is the single project_id column and
        // is treated as a String.
        @SuppressWarnings("unchecked")
        List<String> resultList = query.getResultList();
        return resultList;
    }

    /**
     * Native SQL for the usernames of Active users who hold the role in one project, either by
     * direct assignment or through membership in an assigned group. UNION drops duplicates, so a
     * user reached both ways is listed once.
     */
    private static final String USERNAMES =
        " (SELECT DISTINCT u.username " +
              " FROM role r, role_user ru, sfuser u " +
              " WHERE r.id = :roleId " +
              "   AND r.id = ru.role_id " +
              "   AND ru.project_id = :projectId " +
              "   AND ru.user_id = u.id " +
              "   AND u.status = 'Active') " +
              " UNION " +
        " (SELECT DISTINCT u.username " +
              " FROM role r, role_group rg, groupmembership gm, sfuser u " +
              " WHERE r.id = :roleId " +
              "   AND r.id = rg.role_id " +
              "   AND rg.project_id = :projectId " +
              "   AND rg.group_id = gm.group_id " +
              "   AND gm.member_id = u.id " +
              "   AND u.status = 'Active')";

    @Override
    public List<String> findUsernamesByRoleAndProject(String roleId, String projectId) {
        Query query = getEntityManager().createNativeQuery(USERNAMES);
        query.setParameter("roleId", roleId);
        query.setParameter("projectId", projectId);
        @SuppressWarnings("unchecked")
        List<String> resultList = query.getResultList();
        return resultList;

    }

}
