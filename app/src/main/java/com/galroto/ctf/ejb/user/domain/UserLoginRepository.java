/*
 * Declares login record storage that can be looked up by surrogate id, by username or a lowercase
 * form of it, or by a list of surrogate ids, and can be created or saved.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.Date;
import java.util.List;

public interface UserLoginRepository extends Repository {

    UserLogin create(int userSurrogateId, Date lastLoginDate, Date lastFailedLoginDate, int failedLoginCount);

    UserLogin findByUserSurrogateId(int surrogateId);

    UserLogin findByUsername(String username);

    UserLogin findByUsernameLowerCase(String username);

    void setUserLogin(UserLogin userLogin);

    Iterable<UserLogin> findUserLoginsByUserSurrogateIds(List<Integer> surrogateIds);

}
