package com.galroto.ctf.ejb;

import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.server.user.jpa.JPAUser;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.ArrayList;

/**
 * Builds detached user objects of the newer service layer from the user data of the older one:
 * from the rows of a user list and from user data objects. The results are not persisted.
 */
final class GetUserDOAndUserRow {

    private GetUserDOAndUserRow() {
    }

    /**
     * @param userRow a row of a user list, may be null
     * @return the user of the row, null for null
     */
    static User getUserRow(UserRow userRow) {
        if (userRow == null) {
            return null;
        }
        JPAUser user = new JPAUser();
        if (userRow.getSurrogateId() != null) {
            user.setSurrogateId(userRow.getSurrogateId().intValue());
        }
        if (userRow.getId() != null) {
            user.setId(userRow.getId().getGuid());
        }
        user.setUsername(userRow.getUsername());
        user.setFullName(userRow.getFullName());
        user.setEmail(userRow.getEmail());
        user.setAlternateEmail1(userRow.getAlternateEmail1());
        user.setAlternateEmail2(userRow.getAlternateEmail2());
        user.setAlternateEmail3(userRow.getAlternateEmail3());
        user.setCompanyName(userRow.getCompanyName());
        user.setStatus(userRow.getStatus());
        user.setSuperUser(userRow.getIsSuperUser());
        user.setRestrictedUser(userRow.getIsRestrictedUser());
        user.setSpecialUser(userRow.getIsSpecialUser());
        user.setEulaAccepted(userRow.getIsEulaAccepted());
        user.setLocale(userRow.getLocale());
        user.setTimeZone(userRow.getTimeZone());
        if (userRow.getVersion() != null) {
            user.setVersion(userRow.getVersion().intValue());
        }
        user.setDateCreated(userRow.getDateCreated());
        if (userRow.getLicenseType() != null) {
            user.setUserLicenseList(new ArrayList<String>(userRow.getLicenseType()));
        }
        return user;
    }

    /**
     * @param userDO a user data object, may be null
     * @return the user of the data object, null for null
     */
    static User getUserDO(UserDO userDO) {
        if (userDO == null) {
            return null;
        }
        JPAUser user = new JPAUser();
        user.setSurrogateId(userDO.getUserSurrogateId());
        if (userDO.getId() != null) {
            user.setId(userDO.getId().getGuid());
        }
        user.setUsername(userDO.getUsername());
        user.setFullName(userDO.getFullName());
        user.setEmail(userDO.getEmail());
        user.setAlternateEmail1(userDO.getAlternateEmail1());
        user.setAlternateEmail2(userDO.getAlternateEmail2());
        user.setAlternateEmail3(userDO.getAlternateEmail3());
        user.setCompanyName(userDO.getCompanyName());
        user.setDetail(userDO.getDetail());
        user.setStatus(userDO.getStatus() == null ? null : userDO.getStatus().getValue());
        user.setSuperUser(userDO.getIsSuperUser());
        user.setRestrictedUser(userDO.getIsRestrictedUser());
        user.setSpecialUser(userDO.getIsSpecialUser());
        user.setEulaAccepted(userDO.getIsEulaAccepted());
        if (userDO.getLocale() != null) {
            user.setLocale(userDO.getLocale().toString());
        }
        if (userDO.getTimeZone() != null) {
            user.setTimeZone(userDO.getTimeZone().getID());
        }
        user.setVersion(userDO.getVersion());
        user.setLastPasswordChange(userDO.getLastPasswordChange());
        user.setDateCreated(userDO.getCreatedDate());
        user.setDateLastModified(userDO.getLastModifiedDate());
        if (userDO.getLicenseType() != null) {
            user.setUserLicenseList(LicenseUtil.getLicenseList(userDO.getLicenseType()));
        }
        return user;
    }
}
