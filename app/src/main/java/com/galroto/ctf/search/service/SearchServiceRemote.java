package com.galroto.ctf.search.service;

/**
 * Remote business interface of the SearchServiceImpl session bean; it offers the same methods as the
 * local view {@link SearchService}.
 */
public interface SearchServiceRemote extends SearchService {
}
