/*
 * Returns the system supported locales and the system default locale, both as Locale.toString
 * strings such as en_US, read from the configuration helper.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetLocaleList implements Command<Void, GetLocaleListResponse> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public GetLocaleListResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            Void input, Session session) {

        List<Locale> availableLocales = configurationHelperBean.getConfiguration()
                .getSystemSupportedLocales();
        List<String> result = new ArrayList<>();
        // The default locale is read separately and is neither checked against nor added to the
        // supported list.
        String defaultLocale = configurationHelperBean.getConfiguration().getSystemDefaultLocale()
                .toString();

        GetLocaleListResponse response = new GetLocaleListResponse();
        // The configuration's order of supported locales is kept in the result.
        for (Locale l : availableLocales) {
            result.add(l.toString());
        }

        response.setLocaleList(result);
        response.setDefaultLocale(defaultLocale);
        return response;
    }
}
