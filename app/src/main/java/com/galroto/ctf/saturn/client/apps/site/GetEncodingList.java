/*
 * Lists every character set the running JVM supports as value and label pairs, taking the map key,
 * the canonical name, as value and the display name as label.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import javax.enterprise.context.Dependent;

@Dependent
public class GetEncodingList implements Command<Void, GetEncodingListResponse> {

    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public GetEncodingListResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        GetEncodingListResponse result = new GetEncodingListResponse();
        // A failure part way through keeps the entries already added and then appends UTF-8, so a
        // failed listing still leaves at least UTF-8 in the response.
        try {
            // Charset.availableCharsets returns a map sorted by canonical name, so encodings reach
            // the response in that order.
            Iterator<Map.Entry<String, Charset>> iter = Charset.availableCharsets().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Charset> charset = iter.next();
                result.addEncoding(charset.getKey(), charset.getValue().displayName());
            }
        }catch (Exception e) {
            //Just add UTF-8 as default encoding if it hasn't been possible to get other encodings
            result.addEncoding("UTF-8", "UTF-8");
        }

        return result;
    }

}
