/*
 * Records file versions for a commit and answers file queries for a repository. addScmFileVersion
 * looks the file up by repository GUID and filename; when none exists, it creates the file record
 * first and then the version record, always returning the file key. The list and existence methods
 * pass their arguments straight through to static ScmFileListQuery methods. The two injected
 * repositories are the only collaborators the write path uses.
 */
package com.galroto.ctf.scm.ejb.impl;

import com.galroto.ctf.scm.model.ScmFile;
import com.galroto.ctf.scm.repository.FileVersionRepository;
import com.galroto.ctf.scm.repository.ScmFileRepository;
import com.jalvinex.sf.server.apps.scm.ScmFileListQuery;
import com.jalvinex.sf.server.services.scm.ScmFileList;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmFileKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class ScmFileHelperBean {

    @Inject
    private ScmFileRepository fileRepo;
    @Inject
    private FileVersionRepository fileVersionRepo;

    @SuppressWarnings({"UnnecessaryLocalVariable"})
    private ScmFileKey createScmFile(RepositoryKey repositoryId, CommitKey commitKey, String scmFile,
                                     String initialVersion, String status, String refFilename, String refVersion ) {
        // fileKey is still null when passed to fileRepo.create; the key used for the version row
        // is taken from the returned entity's id, so the file must be created before its version.
        ScmFileKey fileKey = null;
        ScmFile scmFileBean  = fileRepo.create(fileKey, repositoryId, scmFile);
        fileKey = new ScmFileKey(scmFileBean.getId());
        fileVersionRepo.create(fileKey, commitKey, initialVersion, status, refFilename, refVersion);
        return fileKey;
    }

    @SuppressWarnings({"UnnecessaryLocalVariable"})
    public ScmFileKey addScmFileVersion(RepositoryKey repositoryId, CommitKey commitKey,
                                        String filename, String version, String versionStatus,
                                        String refFilename, String refVersion) {
        ScmFileKey fileKey = null;
        ScmFile fileLocal = null;
        try {
            // A null repositoryId throws NullPointerException here; a NoResultException from this
            // call sends control to createScmFile, which creates the file and its first version.
            fileLocal = fileRepo.findByFilename(repositoryId.getGuid(),filename);
            fileKey = new ScmFileKey(fileLocal.getId());
            fileVersionRepo.create(fileKey, commitKey, version, versionStatus, refFilename, refVersion);
        } catch (NoResultException e) {
            // Both branches create exactly one version row carrying the same commit, version,
            // status and reference values.
            fileKey = createScmFile(repositoryId, commitKey, filename, version, versionStatus, refFilename, refVersion);
        }
        return fileKey;
    }

    /**
     * Delegates the whole query to ScmFileListQuery; neither injected repository is used here.
     */
    public ScmFileList listScmFilesByCommit(CommitKey commitId) {
        return ScmFileListQuery.executeQuery(commitId);
    }

    public ScmFileList listScmFilesByFilename(RepositoryKey repositoryId, String filename) {
        return ScmFileListQuery.executeQuery(repositoryId, filename);
    }

    /**
     * exactMatch is passed through unchanged to ScmFileListQuery.doesFileExist.
     */
    public boolean doesFileExist(RepositoryKey repositoryId, String filename, boolean exactMatch) {
        return ScmFileListQuery.doesFileExist(repositoryId, filename, exactMatch);
    }
}
