package com.galroto.ctf.common.repository;

import com.galroto.ctf.common.model.FolderPreference;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

/**
 * Repository of the saved column and sort settings of users on folders.
 */
@Dependent
public class FolderPreferenceRepository extends BaseRepositoryImpl<FolderPreference> {

    public FolderPreferenceRepository() {
        super(FolderPreference.class);
    }

    /**
     * Stores a new folder preference.
     *
     * @param name the name of the preference
     * @param folderKey the folder
     * @param userId the id of the user the preference belongs to
     * @param visibleColumns the columns shown, comma separated
     * @param defaultPreference whether it is the user's default on the folder
     * @param sortColumns the sort columns
     * @param sortOrders the sort orders of the sort columns
     * @return the new preference
     */
    public FolderPreference create(String name, FolderKey folderKey, String userId, String visibleColumns,
            boolean defaultPreference, String sortColumns, String sortOrders) {
        FolderPreference folderPreference = new FolderPreference();
        folderPreference.setName(name);
        folderPreference.setFolderId(folderKey.getGuid());
        folderPreference.setUserId(userId);
        folderPreference.setVisibleColumns(visibleColumns);
        folderPreference.setDefaultPreference(defaultPreference);
        folderPreference.setSortColumns(sortColumns);
        folderPreference.setSortOrders(sortOrders);
        create(folderPreference);
        return folderPreference;
    }

    /**
     * @param folderId the id of the folder
     * @param userId the id of the user
     * @return the user's default preference on the folder
     * @throws javax.persistence.NoResultException if the user has none
     */
    public FolderPreference findDefaultFolderPreference(String folderId, String userId) {
        TypedQuery<FolderPreference> query = getEntityManager()
                .createNamedQuery("FolderPreference.findDefaultFolderPreference", FolderPreference.class);
        query.setParameter("folderId", folderId);
        query.setParameter("userId", userId);
        return query.getSingleResult();
    }

    /**
     * @param name the name of the preference
     * @param userId the id of the user
     * @param folderId the id of the folder
     * @return the user's preference of that name on the folder
     * @throws javax.persistence.NoResultException if there is none
     */
    public FolderPreference findFolderPreferenceByNameUserAndFolder(String name, String userId, String folderId) {
        TypedQuery<FolderPreference> query = getEntityManager()
                .createNamedQuery("FolderPreference.findFolderPreferenceByNameUserAndFolder", FolderPreference.class);
        query.setParameter("name", name);
        query.setParameter("userId", userId);
        query.setParameter("folderId", folderId);
        return query.getSingleResult();
    }

    /**
     * @param folderKey the folder
     * @param userId the id of the user
     * @return all of the user's preferences on the folder
     */
    public List<FolderPreference> findAllFolderPreferences(FolderKey folderKey, String userId) {
        TypedQuery<FolderPreference> query = getEntityManager()
                .createNamedQuery("FolderPreference.findAllFolderPreferences", FolderPreference.class);
        query.setParameter("userId", userId);
        query.setParameter("folderId", folderKey.getGuid());
        return query.getResultList();
    }
}
