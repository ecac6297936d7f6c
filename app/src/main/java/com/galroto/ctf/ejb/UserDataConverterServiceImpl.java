/*
 * Converts between CTF User domain objects and the UserDO and UserList forms of the sf layer.
 * Single-user conversions go to GetUserDOAndUserRow and UserDataConverter. The generic convertToDO
 * and convertToDomainObject accept only User and UserDO respectively and throw SfSystemException
 * for any other type.
 */
package com.galroto.ctf.ejb;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;

@Dependent
public class UserDataConverterServiceImpl implements UserDataConverterService {

    @Override
    public List<User> convertUserList(UserList<UserRow> userList) {

        List<User> users = new ArrayList<User>();
        // A null input list yields null rather than an empty list; the list allocated above is
        // then discarded.
        if (userList == null) {
            return null;
        }

        for (UserRow userRow : userList) {
            // Rows are converted one by one and keep the iteration order of the UserList.
            users.add(GetUserDOAndUserRow.getUserRow(userRow));
        }
        return users;
    }

    public User convertUserDO(UserDO userDO) {
       return GetUserDOAndUserRow.getUserDO(userDO);
    }


    public ObjectDO convertToDO(Object object) {
        // instanceof is false for null, so a null argument also ends in the unsupported-conversion
        // exception.
        if (object instanceof User) {
            return convertToUserDO((User)object);
        } else {
            throw new SfSystemException("conversion not supported");
        }
    }


    @Override
    public Object convertToDomainObject(ObjectDO objectDO) {
        if (objectDO instanceof UserDO) {
            return convertUserDO((UserDO)objectDO);
        } else {
            throw new SfSystemException("conversion not supported");
        }
    }


    public UserDO convertToUserDO(User user){
        return UserDataConverter.convertToUserDO(user);
        
    }

    public UserList convertToUserList(List<User> users) {
        return UserDataConverter.convertToUserList(users);
    }
}
