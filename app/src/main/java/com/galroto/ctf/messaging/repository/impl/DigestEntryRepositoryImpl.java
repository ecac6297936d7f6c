/*
 * JPA repository for DigestEntry on BaseRepositoryImpl. create gives a new entry a GUID key and
 * the caller's user, project, application and byte data, then persists it. findByUserAndProject
 * runs a named query bound to one user and one project.
 */
package com.galroto.ctf.messaging.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.messaging.model.DigestEntry;
import com.galroto.ctf.messaging.repository.DigestEntryRepository;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class DigestEntryRepositoryImpl extends BaseRepositoryImpl<DigestEntry>
		implements DigestEntryRepository {

	public DigestEntryRepositoryImpl() {
		super(com.galroto.ctf.messaging.model.DigestEntry.class);
	}

	@Override
	public DigestEntry create(String digestUserId, byte[] msgSource, String projectId,
			String application, byte[] message) {
		final DigestEntry entry = new DigestEntry();
		// The id comes from a new GuidKey made with the "dgst" argument.
		final GuidKey key = GuidKey.newKey("dgst");
		entry.setId(key.getGuid());
		// No dates, version or creator fields are set here, unlike the other repositories in this
		// package.
		entry.setUserId(digestUserId);
		entry.setSourceData(msgSource);
		entry.setProjectId(projectId);
		entry.setApplicationName(application);
		entry.setEntryData(message);
		super.create(entry);
		return entry;
	}

	@Override
	public Collection<DigestEntry> findByUserAndProject(String digestUserId, String projectId) {
		// The named query must declare the parameters digestUserId and projectId, or setParameter
		// throws IllegalArgumentException.
		final TypedQuery<DigestEntry> query = this.getEntityManager().createNamedQuery(
				"DigestEntry.findByUserAndProject", DigestEntry.class);
		query.setParameter("digestUserId", digestUserId);
		query.setParameter("projectId", projectId);
		// Yields an empty list when the user has no entries in the project.
		return query.getResultList();
	}

}
