/*
 * Converts a list of SCM repository records into a JSON-ready list of flat repository views.
 * fromRepositoryList maps each RepositoryDO through RepositoryEntity.fromRepositoryDO, which takes
 * out string ids, the path string, the repository directory and the parameters as key/value pairs.
 * The response is itself an ArrayList, so it serializes as a JSON array. lastIndexedCommits is the
 * one mutable field: the mapping leaves it null, and only setLastIndexedCommits changes it.
 */
package com.galroto.ctf.rest.codesearch.entities;

import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PostRepositoriesResponseEntity extends ArrayList<PostRepositoriesResponseEntity.RepositoryEntity> {
    /**
     * Copies the given items into the new list, so later changes to the source collection do not
     * reach the response.
     */
    public PostRepositoriesResponseEntity(Collection<RepositoryEntity> items) {
        super(items);
    }
    
    public static PostRepositoriesResponseEntity fromRepositoryList(List<RepositoryDO> repoList) {
        List<RepositoryEntity> repoEntities = new ArrayList<RepositoryEntity>();
        // A null list yields an empty response rather than an error. Otherwise, repositories
        // appear in the same order as in the input.
        if (repoList != null) {
            for (RepositoryDO repo : repoList) {
                RepositoryEntity repoEntity = RepositoryEntity.fromRepositoryDO(repo);
                repoEntities.add(repoEntity);
            }
        }
        return new PostRepositoriesResponseEntity(repoEntities);
    }
    
    public static class RepositoryEntity {
        private final String id;
        private final Date lastModifiedDate;
        private final String path;
        private final String projectId;
        private final String repositoryDirectory;
        private final List<Map.Entry<String, String>> params;
        /**
         * Not final and not set by the constructor, so it stays null until setLastIndexedCommits
         * is called.
         */
        private Map<String, String> lastIndexedCommits;
        
        private RepositoryEntity(String id, Date lastModifiedDate,
                                 String path, String projectId,
                                 String repositoryDirectory,
                                 List<Map.Entry<String, String>> params) {
            super();
            this.id = id;
            this.lastModifiedDate = lastModifiedDate;
            this.path = path;
            this.projectId = projectId;
            this.repositoryDirectory = repositoryDirectory;
            this.params = params;
        }
        
        public String getId() {
            return id;
        }
        
        /**
         * Returns the same Date instance the entity received from the repository record, so
         * changes made through the returned object alter this entity. The annotation silences the
         * FindBugs warning about that.
         */
        @SuppressFBWarnings("EI_EXPOSE_REP")
        public Date getLastModifiedDate() {
            return lastModifiedDate;
        }
        
        public String getPath() {
            return path;
        }
        
        public String getProjectId() {
            return projectId;
        }
        
        public String getRepositoryDirectory() {
            return repositoryDirectory;
        }
        
        public List<Map.Entry<String, String>> getParams() {
            return params;
        }
        
        public Map<String, String> getLastIndexedCommits() {
            return this.lastIndexedCommits;
        }
        
        public void setLastIndexedCommits(Map<String, String> commits) {
            this.lastIndexedCommits = commits;
        }

        public static RepositoryEntity fromRepositoryDO(RepositoryDO repo) {
            // The list is handed to the constructor empty and filled afterwards. This works
            // because the entity keeps the same list reference rather than a copy, so the entries
            // added below are visible through getParams.
            List<Map.Entry<String, String>> params =
                    new ArrayList<Map.Entry<String, String>>();
            // The repository id and the project id are flattened to plain strings via getGuid, and
            // the path is flattened via getPathString.
            RepositoryEntity entity = 
                    new RepositoryEntity(repo.getId().getGuid(),
                                         repo.getLastModifiedDate(),
                                         repo.getPath().getPathString(),
                                         repo.getProjectId().getGuid(),
                                         repo.getRepositoryPath(),
                                         params);
            // Each parameter becomes one key/value entry, in the order getParams returns them. A
            // list of entries, unlike a map, keeps duplicate keys: two params with key x both
            // appear.
            for (RepositoryParamDO param : repo.getParams()) {
                params.add(new AbstractMap.SimpleEntry<String, String>(param.getParamKey(),
                                                                       param.getParamValue()));
            }
            return entity;
        }
    }
}
