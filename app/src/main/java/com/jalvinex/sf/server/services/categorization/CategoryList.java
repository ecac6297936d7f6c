/*
 * A serializable list whose rows are CategoryRow objects, one per project category.
 */
package com.jalvinex.sf.server.services.categorization;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of project categories.
 */
public class CategoryList extends CustomDataList<CategoryRow> {

    private static final long serialVersionUID = -2722315437213591683L;
}
