/*
 * Collects the date and time format patterns offered to users from message bundles. execute reads
 * the system supported locales from the configuration, then calls getPatterns once with Date and
 * once with Time, and each call builds its own sorted, de-duplicated list.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetDateTimePatterns implements Command<Void, GetDateTimePatternsResponse> {

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public GetDateTimePatternsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        List<Locale> availableLocales = configurationHelperBean.getConfiguration().getSystemSupportedLocales();

        GetDateTimePatternsResponse response = new GetDateTimePatternsResponse();

        response.setDatePatterns(getPatterns(availableLocales, "Date"));
        response.setTimePatterns(getPatterns(availableLocales, "Time"));

        return response;
    }

    public List<String> getPatterns(List<Locale> availableLocales, String dateOrTime) {
        // Date gives the key date.datePattern and Time gives date.timePattern; lower-casing keeps
        // the middle word in lower case.
        String key = "date." + dateOrTime.toLowerCase() + "Pattern";

        // A TreeSet drops patterns shared by several locales and returns them in natural string
        // order, not lookup order.
        Set<String> availablePatterns = new TreeSet<>();

        // First, lookup patterns in the default locale
        for (int i = 0; i < 10; i++) {
            // Numbered keys, date.datePattern0 to date.datePattern9 for dates, are tried in the
            // pattern bundle of the JVM default locale; a null result is skipped, so gaps in the
            // numbering do not stop the loop.
            String pattern = MessageUtil.renderStringIfExists(Locale.getDefault(), "pattern", key + i);
            if (pattern != null) {
                availablePatterns.add(pattern);
            }
        }

        // Then, lookup patterns in all the supported locales
        for (Locale l: availableLocales) {
            // Here the unnumbered key is read from the common bundle, giving at most one pattern
            // per supported locale.
            String pattern = MessageUtil.renderStringIfExists(l, "common", key);
            if (pattern != null) {
                availablePatterns.add(pattern);
            }
        }

        return new ArrayList<>(availablePatterns);
    }
}
