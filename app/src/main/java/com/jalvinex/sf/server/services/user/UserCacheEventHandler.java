package com.jalvinex.sf.server.services.user;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.cache.service.RestrictedCacheService;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * The EventHandler for user related events which affect the user cache. When a user's password changes or
 * another user event occurs, this clears the user from the restricted user caches and then repopulates them.
 */
public class UserCacheEventHandler implements SynchronousEvent2Listener {

    /** {@inheritDoc}   */
    public void notifySynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
        RestrictedCacheService restrictedCache = ServiceUtilRestrictedIF.getCacheService();

        String userName = null;
        String userId = null;

        //
        // This code is for the user password change
        //
        if ("userPassword".equals(event.getProperty(Event2.CATEGORY_FIELD))) {
            userName = (String) event.getProperty(Event2.USER_FIELD);
        }
        //
        // This code is for all other user events
        //
        else {
            // Without an original UserDO, both name and id stay null and nothing is cleared.
            final UserDO userDO = (UserDO) event.getProperty(Event2.ORIGINAL_OBJECT_FIELD);
            if (userDO != null) {
                userName = userDO.getUsername();
                userId = userDO.getId().getGuid();
            }
        }

        // The user is cached by name and by id, so clear whichever is known
        if (userName != null) {
            // The name is removed both as given and lower-cased, so an entry stored under either
            // spelling is cleared.
            restrictedCache.removeCachedObject("UserNameToPojoCache", userName
                    , new UserSessionKey[] {});
            restrictedCache.removeCachedObject("UserNameToPojoCache", userName.toLowerCase()
                    , new UserSessionKey[] {});
        }
        // Only the UserDO path sets the id; password events clear name entries alone.
        if (userId != null) {
            restrictedCache.removeCachedObject("UserIdToUsernameCache", userId
                    , new UserSessionKey[] {});
        }

        // Repopulate the cache right away
        ServiceUtilRestrictedIF.getUserService().getUserPOJOUsingCache(userName, new UserSessionKey[] {});
    }

}
