/*
 * Shared base for the servlet filters here: it tells whether a request's Origin differs from its
 * own scheme and Host, and builds a per-session set of allowed origins. The set is assembled once
 * from the SCM viewer URLs of SCM external systems and the base URLs of pluggable components. Each
 * URL is reduced to scheme, host and optional port. The set is then cached in the HTTP session so
 * later calls reuse it; init and destroy do nothing.
 */
package com.galroto.ctf.saturn.client.apps.common;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Base for CTF-related servlet filters
 */
public abstract class AbstractCtfFilter implements Filter {

    private static Logger smLogger = Logger.getLogger(AbstractCtfFilter.class);
    /**
     * Session attribute key under which the cached allowed-origin set is kept; removing that
     * attribute makes the next load rebuild the set.
     */
    public static final String CORS_WHITLIST_ATTR = "CORS_WHITELIST";
    public static final String HEADER_ORIGIN = "Origin";
    public static final String HEADER_REFERER = "Referer";
    public static final String HEADER_HOST = "Host";
    public static final String URL_PATH_SEPARATOR = "://";

    @Inject
    private IntegrationService integrationService;

    @Inject
    private PluggableService pluggableService;

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {

    }

    @SuppressWarnings("deprecation")
    public boolean isCORSDetected(HttpServletRequest request) {
        String origin = request.getHeader(HEADER_ORIGIN);
        String host = request.getHeader(HEADER_HOST);

        if (!StringUtil.isEmpty(origin) && !StringUtil.isEmpty(host)) {
            String hostUrl = request.getScheme() + URL_PATH_SEPARATOR + host;
            if (!origin.equals(hostUrl)) {
                return true;
            }
        }

        return false;
    }

    public Set<String> loadWhiteListedOrigins(HttpServletRequest req) {
        HttpSession session = SessionManager.getSession(req);
        // The set is cached per session, so systems or components added after it is first built
        // are not seen until a new session starts.
        Set<String> whiteList = (Set<String>) session.getAttribute(CORS_WHITLIST_ATTR);

        if (whiteList == null) {
            whiteList = new HashSet<String>();
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
            // Only external systems of type SCM are consulted, looked up under the caller's
            // session key.
            List<ExternalSystem> extSysList = integrationService.listExternalSystems("SCM", new UserSessionKey[] { sessionKey });
            insertExternalSystemsIntoWhiteListURL(sessionKey, whiteList, extSysList);
            insertIntegratedAppsIntoWhiteListURL(sessionKey, whiteList);
            // Stored only after both sources are merged, so an exception partway leaves nothing
            // cached and the next call starts over.
            session.setAttribute(CORS_WHITLIST_ATTR, whiteList);
        }

        return whiteList;
    }

    private void insertExternalSystemsIntoWhiteListURL(UserSessionKey sessionKey, Set<String> whiteList, List<ExternalSystem> extSysList) {
        // Each system is fetched in full to read its ScmViewerUrl adapter parameter. Systems
        // without one, or whose URL reduces to an empty string, add nothing, and systems removed
        // between listing and fetching are skipped.
        for (ExternalSystem extSystem : extSysList) {
            try {
                ExternalSystemDO extSysDO = integrationService.getExternalSystemData(extSystem.getId(), new UserSessionKey[] { sessionKey });
                String scmViewerUrl = extSysDO.getAdapterParams().get("ScmViewerUrl");
                if (!StringUtil.isEmpty(scmViewerUrl)) {
                    String whiteListUrl = getWhiteListURI(scmViewerUrl);
                    if (!StringUtil.isEmpty(whiteListUrl)) {
                        whiteList.add(whiteListUrl);
                    }
                }
            } catch (NoSuchObjectException e) {
                // skip external systems that no longer exist
            }
        }
    }

    private void insertIntegratedAppsIntoWhiteListURL(UserSessionKey sessionKey, Set<String> whiteList) {
        PluggableComponentList<PluggableComponentRow> pluggableComponents = null;
        try {
            // Lack of permission leaves the list null, which ends the method without adding
            // entries instead of failing the whole load.
            pluggableComponents = pluggableService.listPluggableComponents(false, new UserSessionKey[] { sessionKey });
        } catch (RBACPermissionDeniedException e) {
            // no integrated apps are added without permission
        }

        if (pluggableComponents == null) {
            return;
        }

        for (PluggableComponentRow componentRow : pluggableComponents) {
            String baseUrl = componentRow.getBaseurl();
            if (!StringUtil.isEmpty(baseUrl)) {
                String whiteListUrl = getWhiteListURI(baseUrl);
                if (!StringUtil.isEmpty(whiteListUrl)) {
                    whiteList.add(getWhiteListURI(whiteListUrl));
                }
            }
        }
    }

    private String getWhiteListURI(String inputUrl) {
        StringBuilder whiteListURIBuffer = new StringBuilder("");
        try {
            URI inputURI = new URI(inputUrl);
            whiteListURIBuffer = whiteListURIBuffer.append(inputURI.getScheme());
            whiteListURIBuffer.append(URL_PATH_SEPARATOR).append(inputURI.getHost());
            if (inputURI.getPort() > 0) {
                whiteListURIBuffer.append(":").append(inputURI.getPort());
            }
        } catch (URISyntaxException e) {
            smLogger.error("URI parsing error " + inputUrl, e);
        }
        return whiteListURIBuffer.toString();
    }

}
