package com.galroto.ctf.frs.service;

/**
 * Remote business interface of the FrsServiceImpl session bean; it offers the same methods as the
 * local view {@link FrsService}.
 */
public interface FrsServiceRemote extends FrsService {
}
