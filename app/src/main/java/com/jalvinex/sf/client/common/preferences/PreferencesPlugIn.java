package com.jalvinex.sf.client.common.preferences;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.client.common.listing.FilterPreferences;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.common.listing.DataListSortOrder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plugin that loads the default list, sort and filter preferences for a
 * module from the XML resource given by the pathname property and caches them
 * in the servlet context.
 */
public class PreferencesPlugIn implements PlugIn {

	/**
	 * The list and sort configurations for the module
	 */
	private String mPathname;

	/**
	 * The servlet associated with this plug-in instance
	 */
	private ActionServlet mServlet;

	private ModuleConfig mConfig;

	private static Logger smLogger = Logger.getLogger(PreferencesPlugIn.class);

	/**
	 * Getter method for pathname property
	 * 
	 * @return java.lang.String
	 */
	public String getPathname() {
		return mPathname;
	}

	/**
	 * Setter method for pathname property
	 * 
	 * @param pathname
	 *            java.lang.String
	 */
	public void setPathname(String pathname) {
		if (pathname != null) {
			// A null pathname leaves the current value unchanged. Surrounding blanks are removed
			// before the resource lookup.
			mPathname = pathname.trim();
		}
	}

	/**
	 * Set the list and sort preferences
	 */
	public void init(ActionServlet actionServlet, ModuleConfig moduleConfig)
			throws ServletException {

		mServlet = actionServlet;
		mConfig = moduleConfig;
		// If no mapping has been provided, ignore it
		if (StringUtil.isEmpty(mPathname)) {
			// With no pathname configured, no defaults are loaded and init succeeds.
			return;
		}
		// Identify the context and associated resource
		ServletContext context = actionServlet.getServletContext();
		InputStream input = context.getResourceAsStream(mPathname);
		// A missing resource is skipped without error. Only an XML parse failure aborts init, with
		// a ServletException.
		if (input != null) {
			// The file needs to be parsed as an xml document
			try {
				Document xmlPreferences = XmlHelper.parseXml(input);
				Element elPreferences = xmlPreferences.getDocumentElement();
				// All preferences have been parsed and are ready to load
				processPreferences(elPreferences);
			} catch (XmlException e) {
				throw new ServletException(e);
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					smLogger.error("Unable to close preferences resource " + mPathname);
				}
			}
		}
	}

	private void processPreferences(Element elPreferences) {

		ServletContext context = mServlet.getServletContext();
		// A non-empty prefix starts with '/'. For example, "/tracker" gives the application name
		// "tracker". The default module has an empty prefix.
		String modulePrefix = mConfig.getPrefix();
		// remove leading '/'
		String appName = modulePrefix.startsWith("/") ? modulePrefix.substring(1) : modulePrefix;
		// Process list preferences
		Element elListPreference = XmlHelper.getFirstChildOfType(elPreferences,
				"listing-preferences");
		while (elListPreference != null) {
			String listname = elListPreference.getAttribute("name");
			// This only logs the problem. The entry is still processed under the empty name.
			if (StringUtil.isEmpty(listname)) {
				smLogger.error("Application (" + appName
						+ "): List name not specified specified");
			}
			// Process the list ordering preferences
			processListSortingPreferences(elListPreference, appName, listname,
					context);
			// Retrieve the next list of ordering preferences
			elListPreference = XmlHelper.getNextChildOfType(elListPreference,
					"listing-preferences");
		}
	}

	/**
	 * Processes the list preferences for every header/name combination. Caches
	 * the preferences in the servlet context
	 */
	private void processListSortingPreferences(Element elListPreference,
			String appName, String listname, ServletContext context) {

		// These defaults apply when there is no sorting element: ascending, paging on, 15 rows, no
		// sort column.
		DataListSortOrder sortOrder = DataListSortOrder.ASCENDING;
		// Default to "supports paging"
		boolean pagingSupported = true;
		// Default to fifteen rows per page
		int pageSize = MultiSortListPreferences.DEFAULT_PAGE_SIZE;
		// Default to no sorting column
		String sortColumn = null;
		// Default filter parameters
		Map filterParams = null;
		// Default to application scope
		String preferenceScope = "application";
		// Check for sorting preferences
		Element elSorting = XmlHelper.getFirstChildOfType(elListPreference,
				"sorting");
		if (elSorting != null) {
			// The sort order preference
			String sortOrderStr = XmlHelper.getChildElementText(elSorting,
					"sort-order");
			// Any other value, including a missing one, keeps ascending order.
			if ("descending".equals(sortOrderStr)) {
				sortOrder = DataListSortOrder.DESCENDING;
			}
			// The sort column preference
			sortColumn = XmlHelper.getChildElementText(elSorting, "sort-column");
			if (sortColumn != null) {
				sortColumn = sortColumn.trim();
				// A blank sort column is treated the same as no sort column.
				if (sortColumn.length() == 0) {
					sortColumn = null;
				}
			}
			// The page size preference
			String pageSizeStr = XmlHelper.getChildElementText(elSorting,
					"page-size");
			if (pageSizeStr != null && pageSizeStr.length() != 0) {
				try {
					pageSize = Integer.parseInt(pageSizeStr);
					// A page size of zero or less turns paging off. The size itself is kept as
					// given.
					pagingSupported = pageSize > 0;
				} catch (NumberFormatException ex) {
					// On a non-numeric size, the defaults stay: 15 rows with paging on.
					smLogger.error("Application (" + appName
							+ ") Invalid list (" + listname
							+ ") page-size specified");
				}
				// Ensure at least five page size
				if (pageSize > 0 && pageSize < MultiSortListPreferences.MINIMUM_PAGE_SIZE) {
					// Small positive sizes are raised. For example, 3 becomes 5. Zero and negative
					// sizes are left alone.
					pageSize = MultiSortListPreferences.MINIMUM_PAGE_SIZE;
				}
			}
		}
		// Caches the list preferences in the servlet context
		MultiSortListPreferences listPreferences = new MultiSortListPreferences(
				listname, appName, preferenceScope);
		listPreferences.setPageSize(pageSize);
		listPreferences.setPagingSupported(pagingSupported);
		listPreferences.addSortColumn(sortColumn, sortOrder);
		// List defaults are saved for every entry, even one without a sorting element.
		listPreferences.saveAsDefaultPreferences(context);

		// Check for filtering preferences
		Element elFiltering = XmlHelper.getFirstChildOfType(elListPreference,
				"filtering");
		// Filter defaults are saved only when a filtering element is present.
		if (elFiltering != null) {
			// Identify the filter parameters
			filterParams = new HashMap();
			Element paramEl = XmlHelper.getFirstChildOfType(elFiltering,
					"filter-param");
			while (paramEl != null) {
				String paramName = XmlHelper.getElementText(XmlHelper
						.getFirstChildOfType(paramEl, "param-name"));
				String paramType = XmlHelper.getElementText(XmlHelper
						.getFirstChildOfType(paramEl, "param-type"));
				String paramValue = XmlHelper.getElementText(XmlHelper
						.getFirstChildOfType(paramEl, "param-value"));
				String filterName = FilterUtil.getFilterElementName(paramName,
						paramType);
				// Each value is stored as a one-element array. A repeated name keeps only its last
				// value.
				filterParams.put(filterName, new String[] { paramValue });
				// Retrieve the next parameter
				paramEl = XmlHelper.getNextChildOfType(paramEl, "filter-param");
			}
			// Determine the scope for the filtering preferences
			String filterScope = XmlHelper.getElementText(XmlHelper
					.getFirstChildOfType(elFiltering, "scope"));
			// Caches the filter preferences in the servlet context
			FilterPreferences filterPrefs = new FilterPreferences(listname,
					appName, filterScope, filterParams);
			filterPrefs.saveAsDefaultPreferences(context);
		}
	}

	/**
	 * Clears all state. A later init must set a pathname again before anything is loaded.
	 */
	public void destroy() {
		mPathname = null;
		mServlet = null;
		mConfig = null;
	}

}
