/*
 * Contract for digest entries: store a user's raw source and entry bytes for a project and
 * application, and list the entries of one user within one project.
 */
package com.galroto.ctf.messaging.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.messaging.model.DigestEntry;

import java.util.Collection;

public interface DigestEntryRepository extends BaseRepository<DigestEntry> {
	DigestEntry create(String digestUserId, byte[] messageSource, String projectId,
			String applicationName, byte[] entryData);
	Collection<DigestEntry> findByUserAndProject(String digestUserId, String projectId);

}
