package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The external systems with the result of verifying each.
 */
public class ExternalSystemStatusList extends CustomDataList<ExternalSystemStatusRow> {

    private static final long serialVersionUID = -3446213788981011563L;
}
