/*
 * Exports one page as a single data row instead of running a search query, so getQuery returns
 * null and doExport builds the result itself. It loads the page and its components from
 * PageService. The titles of visible components and the read-only text of visible html components
 * are joined into two text columns. The row is wrapped in a DataListExportResult using the options
 * from getDataListExportOptions, and a missing object surfaces as CouldNotExportException.
 */
package com.jalvinex.sf.server.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;
import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.CouldNotExportException;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.DataListExportResult;
import com.jalvinex.sf.server.services.applicationexport.ExportResult;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.page.PageComponentDO;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.types.PageKey;

import java.util.Map;

/**
 * PageDataExportHandle lets Page App do data export.
 */
public class PageDataExportHandle extends AbstractQueryBasedExportHandle {

	/**
	 * No query is used; the export data is built in doExport.
	 *
	 * @return null
	 */
	protected SearchExportQuery getQuery() {
		return null;
	}

	public ExportResult doExport(Map options) throws CouldNotExportException {
		// The page id must be present in options as a String; a value of another type fails with
		// ClassCastException.
		String pageId = (String) options.get("id");
		PageService pageService = ServiceUtil.getPageService();
		try {
			PageDO pageDO = pageService.getPageData(new PageKey(pageId));
			String pageTitle = pageDO.getTitle();
			PageComponentDO[] pageComponentDO = pageService.getPageComponentDataWithVersionCheck(new PageKey(pageId));
			DataList pageList = new GenericDataList();
			// For application name A and object type name T the prefix is "A_T_", giving columns
			// such as "A_T_id" and "A_T_Content"; the two folder path columns use fixed names
			// without it.
			String idprefix = pageDO.getType().getApplicationName() + "_" + pageDO.getType().getObjectTypeName() + "_";
			// The six names must stay in the same order as the six values added to the row below.
			String[] columns = { idprefix + "id", idprefix + "title", "SfMain_Folder_project_path",
					"SfMain_Folder_path", idprefix + "PageComponentTitles", idprefix + "Content", };
			pageList.setColumnNames(columns);
			StringBuffer content = new StringBuffer();
			StringBuffer pageComponentTitles = new StringBuffer();
			GenericDataRow pageDataRow = new GenericDataRow();
			for (int i = 0; i < pageComponentDO.length; i++) {
				PageComponentDO pageComponent = pageComponentDO[i];
				// Hidden components contribute neither a title nor content.
				if (ComponentVisibility.VISIBLE.getCode() == pageComponent.getVisibility()) {
					pageComponent.getName();
					String title = pageComponent.getTitle();
					if ("html".equals(pageComponent.getComponentType())) {
						// insert markup delimiter between html components
						String textSource = pageComponent.getReadOnlyTextSource();
						// For visible html components with sources "a" and "b" this yields " &nbsp
						// a &nbsp b", keeping the leading separator.
						content.append(" &nbsp " + textSource);
					}
					// The titles of all visible components, html or not, are joined with spaces;
					// titles "X" and "Y" give " X Y".
					pageComponentTitles.append(" " + title);
				}
			}

			// The id column holds a PageKey object, not the raw id string.
			pageDataRow.add(new PageKey(pageId));
			pageDataRow.add(pageTitle);
			pageDataRow.add(pageDO.getPath().getProjectPath().getProjectPathString());
			pageDataRow.add(pageDO.getPath().getFolderPathString());
			pageDataRow.add(pageComponentTitles.toString());
			pageDataRow.add(content.toString());
			pageList.add(pageDataRow);

			return new DataListExportResult(pageList, getDataListExportOptions());
		} catch (NoSuchObjectException noSuch) {
			// A NoSuchObjectException from either service call is translated here, with the page
			// id passed as the message argument.
			throw new CouldNotExportException("object could not ne found", new Object[] { pageId });
		}

	}

	/**
	 * Subclasses can override this; the default builds new options on each call.
	 */
	protected DataListExportOptions getDataListExportOptions() {
		return new DataListExportOptions();
	}

}
