package com.galroto.ctf.common.server.oauth.domain;

import java.util.Date;

/**
 * An identity provider users can log in through, and whether it is offered for federated login.
 */
public interface OAuthIDP {

    /**
     * @return the numeric key of the identity provider, 0 before it is stored
     */
    int getSurrogateId();

    String getName();

    void setName(String name);

    /**
     * @return whether the login page offers this identity provider
     */
    boolean getUseFederatedLogin();

    void setUseFederatedLogin(boolean useFederatedLogin);

    int getVersion();

    void setVersion(int version);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    String getCreatedById();

    void setCreatedById(String createdById);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);
}
