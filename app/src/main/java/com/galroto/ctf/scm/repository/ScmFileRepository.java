/*
 * Declares creation of a file record under a repository and lookup of one file by repository
 * identifier and file name.
 */
package com.galroto.ctf.scm.repository;

import com.galroto.ctf.scm.model.ScmFile;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmFileKey;

public interface ScmFileRepository{
	 ScmFile create (final ScmFileKey id, final RepositoryKey repository, final String filename);
	 ScmFile findByFilename (final String reposId, final String filename);
}
