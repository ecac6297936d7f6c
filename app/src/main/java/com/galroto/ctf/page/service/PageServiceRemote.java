package com.galroto.ctf.page.service;

/**
 * Remote business interface of the PageServiceImpl session bean; it offers the same methods as the
 * local view {@link PageService}.
 */
public interface PageServiceRemote extends PageService {
}
