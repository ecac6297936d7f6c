package com.galroto.ctf.common.server.requestapproval.domain;

import java.util.Date;

/**
 * A request for a user account, waiting for approval: the data of the account asked for and the
 * state of the request.
 */
public interface UserRequest {

    /**
     * @return the id of the request
     */
    String getId();

    void setId(String id);

    String getUsername();

    void setUsername(String username);

    String getEmail();

    void setEmail(String email);

    String getFullName();

    void setFullName(String fullName);

    String getCompanyName();

    String getLocale();

    String getTimeZone();

    /**
     * @return the encrypted password the requester chose
     */
    String getPassword();

    boolean getIsSuperUser();

    boolean getIsRestrictedUser();

    /**
     * @return the state of the request, e.g. Pending
     */
    String getRequestStatus();

    Date getCreatedDate();

    void setCreatedDate(Date createdDate);

    /**
     * @return when the request was made, in milliseconds since the epoch
     */
    long getApplyDate();

    String getLastModifiedBy();

    Date getLastModifiedDate();
}
