package com.galroto.ctf.wiki.service;

/**
 * Remote business interface of the WikiServiceImpl session bean; it offers the same methods as the
 * local view {@link WikiService}.
 */
public interface WikiServiceRemote extends WikiService {
}
