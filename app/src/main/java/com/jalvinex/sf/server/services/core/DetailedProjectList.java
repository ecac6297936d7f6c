package com.jalvinex.sf.server.services.core;

/**
 * A list of projects with details, as {@link DetailedProjectRow}s.
 *
 * @param <T> the row class
 */
public class DetailedProjectList<T> extends ProjectList<T> {

    private static final long serialVersionUID = 5074291521717008841L;
}
