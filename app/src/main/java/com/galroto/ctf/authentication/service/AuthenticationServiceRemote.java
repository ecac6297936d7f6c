package com.galroto.ctf.authentication.service;

/**
 * Remote business interface of the AuthenticationServiceImpl session bean; it offers the same methods as the
 * local view {@link AuthenticationService}.
 */
public interface AuthenticationServiceRemote extends AuthenticationService {
}
