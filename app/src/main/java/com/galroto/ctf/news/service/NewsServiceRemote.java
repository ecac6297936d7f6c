package com.galroto.ctf.news.service;

/**
 * Remote business interface of the NewsServiceImpl session bean; it offers the same methods as the
 * local view {@link NewsService}.
 */
public interface NewsServiceRemote extends NewsService {
}
