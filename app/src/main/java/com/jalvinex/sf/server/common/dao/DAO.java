package com.jalvinex.sf.server.common.dao;

import java.lang.reflect.Proxy;

/**
 * Gives the implementation of a DAO interface: an interface whose methods each carry a
 * {@link Query} and return the List of the rows the query selects.
 */
public final class DAO {

    private DAO() {
    }

    /**
     * @param queries the DAO interface
     * @return an implementation of the interface that runs the query of each method called
     */
    public static <T> T getInstance(Class<T> queries) {
        return queries.cast(Proxy.newProxyInstance(queries.getClassLoader(), new Class[] { queries },
                new DAOHandler(queries)));
    }
}
