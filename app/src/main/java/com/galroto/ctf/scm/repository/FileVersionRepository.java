/*
 * Declares how file-version records are created from a file key, a commit key and version details,
 * and how one version is found by version string within a repository or by commit.
 */
package com.galroto.ctf.scm.repository;

import com.galroto.ctf.scm.model.FileVersion;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmFileKey;

public interface FileVersionRepository {
    FileVersion create(final ScmFileKey fileKey, final CommitKey commitKey, final String stringVersion,
            final String status, final String refFileName, final String refVersion);
    FileVersion findByVersionAndRepositoryId(final String stringVersion, RepositoryKey repositoryId);
    FileVersion findByCommitId(CommitKey commitId);
    FileVersion findByGitCommitId (CommitKey commitId);
}
