/*
 * Lists a user's SSH authorized keys with their fingerprints, filtered, sorted and paged. execute
 * checks that the caller may see that user's keys and reads the key text from the SCM service. It
 * turns each line with a computable fingerprint into an SshKey and applies the request's filter
 * and sort. It then returns the total count and one page of keys.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.PaginationHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.global.SshUtil;
import com.galroto.ctf.saturn.client.apps.permission.users.GetAuthorizationKeysPermission;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetAuthorizationKeys implements Command<GetAuthorizationKeysRequest, GetAuthorizationKeysResponse> {

    @Inject
    private GetAuthorizationKeysPermission mGetAuthorizationKeysPermission;

    @Inject
    private FilterHelper<?, ?, ?, ?> filterHelper;

    @Inject
    private SortHelper<?, ?, ?, ?> sortHelper;

    @Inject
    private PaginationHelper mPaginationHelper;

    @Override
    public Class<GetAuthorizationKeysRequest> getInputClass() {
        return GetAuthorizationKeysRequest.class;
    }

    @Override
    public GetAuthorizationKeysResponse execute(UserSessionKey pSession, UserDO pCurrentUserData, GetAuthorizationKeysRequest pInput, Session pWrapper) {

        if (!mGetAuthorizationKeysPermission.get(pSession, pCurrentUserData, pInput.getUsername())) {
            // A denied check yields null rather than an error response, so callers must handle a
            // null result.
            return null;
        }

        GetAuthorizationKeysResponse response = new GetAuthorizationKeysResponse();
        List<SshKey> keys = new ArrayList<SshKey>();

        String authorizedKeys = ServiceUtil.getScmService().getAuthorizedKeys(pInput.getUsername(), pSession);

        if (authorizedKeys != null) {
            // Splits on runs of line breaks and form feeds, so blank lines between keys produce no
            // entries. Lines whose fingerprint comes back null are dropped.
            String[] lines = authorizedKeys.split("[\n\r\f]+");
            for (String key : lines) {
                String fingerprint = SshUtil.calculateFingerprint(key);
                if (fingerprint != null) {
                    SshKey sshKey = new SshKey();
                    sshKey.setKey(key);
                    sshKey.setFingerprint(fingerprint);
                    keys.add(sshKey);
                }
            }
            ((FilterHelper) filterHelper).filter(pInput.getFilter(), keys);
            ((SortHelper) sortHelper).sort(keys, pInput.getSort());
        }

        // The count is taken from the whole list before pagination, so it reports the total rather
        // than the page size. For example, 12 keys with a limit of 5 give a count of 12 alongside
        // a page from the helper.
        response.setCount(keys.size());
        response.setKeys(mPaginationHelper.getPaginatedList(pInput.getOffSet(), pInput.getLimit(), keys));

        return response;
    }

}
