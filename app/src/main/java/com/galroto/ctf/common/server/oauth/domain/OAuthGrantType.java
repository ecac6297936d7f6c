package com.galroto.ctf.common.server.oauth.domain;

import java.util.Date;

/**
 * A grant type of the OAuth identity provider, e.g. authorization_code or a custom one.
 */
public interface OAuthGrantType {

    /**
     * @return the numeric key of the grant type, 0 before it is stored
     */
    int getSurrogateId();

    /**
     * @return the name of the grant type
     */
    String getGrantType();

    /**
     * @return whether the grant type is one of the product's own
     */
    boolean getIsCustom();

    int getVersion();

    Date getDateCreated();

    String getCreatedById();

    Date getDateLastModified();

    String getLastModifiedById();
}
