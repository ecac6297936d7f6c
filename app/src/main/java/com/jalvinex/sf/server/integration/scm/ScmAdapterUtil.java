package com.jalvinex.sf.server.integration.scm;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.types.NamedValues;

/**
 * Utility class used by SCM adapters and related classes.
 *
 * SCM adapter implementations should put all their common logic in this utility class.
 */
public class ScmAdapterUtil {
  private ScmAdapterUtil() {
  }

  /**
   * Utility method to figure out the ScmAPI URL from adapterParams.
   *
   * @param adapterParameters the NamedValues that contain the adapter parameters
   * @param adapterName       the name of the adapter
   * @param adapterCategory   the category of the adapter
   * @return the URL if it could be successfully determined, null otherwise
   */
  public static String getScmApiUrl(NamedValues adapterParameters, String adapterName, String adapterCategory) {
    if ((adapterParameters == null) || (StringUtil.isEmpty(adapterName))) {
      // Not enough informtion to proceed
      return null;
    }
    // A URL is produced only for names starting with Subversion or Git, or for the mock adapter
    // whose MocksSystem parameter is "git". Every other adapter gets null.
    boolean isAdapterSupported = adapterName.startsWith("Subversion")
        || adapterName.startsWith("Git")
        || ((StringUtil.isEqual(adapterName, ScmMockAdapter.ADAPTER_NAME))
        && (StringUtil.isEqual(ScmMockAdapter.System.GIT.getSystem(), adapterParameters.get("MocksSystem"))));
    if (!isAdapterSupported) {
      return null;
    }
    String viewerUrl = adapterParameters.get("ScmViewerUrl");
    if (StringUtil.isEmpty(viewerUrl)) {
      return null;
    }
    // assertion: viewerUrl is in the format http[s]://hostname.domain:port/angular/#!/repositories/xxx-7a43e5f9-50fa-4358-85b4-b4456aa9f11e/summary"
    int hostStartIndex = viewerUrl.indexOf("//") + 2;
    // If "//" is absent, indexOf returns -1 and hostStartIndex is 1. That is below 2, so no slash
    // is searched for.
    int firstSlashIndex = (hostStartIndex < 2) ? -1 : viewerUrl.indexOf('/', hostStartIndex);
    String baseUrl = (firstSlashIndex < 0) ? "" : viewerUrl.substring(0, firstSlashIndex);
    String contextPath;
    // The mock git adapter falls through to the Git context path.
    if (adapterName.startsWith("Subversion")) {
      contextPath = "SCM_INTERNAL".equals(adapterCategory)
          ? "/svn-rest-internal/"
          : "/svn-rest/";
    } else {
      // Same for both internal and external
      contextPath = "/git/api/";
    }
    return baseUrl + contextPath;
  }
}
