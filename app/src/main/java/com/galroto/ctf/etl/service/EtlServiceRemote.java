package com.galroto.ctf.etl.service;

/**
 * Remote business interface of the EtlServiceImpl session bean; it offers the same methods as the
 * local view {@link EtlService}.
 */
public interface EtlServiceRemote extends EtlService {
}
