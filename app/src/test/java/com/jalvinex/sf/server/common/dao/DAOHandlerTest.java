/*
 * Calls DAOHandler's private formatQuery by reflection. Placeholders {0} and {1} are filled from
 * the map by the comma-separated names in order. A quoted string literal is kept as written, and
 * the integer 1000 keeps its plain digits with no grouping separator.
 */
package com.jalvinex.sf.server.common.dao;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DAOHandlerTest {

    @Test
    public void formatKeepsStringLiteralsAndNumberDigits() throws Exception {
        Method format = DAOHandler.class.getDeclaredMethod("formatQuery", String.class, String.class, Map.class);
        format.setAccessible(true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("table", "role");
        params.put("limit", Integer.valueOf(1000));
        assertEquals("SELECT id FROM role WHERE parent_type <> 'pgroup' LIMIT 1000",
            format.invoke(new DAOHandler(XidQueries.class),
                "SELECT id FROM {0} WHERE parent_type <> 'pgroup' LIMIT {1}", "table,limit", params));
    }
}
