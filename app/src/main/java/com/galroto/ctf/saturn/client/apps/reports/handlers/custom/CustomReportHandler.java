/*
 * Builds the chart HTML for custom reports by posting a form of parameters to the relative preview
 * URL and returning the response body. The view and preview paths run the same steps. First
 * getParametersMap builds the session, identity and page fields. Then each path adds the report
 * type, the title and a chart size, and setParamValues adds report values under "field." and chart
 * settings under "props." before HttpClientUtil.httpPost is called. Any failure is logged and
 * rethrown as ReportHandleException.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers.custom;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.idp.oauth.AccessTokenGenerationException;
import com.galroto.ctf.idp.oauth.util.OAuthIdpUtil;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.saturn.client.apps.common.HttpClientUtil;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.GetViewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHandleException;
import com.galroto.ctf.saturn.client.apps.reports.handlers.AbstractReportHandler;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.customization.tools.ApiTool;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CustomReportHandler extends AbstractReportHandler {

	/**
	 * Pattern used by convertToFormattedDate to turn excluded-day timestamps into plain dates.
	 */
	private final static String YYYY_MM_DD = "yyyy-MM-dd";
	/**
	 * Collection values are joined into one form field with this character, so [a, b, c] is sent
	 * as "a,b,c".
	 */
	private final static char SEPARATOR = ',';
	private static Logger smLogger = Logger
			.getLogger(CustomReportHandler.class);
	/**
	 * Version passed to ApiTool, whose session key is sent as the real user's session.
	 */
	private static final String SOAP_VERSION = "soap60";
	private final static String CLI_RELATIVE_URL = "/cli/app/reports/tools/preview.ctf";
	private final static String SF_REAL_USERNAME = "sfRealUsername";
	private final static String SF_REAL_SESSION = "sfRealSession";
	private final static String REFRESH = "refresh";
	private final static String ADMIN = "admin";
	private final static String SF_USERNAME = "sfUsername";
	private final static String SF_SESSION = "sfSession";
	private final static String SF_PAGE_ID = "sfPageId";
	private final static String SF_BOX_ID = "sfBoxId";
	private final static String SF_PAGEC_ID = "sfPagecId";
	private final static String SELECTED_TAB = "selectedTab";
	private final static String NO_OF_OPEN_TABS = "noOfOpenTabs";
	private final static String SF_SUBMIT = "sfSubmit";
	private final static String HAS_CHART = "hasChart";
	private final static String SAVE = "save";
	private final static String MODE = "mode";
	private final static String MODE_VALUE = "integration";
	private final static String BOX1 = "box1";
	private final static String CREATE = "create";
	private final static String BOX_REPORT = "box.report";
	private final static String BOX_CHART = "box.chart";
	/**
	 * Tab fields sent with every request: the first tab is selected and one tab is open.
	 */
	private final static int DEFAULT_SELECTED_TAB = 0;
	private final static int DEFAULT_NO_OF_OPEN_TABS = 1;
	/**
	 * Report parameters go out as "field.<name>" and chart settings as "props.<name>", so both can
	 * sit in one flat map without clashing.
	 */
	private final static String FORM_PARAM_PREFIX = "field.";
	private final static String CHART_PARAM_PREFIX = "props.";
	private final static String CHART_TYPE = "chartType";
	private final static String TITLE = "title";
	private final static String WIDTH = "width";
	private final static String HEIGHT = "height";
	/**
	 * The saved-report view renders at 1240x400, while the preview renders in a smaller 566x400
	 * area.
	 */
	private final static int DEFAULT_CHART_WIDTH = 1240;
	private final static int DEFAULT_CHART_HEIGHT = 400;
	private final static int PREVIEW_CHART_WIDTH = 566;
	private final static int PREVIEW_CHART_HEIGHT = 400;


	@Override
	public GetViewReportResponse handleViewReport(GetViewReportResponse response, Report report, ProjectKey projectKey, UserSessionKey userSessionKey, Session session) throws ReportHandleException {

		try{

			// The base map comes first; the puts below add to it or override its entries.
			Map<String,Object> paramsMap = getParametersMap(projectKey,
					userSessionKey,
					session);
			paramsMap.put(BOX_REPORT,report.getType());
			paramsMap.put(CHART_PARAM_PREFIX + TITLE,report.getTitle());
			paramsMap.put(CHART_PARAM_PREFIX + WIDTH,DEFAULT_CHART_WIDTH);
			paramsMap.put(CHART_PARAM_PREFIX + HEIGHT,DEFAULT_CHART_HEIGHT);
	    	//Set the param values
	    	setParamValues(paramsMap, getParametersMap(report.getParameters()),report.getReportTypeMetaData().getChartConfig());
	        // The posted map's values are sent as form fields, and the returned page body is
	        // stored unchanged as the chart HTML.
	        String data =  HttpClientUtil.httpPost(CLI_RELATIVE_URL, paramsMap);
			response.setChartHtml(data);
		}catch(Exception e){
			// Callers receive only the message text in ReportHandleException, so this log entry
			// holds the stack trace and the report id.
			smLogger.error("Custom Report View Error :"+report.getId()+ "Exception:"+e.getMessage(),e);
			throw new ReportHandleException(e.getMessage());
		}
		return response;
	}

	@Override
	public PreviewReportResponse handlePreViewReport(PreviewReportRequest request, PreviewReportResponse response, ReportTypeMetaData reportMetaData, ProjectKey projectKey, UserSessionKey userSessionKey, Session session) throws ReportHandleException {


		try{

			Map<String,Object> paramsMap = getParametersMap(projectKey,
					userSessionKey,
					session);
			// Unlike the view path, the type, title and parameters come from the request and the
			// metadata argument rather than from a Report.
			paramsMap.put(BOX_REPORT,request.getReportType());
			paramsMap.put(CHART_PARAM_PREFIX + TITLE,request.getTitle());
			paramsMap.put(CHART_PARAM_PREFIX + WIDTH,PREVIEW_CHART_WIDTH);
			paramsMap.put(CHART_PARAM_PREFIX + HEIGHT,PREVIEW_CHART_HEIGHT);

	    	//Set the param values
	    	setParamValues(paramsMap, request.getReportParameters(),reportMetaData.getChartConfig() );
	        // The post runs even when the request has no parameters; the preview page then gets
	        // only the base fields and chart size.
	        String data =  HttpClientUtil.httpPost(CLI_RELATIVE_URL, paramsMap);
			response.setChartHtml(data);
		}catch(Exception e){
			// Uses the title for identification because the preview path has no report id.
			smLogger.error("Custom Report Preview Error :"+request.getTitle()+ "Exception:"+e.getMessage(),e);
			throw new ReportHandleException(e.getMessage());
		}
		return response;

	}

	@Override
	public boolean validateCreateRequest(UserSessionKey userSessionKey, CreateReportRequest request, CreateReportResponse response) {
		// Each of the three validation hooks accepts every request without checking it.
		return true;
	}

	@Override
	public boolean validatePreviewRequest(PreviewReportRequest request, PreviewReportResponse response) {
		return true;
	}

	@Override
	public boolean validateUpdateRequest(UserSessionKey userSessionKey, UpdateReportRequest request, UpdateReportResponse response) {
		return true;
	}

	private Map<String, Object> getParametersMap(ProjectKey projectKey, UserSessionKey userSessionKey, Session session) throws ReportHandleException {

		// Besides reading the login state, this stores it on the request as the "isLoggedIn"
		// attribute, which is a side effect visible to later code handling the same request.
		boolean isLoggedIn = SessionManager.isLoggedIn(session.getHttpServletRequest().getSession());
		String userName = SessionManager.getUserName(session.getHttpServletRequest());
		session.getHttpServletRequest().setAttribute("isLoggedIn", isLoggedIn);
		ApiTool soap60 = new ApiTool(SOAP_VERSION, session.getHttpServletRequest());
		PageService pageApp = ServiceUtil.getPageService();
		String  pageId = null;
		try
		{
		  // The project home page's GUID becomes sfPageId. If the project has no home page, the
		  // key is still put in the map, with a null value.
		  PageKey pageKey = pageApp.getProjectHomeKey(projectKey, new UserSessionKey[]{userSessionKey});
		  pageId = pageKey.getGuid();
		}
		catch(NoSuchObjectException e) {
			// no project home page; pageId stays null
		}

		// The OAuth helper comes from CDI for this one call and is handed back in the finally
		// block, so it is released even when token generation fails.
		Instance<OAuthIdpUtil> instance = CDI.current().select(OAuthIdpUtil.class);
		OAuthIdpUtil oAuthUtil = instance.get();
		String soapSessionKey = null;
		try{
		// The token is issued for the admin user, marked as authenticated by JSESSION and tied to
		// the current HTTP session id. The preview page therefore runs as admin while the real
		// user's name and session travel separately.
		soapSessionKey = oAuthUtil.getSoapAccessToken(
				ADMIN,
				Arrays.asList(new String[]{AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()}),
				session.getHttpServletRequest().getSession().getId());

		}catch(AccessTokenGenerationException e){
			// Only the admin name is logged here. The rethrown exception carries the failure
			// message but not the original cause.
			smLogger.error("Unable to get soap access token for user: "+ADMIN);
			throw new ReportHandleException(e.getMessage());
		}finally {
			instance.destroy(oAuthUtil);
		}

        Map<String,Object> paramsMap = new HashMap<String,Object>();
        // default parameters expected by the preview page
		paramsMap.put(SF_REAL_USERNAME,userName);
		paramsMap.put(SF_REAL_SESSION,soap60.getSessionKey());
		paramsMap.put(SF_USERNAME,ADMIN);
		paramsMap.put(SF_SESSION,soapSessionKey);
		paramsMap.put(SF_PAGE_ID,pageId);
		// The remaining fields are fixed, describing a refresh of box1 in create mode with a chart
		// and no save, in integration mode.
		paramsMap.put(SF_SUBMIT,REFRESH);
		paramsMap.put(SF_BOX_ID,BOX1);
		paramsMap.put(SF_PAGEC_ID,CREATE);
		paramsMap.put(SELECTED_TAB,DEFAULT_SELECTED_TAB);
		paramsMap.put(NO_OF_OPEN_TABS,DEFAULT_NO_OF_OPEN_TABS);
		paramsMap.put(HAS_CHART,true);
		paramsMap.put(SAVE,false);
		paramsMap.put(MODE,MODE_VALUE);

		return paramsMap;

	}

	/**
	 * Copies the report parameters into the form parameters and adds the
	 * chart properties configured for the selected chart display type.
	 */
	@SuppressWarnings("unchecked")
	private void setParamValues(Map<String,Object> paramMap,Map<String,Object> reportParameters,String chartConfig ) {
		// Every entry is copied. chartDisplayType is sent unprefixed as both chartType and
		// box.chart. excludedDays becomes joined dates, other collections are joined with commas,
		// and everything else goes as it is, nulls included. A null key goes to the else branch
		// and becomes "field.null" through string concatenation.
		for (Map.Entry<String, Object> entry : reportParameters.entrySet()) {
			if(entry.getKey()!=null && entry.getKey().equals("chartDisplayType")){
				paramMap.put(CHART_TYPE,entry.getValue());
				paramMap.put(BOX_CHART,entry.getValue());
			}
			// excluded days are sent as formatted dates
			else if(entry.getKey()!=null && entry.getKey().equals("excludedDays" ) && entry.getValue()!=null && entry.getValue() instanceof Collection ){
				paramMap.put(FORM_PARAM_PREFIX + entry.getKey(),StringUtils.join(convertToFormattedDate((Collection)entry.getValue()), SEPARATOR));
			}
			else if(entry.getValue()!=null && entry.getValue() instanceof Collection ){
				paramMap.put(FORM_PARAM_PREFIX + entry.getKey(),StringUtils.join((Collection )entry.getValue(), SEPARATOR));
			}
			else{
				paramMap.put(FORM_PARAM_PREFIX + entry.getKey(),entry.getValue());
			}
		}
		try {
			 // Parse errors are swallowed, but a top-level value that is not a JSON object fails
			 // the cast here. That exception is not a ParseException, so it reaches the caller's
			 // catch.
			 JSONObject chartJson  = (JSONObject)new JSONParser().parse(chartConfig);
			if(reportParameters.get("chartDisplayType")!=null){
				 // The display type value is used as a key into the config. For example, with type
				 // "bar" and config {"bar":{"color":"red","TITLE":"x"}}, only props.color=red is
				 // added.
				 JSONObject chart = (JSONObject) chartJson.get(reportParameters.get("chartDisplayType"));
				 if(chart !=null){
					 for(Iterator iterator = chart.keySet().iterator(); iterator.hasNext();) {
						 String key = (String) iterator.next();
						 /**Title,width and height is explicitly set already**/
						 if(!key.equalsIgnoreCase(TITLE) && !key.equalsIgnoreCase(WIDTH) &&
								 !key.equalsIgnoreCase(HEIGHT)){
							 paramMap.put(CHART_PARAM_PREFIX + key ,chart.get(key));
						 }
					 }

				 }
			}
		} catch (ParseException e) {
			// an unparsable chart config adds no chart properties
		}
	}

	/**
	 * Formats millisecond timestamps as yyyy-MM-dd, skipping invalid entries.
	 */
	private List<String> convertToFormattedDate(Collection dateValues) {

		// Creates a new formatter on each call and formats in the JVM's default time zone, so the
		// day shown depends on where the server runs.
		DateFormat formatter = new SimpleDateFormat(YYYY_MM_DD);
		List<String> formattedDates = new ArrayList<String>();
		for(Object dateTime : dateValues) {
			if(dateTime != null) {
				Date convertedDate=null;
				try{
					// Only Long values convert. An Integer or String fails the cast and is
					// skipped, so [0L, "x", null] yields a single date string.
					convertedDate = new Date((Long)dateTime);
				}catch(Exception e) {
					// invalid entries are skipped
				}
				if(convertedDate != null) {
					formattedDates.add(formatter.format(convertedDate));
				}
			}
		}
		return formattedDates;
	}


}
