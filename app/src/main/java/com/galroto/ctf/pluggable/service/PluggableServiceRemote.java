package com.galroto.ctf.pluggable.service;

/**
 * Remote business interface of the PluggableServiceImpl session bean; it offers the same methods as the
 * local view {@link PluggableService}.
 */
public interface PluggableServiceRemote extends PluggableService {
}
