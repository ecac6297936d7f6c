package com.galroto.ctf.team.service;

/**
 * Remote business interface of the TeamServiceImpl session bean; it offers the same methods as the
 * local view {@link TeamService}.
 */
public interface TeamServiceRemote extends TeamService {
}
