/*
 * Shared helpers for chart summary actions: a timestamp in the user's date format and display time
 * zone, a common attribute map, and message lookup in the "planning" bundle.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.user.UserDO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Common logic for all tracker chart summary actions.
 * See subclasses for more information.
 */
public abstract class ChartSummaryAction extends AbstractAction {

    /**
     * Formats the current time with the user's date-time pattern in the display time zone; a new
     * SimpleDateFormat is created on each call because that class is not thread-safe.
     */
    protected String getTimeStamp(HttpServletRequest request) {
        UserDO userDO = RequestUtil.getUserData(request);
        DateFormat dateFormat = new SimpleDateFormat(DateUtil.getDateTimePattern(request, userDO));
        dateFormat.setTimeZone(DateUtil.getDisplayTimezone(request));
        return dateFormat.format(new Date());
    }

    /**
     * Returns a new map each call with projectTitle, timestamp, urlBase and helpTopic, which
     * subclasses can add to.
     */
    protected Map<String,Object> getAttributeMap(HttpServletRequest request) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("projectTitle", getProjectData().getTitle());
        map.put("timestamp", getTimeStamp(request));
        map.put("urlBase", RequestUtil.getUrlBase(request));
        map.put("helpTopic", getHelpTopicPathAndId());
        return map;
    }

    /**
     * Always resolves key in the "planning" bundle, whichever module the request came from.
     */
    protected String getString(HttpServletRequest request, String key) {
        return MessageUtil.renderString(request, "planning", key);
    }
    
}
