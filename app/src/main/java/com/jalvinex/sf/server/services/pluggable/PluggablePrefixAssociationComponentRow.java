package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * Row of a {@link PluggablePrefixAssociationComponentList}: a prefix a project gave an integrated
 * application.
 */
public class PluggablePrefixAssociationComponentRow extends CustomDataRow {

    private static final long serialVersionUID = -5880232658702452127L;

    private String mLinkprefix;

    public String getLinkprefix() {
        return mLinkprefix;
    }

    public void setLinkprefix(String linkprefix) {
        mLinkprefix = linkprefix;
    }
}
