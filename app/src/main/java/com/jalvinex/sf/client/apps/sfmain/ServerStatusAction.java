/*
 * Builds the system status page by probing each backend and storing one status string per service
 * as request attributes before forwarding to systemStatus. Search and mail reachability come from
 * their services. The SOAP API is checked with isAlive and then a getVersion call authenticated by
 * a token for the current user and HTTP session. SCM statuses come from the integration service,
 * and the ETL and code search servers are contacted through their configured URLs. Caught probe
 * failures become status strings rather than errors, so one unreachable service does not stop the
 * page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.SoapClientHelper;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemStatusList;
import com.jalvinex.sf.server.types.SysToolsType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.ServiceException;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ServerStatusAction extends AbstractAction {
    private static Logger smLogger = Logger.getLogger(
            ServerStatusAction.class);
    /**
     * Status values placed in the request: OK for success, ERROR for a failed search, mail or SOAP
     * probe, and ERROR_UTC for a caught ETL or code search failure.
     */
    public static final String OK = "ok";
    public static final String ERROR = "error";
    public static final String ERROR_UTC = "error_utc";
    /**
     * Used as the code search read timeout in milliseconds, so a stalled health response is
     * abandoned after 12.5 seconds. The connect timeout stays at the URLConnection default.
     */
    public static final Integer HTTP_TIMEOUT = 12500;

    public ActionForward protectedExecute(
            ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {

        SearchService search = ServiceUtil.getSearchService();

        // Users without global view permission but with the site wide system tools view permission
        // go to the broadcast message page instead. Anyone with neither permission is denied.
        if (!hasGlobalViewPermission()) {
            if (hasGeneralSiteWidePermission(
                                SysToolsType.CATEGORY_VIEW.VIEW)) {
                return findForward(actionMapping, "broadcastMessage");
            }
            throw new RBACPermissionDeniedException();
        }

        httpServletRequest.setAttribute("selectedLink", "serverStatus");

        UserSessionKey sessionKey = getSessionKey();

        String searchStatus = search
                .isSearchServerReachable(new UserSessionKey[] {sessionKey})
                ? OK : ERROR;

        String mailStatus = ServiceUtil.getMessagingService()
                .isEmailServerReachable(new UserSessionKey[] {sessionKey})
                ? OK : ERROR;

        // Tells the view whether the current user is a super user.
        httpServletRequest.setAttribute("sysTools",
                                        isSuperUser());

        httpServletRequest.setAttribute("searchServerStatus",
                                        searchStatus);

        httpServletRequest.setAttribute("emailServerStatus",
                                        mailStatus);

        httpServletRequest.setAttribute("showCustomEventHandlersLink",
                                        isCustomEventHandlersEnabled());

        SfGlobalOptions config = SfGlobalOptionsManager.getOptions();

        // The endpoint is assembled as url, a colon, the port and the fixed service path, giving
        // <url>:<port>/ce-soap60/services/GalroTo.
        String soapServerUrl = config.getOption(
            "sfmain.soap.api_server.url");
        String soapServerPort = config.getOption(
            "sfmain.soap.api_server.port");

        String soapStatus = ERROR;
        // When isAlive fails, no call is attempted and the status stays ERROR.
        if (SoapClientHelper.isAlive(soapServerUrl)) {
            SoapClientHelper soap = null;
            try {
                soap = new SoapClientHelper(soapServerUrl + ":" +
                        soapServerPort +
                        "/ce-soap60/services/GalroTo");
                String[] param = new String[1];
                // The single SOAP parameter is an access token for the current user, issued for
                // the JSESSION authentication method and tied to this HTTP session's id.
                param[0] = ServiceUtil.getAuthenticationService()
                        .getAccessToken(getUserName(),
                        Arrays.asList(new String[] {
                        AuthenticationMethod.AUTHENTICATED_BY_JSESSION
                                .getAuthMethod() }),
                        SessionManager.getSession(httpServletRequest).getId());

                soap.invoke("getVersion", param);
                // Set only after getVersion returns. The catches below leave the status at ERROR
                // without logging, and any other exception propagates out of the action.
                soapStatus = OK;
            }
            catch (MalformedURLException e) {
                // the soap status will be set to 'error'
            }
            catch (ServiceException e) {
                // the soap status will be set to 'error'
            }
            catch (RemoteException e) {
                // the soap status will be set to 'error'
            }
        }
        httpServletRequest.setAttribute("soapServerStatus", soapStatus);

        ExternalSystemStatusList scmStatusList =
            ServiceUtil.getIntegrationService().getExternalSystemStatus(
                new UserSessionKey[] {getSessionKey()});

        httpServletRequest.setAttribute("scmServers", scmStatusList);

        // set etl server status
        String etlServerStatus = getEtlServerStatus(config);
        httpServletRequest.setAttribute("etlServerStatus", etlServerStatus);

        // set elastic search status
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        boolean codeSearchEnabled = configDO.isElasticCodeSearchEnabled();

        // The code search server is probed only when the feature is enabled, so
        // codeSearchServerStatus is absent otherwise. codeSearchEnabled is always set so the view
        // can tell the two cases apart.
        if (codeSearchEnabled) {
            String codeSearchServerStatus = getCodeSearchStatus();
            httpServletRequest.setAttribute("codeSearchServerStatus", codeSearchServerStatus);
        }
        httpServletRequest.setAttribute("codeSearchEnabled", codeSearchEnabled);

        return findForward(actionMapping, "systemStatus");
    }

    /**
     * Reports OK when an input stream can be opened on the cluster health path under the
     * configured code search URL. The response body is not read. A bad URL, a refused connection
     * or any other I/O failure is logged and reported as ERROR_UTC.
     */
    private String getCodeSearchStatus() {
        String csStatus = OK;
        InputStream readStream = null;
        try {
            ConfigurationDO configDO = SfConfiguration.getConfiguration();
            URL codeSearchUrl = new URL(configDO.getElasticCodeSearchUrl()
                                + "/_cluster/health");
            URLConnection codeSearchCon = codeSearchUrl.openConnection();
            codeSearchCon.setReadTimeout(HTTP_TIMEOUT);
            readStream = codeSearchCon.getInputStream();
            readStream.close();
        }
        catch (MalformedURLException e) {
            // the csStatus will be set to 'error_utc'
            smLogger.warn("MalformedURLException", e);
            csStatus = ERROR_UTC;
        }
        catch (ConnectException e) {
            // the csStatus will be set to 'error_utc'
            smLogger.warn("ConnectException", e);
            // ConnectException is caught before IOException, its supertype. Both give the same
            // result and differ only in the log text.
            csStatus = ERROR_UTC;
        }
        catch (IOException e) {
            // the csStatus will be set to 'error_utc'
            smLogger.warn("IOException", e);
            csStatus = ERROR_UTC;
        }
        return csStatus;
    }

    /**
     * Returns not_applicable without any call when the configured ETL URL begins with the literal
     * {__. Otherwise it calls getEtlServerStatus on <url>/etl/services/ETLApp and returns OK, or
     * ERROR_UTC for each of the three caught exceptions, which are also logged.
     */
    public String getEtlServerStatus(SfGlobalOptions config) {
        String soapStatus = ERROR;
        String etlServerUrl = config.getOption(
        "etl.soap.api_server.url");
        if ((etlServerUrl != null)
                && etlServerUrl.startsWith("{__")) {
            return "not_applicable";
        }
        SoapClientHelper soap;
                try {
                    soap = new SoapClientHelper(etlServerUrl
                        + "/etl/services/ETLApp");
                    String[] param = new String[1];
                    // The sole SOAP argument is the value of the etl.soap.shared.secret option,
                    // read from the global options on each call.
                    param[0] = config.getOption(
                    "etl.soap.shared.secret");
                    soap.invoke("getEtlServerStatus", param);
                    soapStatus = OK;
                }
                catch (MalformedURLException e) {
                    // the etlServerStatus will be set to 'error_utc'
                    smLogger.warn("MalformedURLException", e);
                    soapStatus = ERROR_UTC;
                }
                catch (ServiceException e) {
                    // the etlServerStatus will be set to 'error_utc'
                    smLogger.warn("ServiceException", e);
                    soapStatus = ERROR_UTC;
                }
                catch (RemoteException e) {
                    // the etlServerStatus will be set to 'error_utc'
                    smLogger.warn("RemoteException", e);
                    soapStatus = ERROR_UTC;
                }
        return soapStatus;
    }
}
