/*
 * Declares password history storage keyed by a user's surrogate id, where entries can be created,
 * listed, counted and deleted one at a time.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.common.server.user.domain.PasswordHistory;
import com.galroto.ctf.ejb.common.domain.Repository;

public interface PasswordHistoryRepository extends Repository {

    PasswordHistory create(int userSurrogateId, String password);

    Iterable<PasswordHistory> findByUserSurrogateId(int surrogateId);

    int countByUserSurrogateId(int surrogateId);

    void deletePasswordHistory(PasswordHistory passwordHistory);
}
