package com.galroto.ctf.common.server.oauth.domain;

import java.util.Date;
import java.util.Set;

/**
 * A service known to the OAuth identity provider: its id and the claims its tokens carry, with
 * the clients allowed to use it.
 */
public interface OAuthService {

    /**
     * @return the numeric key of the service, 0 before it is stored
     */
    int getSurrogateId();

    /**
     * @return the service id, e.g. the name clients ask tokens for
     */
    String getServiceId();

    /**
     * @return the claims of the service's tokens, comma separated
     */
    String getClaims();

    /**
     * @return the clients linked to the service
     */
    Set<? extends OAuthClient> getClients();

    int getVersion();

    Date getDateCreated();

    String getCreatedById();

    Date getDateLastModified();

    String getLastModifiedById();
}
