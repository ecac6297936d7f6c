package com.galroto.ctf.cluster;

/**
 * Local business interface of the ServerStateServiceImpl session bean.
 */
public interface ServerStateService {

    boolean isActive();

    void setActive(boolean active);

    boolean isPassivated();
}
