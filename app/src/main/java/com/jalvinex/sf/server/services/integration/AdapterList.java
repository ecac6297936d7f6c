package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The deployed adapters of a category.
 */
public class AdapterList extends CustomDataList<AdapterRow> {

    private static final long serialVersionUID = 2916069564393946104L;
}
