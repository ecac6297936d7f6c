package com.galroto.ctf.common.server.uservault.domain;

import java.util.Date;

/**
 * The vault of a user in a project: the user's recently visited objects and similar entries,
 * kept as one JSON document.
 */
public interface UserVault {

    /**
     * @return the JSON document
     */
    String getValue();

    void setValue(String value);

    void setDateLastModified(Date dateLastModified);
}
