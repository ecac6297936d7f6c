package com.galroto.ctf.categorization.service;

/**
 * Remote business interface of the CategorizationServiceImpl session bean; it offers the same methods as the
 * local view {@link CategorizationService}.
 */
public interface CategorizationServiceRemote extends CategorizationService {
}
