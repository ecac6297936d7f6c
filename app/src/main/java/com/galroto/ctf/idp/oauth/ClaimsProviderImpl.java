/*
 * Builds the claims map for a subject, and supports only the "email" claim. Each requested claim
 * name is checked in order. Any name other than "email" throws InvalidScopeException, so no
 * partial map is returned. The email value comes from the user service.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.idp.ClaimsProvider;
import com.galroto.ctf.idp.InvalidScopeException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Presents the requested claims; only the email claim is supported.
 */
class ClaimsProviderImpl implements ClaimsProvider {
    private static final String EMAIL_CLAIM = "email";

    @Override
    public Map<String, Object> getClaims(Subject subject, Collection<String> requestedClaims)
            throws InvalidScopeException {
        // An empty request yields an empty map. A repeated "email" just overwrites the same key.
        Map<String, Object> claims = new HashMap<>();

        for (String claim: requestedClaims) {
            if (claim.equals(EMAIL_CLAIM)) {
                claims.put(claim, getEmailClaim(subject.getId()));
            }
            else {
                throw new InvalidScopeException("The '" + claim + "' claim is not supported.");
            }
        }

        return claims;
    }

    private String getEmailClaim(String username)
            throws InvalidScopeException {
        try {
            UserService userService = ServiceUtil.getUserService();
            // The lookup passes an empty session key array. An unknown username becomes
            // InvalidScopeException rather than an empty claim.
            UserDO userData = userService.getUserData(username, true, true, new UserSessionKey[] {});
            return userData.getEmail();
        } catch (InvalidUsernameException e) {
            throw new InvalidScopeException(e);
        }
    }
}
