/*
 * Adds to the shared base repository an operation that creates a commit record from a folder, a
 * title and a commit message.
 */
package com.galroto.ctf.scm.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.scm.model.Commit;

public interface CommitRepository extends BaseRepository<Commit> {
	Commit create (final IFolder folder, final String title, final String commitMessage);}
