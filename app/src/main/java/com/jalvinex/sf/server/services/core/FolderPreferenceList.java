package com.jalvinex.sf.server.services.core;

/**
 * A list of the column preferences of a folder, as {@link FolderPreferenceRow}s.
 */
public class FolderPreferenceList extends CustomDataList<FolderPreferenceRow> {

    private static final long serialVersionUID = -2203230232705244372L;
}
