package com.galroto.ctf.integration.service;

/**
 * Remote business interface of the IntegrationServiceImpl session bean; it offers the same methods as the
 * local view {@link IntegrationService}.
 */
public interface IntegrationServiceRemote extends IntegrationService {
}
