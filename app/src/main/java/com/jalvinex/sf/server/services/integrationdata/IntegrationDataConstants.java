package com.jalvinex.sf.server.services.integrationdata;

/**
 * Names of the integration data the orchestrate integration keeps.
 */
public class IntegrationDataConstants {

    /**
     * The namespaces of the orchestrate integration data: the work item (tracker) namespace
     * first, the commit source (repository) namespace second.
     */
    public static final String[] ORCHESTRATE_NAMESPACES = new String[] { "orchestrate_work_item",
        "orchestrate_commit_source" };

    /** The names of the data kept for a tracker or a repository: its source association key and source id. */
    public static final String[] ORCHESTRATE_DATA_NAMES = new String[] { "source_association_key", "id" };

    private IntegrationDataConstants() {
    }
}
