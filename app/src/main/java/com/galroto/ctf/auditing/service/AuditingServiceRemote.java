package com.galroto.ctf.auditing.service;

/**
 * Remote business interface of the AuditingServiceImpl session bean; it offers the same methods as the
 * local view {@link AuditingService}.
 */
public interface AuditingServiceRemote extends AuditingService {
}
