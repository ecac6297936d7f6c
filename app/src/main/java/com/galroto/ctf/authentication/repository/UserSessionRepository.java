/*
 * Persistence operations for UserSession beyond BaseRepository: removing all sessions, listing
 * client session ids, and deleting sessions by client session id.
 */
package com.galroto.ctf.authentication.repository;

import com.galroto.ctf.authentication.model.UserSession;
import com.galroto.ctf.common.repository.BaseRepository;

import java.util.List;
import java.util.Set;

public interface UserSessionRepository extends BaseRepository<UserSession> {
	void deleteAllUserSessions();
	List<String> findAllUserSessionClientId();
	void deleteUserSessions(Set<String> clientSessionIds);
}
