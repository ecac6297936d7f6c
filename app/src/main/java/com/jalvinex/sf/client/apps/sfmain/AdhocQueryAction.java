/*
 * Runs a single read-only SQL statement typed by a user with site-wide view permission, then hands
 * the rows and headers to the adhoc query page. On submit, the query is cut at its last semicolon
 * and checked. It must be a \d command or start with select, contain no unquoted semicolon, and
 * touch the user_session table only for a superuser. It then runs against the datamart or the
 * operational store. Results other than \d listings are trimmed to the configured limit. Every
 * error goes back to the input page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.AdhocQueryUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.SysToolsType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Adhoc Query action.
 */
public class AdhocQueryAction extends AbstractAction {

  /**
   * Data store names compared with the form's data store value; ods is the default shown before
   * any submission.
   */
  private static final String OPERATIONAL_DATA_STORE = "ods";
  private static final String DATAMART = "datamart";

  /**
   * {@inheritDoc}
   */
  protected boolean isXsrfProtected() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {

    if (!hasGeneralSiteWidePermission(SysToolsType.CATEGORY_VIEW.VIEW)) {
      throw new RBACPermissionDeniedException();
    }

    // Only superusers get the selectedLink attribute that marks this page in the navigation.
    boolean isDomainAdmin = isSuperUser();

    ActionErrors errors = new ActionErrors();
    String forward = null;
    List queryResults = null;
    int columnSize = 0;
    List columnHeaders = null;
    boolean isMaxLimitExceeded = false;
    // if reports is already disabled, then disable and hide the mysql option
    boolean reportsDisabled = false;
    String dataStore = OPERATIONAL_DATA_STORE;

    if (isDomainAdmin) {
      request.setAttribute("selectedLink", "adhocQuery");
    }
    forward = "adhocQuery";
    request.setAttribute("sysTools", isSuperUser());
    request.setAttribute("showCustomEventHandlersLink", isCustomEventHandlersEnabled());
    AdhocQueryForm form = (AdhocQueryForm)actionForm;
    // retrieve sessionkey
    getSessionKey();
    // get configuration to decide the output limit
    ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
    // The page is told to hide the datamart option when the datamart is not enabled in the
    // configuration.
    reportsDisabled = !configurationDO.getDatamartEnabled();
    if (isSubmitted()) {
      dataStore = form.getDataStore();
      String query = form.getQuery().trim();
      // everything from the last semicolon (;) on is removed, as multiple queries are not supported
      int colonIndex = query.lastIndexOf(";");
      // Example: "select a; drop t" has its last semicolon at index 8 and becomes "select a".
      // "select a; select b;" becomes "select a; select b", and the unquoted-semicolon check below
      // then rejects it. A semicolon at index 0 is left in place.
      if (colonIndex > 0) query = query.substring(0, colonIndex);
      query.trim();

      // The match is on the lowercased text, so the table name is found whatever its case. A match
      // at index 0 does not count.
      boolean isUserSessionTable = query.toLowerCase()
          .indexOf(AdhocQueryConstants.USER_SESSION_TABLE) > 0;

      // If the query is not show tables \d or select or user_session Queries then throw the error
      // message
      try {
        // The \d test runs on the trimmed query and the select test on the lowercased query, so
        // "SELECT ..." passes. Anything else, such as an update, returns to the input page with
        // the only-select message.
        if (((!query.trim().startsWith(AdhocQueryConstants.SHOW_TABLES_CMD))
            && (!query.toLowerCase().startsWith(AdhocQueryConstants.SELECT_STRING)))
            || hasUnquotedSemicolon(query)) {
          errors.add("notallowed", new ActionMessage("error.onlyselectallowed"));
          saveErrors(request, errors);
          return findInputForward(actionMapping);
        } else if (isUserSessionTable && !isSuperUser()) {
          errors.add("notallowed", new ActionMessage("error.onlyselectallowed"));
          saveErrors(request, errors);
          return findInputForward(actionMapping);
        }
      } catch (StringIndexOutOfBoundsException sbe) {
        errors.add("notallowed", new ActionMessage("error.onlyselectallowed"));
        saveErrors(request, errors);
        return findInputForward(actionMapping);
      }

      try {
        AdhocQueryUtil adhocQueryUtil = new AdhocQueryUtil();
        // The boolean passed to runQuery chooses the datamart when true. Any other data store
        // value runs against the operational store.
        if (form.getDataStore().equals(DATAMART)) {
          queryResults = adhocQueryUtil.runQuery(query, true);
        } else {
          queryResults = adhocQueryUtil.runQuery(query, false);
        }
        columnHeaders = (ArrayList)adhocQueryUtil.getColumnHeaders();
        columnSize = columnHeaders.size();

        // \\d command results should be exempt from limiting the result
        if (!query.toLowerCase().equals(AdhocQueryConstants.SHOW_TABLES_CMD)
            && (query.trim().indexOf(AdhocQueryConstants.SHOW_TABLES_CMD) < 0)) {
          SfGlobalOptionsManager.getOptions();
          int resultsLimit = SfConfiguration.getConfiguration().getAdhocQueryResultsLimit();
          // The result is flagged only when the row count is strictly greater than the configured
          // limit. The page message has its # placeholder replaced by that limit.
          if (!queryResults.equals(null) && queryResults.size() > resultsLimit) {
            isMaxLimitExceeded = true;
            String resultExceedInfo = MessageUtil
                .renderString(request, "sfmain", "adhoc_sql_resut_limit_info");
            resultExceedInfo = resultExceedInfo.replace("#", String.valueOf(resultsLimit));
            queryResults.remove(resultsLimit); // removes an extra element
            request.setAttribute("resultExceedInfo", resultExceedInfo);
            request.setAttribute("isMaxLimitExceeded", isMaxLimitExceeded);
          }
        }
      } catch (SQLException e) {
        errors
            .add("sqlErrors", new ActionMessage("adhoc_sql_errror", e.getLocalizedMessage()));
      } catch (TimeoutException e) {
        errors
        .add("sqlErrors", new ActionMessage("adhoc_sql_errror", e.getLocalizedMessage()));
      } catch (NullPointerException e) {
        errors.add("sqlErrors", new ActionMessage("adhoc_sql_timeout_error"));
      } catch (Exception e) {
        errors.add("sqlErrors", new ActionMessage("adhoc_sql_errror", e.getLocalizedMessage()));
      }
    }

    // These attributes are set on every path that reaches here. Before a submit, or after a failed
    // query, headers and results are null and colSize is 0.
    request.setAttribute("adhocColumn", columnHeaders);
    request.setAttribute("colSize", columnSize);
    request.setAttribute("queryResults", queryResults);
    request.setAttribute("reportsDisabled", reportsDisabled);

    // The chosen data store goes back into the form so the page keeps the selection. Before any
    // submit this is ods.
    form.setDataStore(dataStore);
    if (!errors.isEmpty()) {
      saveErrors(request, errors);
      return findInputForward(actionMapping);
    }

    return findForward(actionMapping, forward);
  }

  /**
   * Scans left to right and tracks whether it is inside single or double quotes. A quote of one
   * kind inside the other kind is treated as plain text. Only a semicolon outside both kinds of
   * quote counts. Example: "select ';'" gives false, while "select 1; x" gives true at index 8.
   */
  private static boolean hasUnquotedSemicolon(String s) {
    boolean inSingle = false;
    boolean inDouble = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'' && !inDouble) {
        inSingle = !inSingle;
      } else if (c == '"' && !inSingle) {
        inDouble = !inDouble;
      } else if (c == ';' && !inSingle && !inDouble) {
        return true;
      }
    }
    return false;
  }
}
