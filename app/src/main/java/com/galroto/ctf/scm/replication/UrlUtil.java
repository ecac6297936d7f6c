/*
 * Rewrites a localhost host in a URL to the name from NetworkUtil.hostname().
 */
package com.galroto.ctf.scm.replication;

import com.jalvinex.sf.common.util.NetworkUtil;

import org.apache.commons.lang.StringUtils;

public class UrlUtil
{
    private UrlUtil()
    {
    }

    static public String externalizeUrl(String url)
    {
        if (StringUtils.isEmpty(url))
            return url;

        int pos = url.indexOf("//localhost/");
        if (pos > 0)
        {
            url = url.substring(0, pos) + "//" + NetworkUtil.hostname() + url.substring(pos + 11);
        }
        return url;
    }
}
