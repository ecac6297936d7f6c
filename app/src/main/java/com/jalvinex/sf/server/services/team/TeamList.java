package com.jalvinex.sf.server.services.team;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of teams, as {@link TeamRow}s.
 *
 * @param <T> the row class
 */
public class TeamList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -8941159080353847888L;
}
