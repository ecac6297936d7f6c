package com.galroto.ctf.document.service;

/**
 * Remote business interface of the DocumentServiceImpl session bean; it offers the same methods as the
 * local view {@link DocumentService}.
 */
public interface DocumentServiceRemote extends DocumentService {
}
