/*
 * Turns two-column query rows into single "first/second" strings, and accepts only select lists of
 * exactly two columns.
 */
package com.jalvinex.sf.server.apps.wiki;

import com.jalvinex.sf.server.common.querygenerator.SelectProcessor;

import java.util.Collection;
import java.util.List;

public class ReferencedAttachmentsPostProcessor implements SelectProcessor {

	public void processRowData(Collection container, Object[] rowData) {
		// A row ("a", "b") adds "a/b"; a non-string column fails the cast.
		container.add((String) rowData[0] + "/" + (String) rowData[1]);
	}

	public boolean isValidSelectList(List selectList) {
		return selectList.size() == 2;
	}
}
