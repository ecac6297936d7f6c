/*
 * Creates commit records through the shared JPA base repository by setting the commit message on a
 * new entity and persisting it.
 */
package com.galroto.ctf.scm.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.scm.model.Commit;
import com.galroto.ctf.scm.repository.CommitRepository;

public class CommitRepositoryImpl extends BaseRepositoryImpl<Commit> implements CommitRepository {

	public CommitRepositoryImpl() {
		super(Commit.class);
	}

	@Override
	public Commit create(IFolder folder, String title, String commitMessage) {
		final Commit commit = new Commit();
		commit.setCommitMessage(commitMessage);
		// The same instance passed to the base create is returned to the caller.
		super.create(commit);
		return commit;
	}
}
