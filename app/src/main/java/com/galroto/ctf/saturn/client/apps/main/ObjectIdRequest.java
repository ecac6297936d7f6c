/*
 * Request body holding a list of string ids. It also nests two small data holders, each giving a
 * colon-joined text form of its fields.
 */
package com.galroto.ctf.saturn.client.apps.main;

import java.util.List;

public class ObjectIdRequest {
    /**
     * Package-private, unlike the other fields, so code in the same package can reach it without
     * the getter.
     */
    List<String> mIds;
    
    public List<String> getIds() {
        return mIds;
    }

    public void setIds(List<String> ids) {
        mIds = ids;
    }

    /**
     * Identifies an SCM folder by project path, SCM path and revision.
     */
    public static class ScmFolderPathData {
        private String mProjectPath;
        private String mScmPath;
        private String mRevision;
        public String getProjectPath() {
            return mProjectPath;
        }
        public void setProjectPath(String projectPath) {
            mProjectPath = projectPath;
        }
        public String getScmPath() {
            return mScmPath;
        }
        public void setScmPath(String scmPath) {
            mScmPath = scmPath;
        }
        public String getRevision() {
            return mRevision;
        }
        public void setRevision(String revision) {
            mRevision = revision;
        }
        @Override
        public String toString() {
            // With project proj, SCM path trunk/src and revision 42 this yields
            // ScmFolderPathData:proj:trunk/src:42; a null field prints as the text null, since
            // StringBuilder.append writes null that way.
            return new StringBuilder("ScmFolderPathData:")
                .append(getProjectPath())            
                .append(':')
                .append(getScmPath())
                .append(':')
                .append(getRevision())
                .toString();
        }
    }
    /**
     * Identifies a repository by id and revision.
     */
    public static class RepositoryIdData {
        private String mRepositoryId;
        private String mRevision;
        public String getRepositoryId() {
            return mRepositoryId;
        }
        public void setRepositoryId(String repositoryId) {
            mRepositoryId = repositoryId;
        }
        public String getRevision() {
            return mRevision;
        }
        public void setRevision(String revision) {
            mRevision = revision;
        }
        @Override
        public String toString() {
            // With id repo1 and revision 7 this yields RepositoryIdData:repo1:7.
            return new StringBuilder("RepositoryIdData:")
                    .append(getRepositoryId())            
                    .append(':')
                    .append(getRevision())
                    .toString();
        }
    }
}
