/*
 * Serves a JSON endpoint that returns the language code of the locale chosen for a request.
 * RequestUtil resolves the locale from the request and the system configuration, which the
 * injected configuration helper supplies. Only the language part of that locale is sent back.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/users/getLocale")
public class GetLocale<T> extends JSONServlet<Void, String> {

    private static final long serialVersionUID = 4818667379551296895L;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    protected String execute(HttpServletRequest req, HttpServletResponse resp, Void input, Session session) {
        // The session key returned here is not used by the rest of the method.
        SessionManager.getUserSessionKey(req.getSession());
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        Locale locale = RequestUtil.getLocale(req, configuration);
        // Only the language is returned, so a locale of en_US is reported as "en".
        return locale.getLanguage();
    }

}
