package com.galroto.ctf.customizations.service;

/**
 * Remote business interface of the CustomizationServiceImpl session bean; it offers the same methods as the
 * local view {@link CustomizationService}.
 */
public interface CustomizationServiceRemote extends CustomizationService {
}
