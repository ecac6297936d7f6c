package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of artifact dependencies, one {@link ArtifactDependencyRow} per dependency between a
 * parent and a child artifact.
 *
 * @param <T> the row class
 */
public class ArtifactDependencyList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2915704583624870362L;
}
