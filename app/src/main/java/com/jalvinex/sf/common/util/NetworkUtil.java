package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host names and base URLs of the server. They come from the site configuration (root URL,
 * public host name), which points at this machine unless configured otherwise.
 */
public final class NetworkUtil {

    /** The host name integration URLs are stored with. */
    private static final String LOCAL_HOST = "localhost";

    private NetworkUtil() {
    }

    /**
     * @return the root URL of the application server, such as "http://host:8080", without
     *         trailing slash
     */
    public static String getAppServerRootUrl() {
        String rootUrl = SfConfiguration.getConfiguration().getRootUrl();
        if (StringUtil.isEmpty(rootUrl)) {
            rootUrl = "http://" + LOCAL_HOST + ":8080";
        }
        while (rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        return rootUrl;
    }

    /**
     * @return the URL of the main web application ("&lt;root&gt;/sf")
     */
    public static String getMainSfUrl() {
        return getAppServerRootUrl() + "/sf";
    }

    /**
     * @return the name of this machine, "localhost" if it cannot be found
     */
    public static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return LOCAL_HOST;
        }
    }

    /**
     * @return the host name users reach the server with: the configured public host name, else
     *         this machine's name
     */
    public static String publicHostname() {
        String publicFqdn = SfConfiguration.getConfiguration().getPublicFqdn();
        return StringUtil.isEmpty(publicFqdn) ? hostname() : publicFqdn;
    }

    /**
     * Integration URLs are stored with the host "localhost"; this replaces it with the host name
     * users reach the server with.
     *
     * @param url an integration URL, may be null
     * @return the URL as users reach it
     */
    public static String externalizeIntegrationsUrl(String url) {
        if (url == null) {
            return null;
        }
        String marker = "//" + LOCAL_HOST;
        int pos = url.indexOf(marker);
        if (pos < 0) {
            return url;
        }
        int end = pos + marker.length();
        if (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/') {
            return url;
        }
        return url.substring(0, pos) + "//" + publicHostname() + url.substring(end);
    }
}
