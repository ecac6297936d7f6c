package com.jalvinex.sf.server.services.changeapproval;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of change approval preferences.
 */
public class ChangePreferenceList extends CustomDataList<ChangePreferenceRow> {

    private static final long serialVersionUID = 8016183617283325005L;
}
