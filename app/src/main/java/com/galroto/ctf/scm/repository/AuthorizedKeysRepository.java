/*
 * Declares persistence operations for a user's stored authorized-keys text: creating a record and
 * finding one by user name.
 */
package com.galroto.ctf.scm.repository;

import com.galroto.ctf.scm.model.AuthorizedKeys;
import com.jalvinex.sf.server.types.AuthorizedKeysKey;

public interface AuthorizedKeysRepository {
    AuthorizedKeys create (final AuthorizedKeysKey id, final String userName, final String authorizedKeys);
    AuthorizedKeys findByUsername(final String userName);
}
