package com.jalvinex.sf.server.services.relationship;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of associations, as {@link GenericRelationshipRow}s.
 *
 * @param <T> the row class
 */
public class GenericRelationshipList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -6556378082202445514L;
}
