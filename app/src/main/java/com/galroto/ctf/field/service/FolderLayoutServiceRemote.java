package com.galroto.ctf.field.service;

/**
 * Remote business interface of the FolderLayoutServiceImpl session bean; it offers the same methods as the
 * local view {@link FolderLayoutService}.
 */
public interface FolderLayoutServiceRemote extends FolderLayoutService {
}
