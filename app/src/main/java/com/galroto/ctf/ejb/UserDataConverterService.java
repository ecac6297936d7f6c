/*
 * Declares conversions in both directions between the newer layer's User and the older service
 * layer's user types (UserDO, UserList of UserRow, ObjectDO), for single users and for lists.
 */
package com.galroto.ctf.ejb;

import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.List;

/**
 * Business interface of the UserDataConverterServiceImpl bean.
 */
public interface UserDataConverterService {

    List<User> convertUserList(UserList<UserRow> userList);

    User convertUserDO(UserDO userDO);

    ObjectDO convertToDO(Object object);

    /**
     * The result is typed Object, so callers cast it to the domain type they expect.
     */
    Object convertToDomainObject(ObjectDO objectDO);

    UserDO convertToUserDO(User user);

    UserList convertToUserList(List<User> users);
}
