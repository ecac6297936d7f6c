package com.galroto.ctf.template.service;

/**
 * Remote business interface of the TemplateServiceImpl session bean; it offers the same methods as the
 * local view {@link TemplateService}.
 */
public interface TemplateServiceRemote extends TemplateService {
}
