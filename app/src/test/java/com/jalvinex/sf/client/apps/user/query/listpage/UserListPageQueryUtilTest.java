/*
 * Checks UserListPageQueryUtil.getFilters with a filter parameter on a field it does not know.
 * That filter is dropped, and with the last argument true a single equality filter remains, on
 * superUser with value false.
 */
package com.jalvinex.sf.client.apps.user.query.listpage;

import static org.junit.Assert.assertEquals;

import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.query.filter.Filterable;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UserListPageQueryUtilTest {

    @Test
    public void unknownFilterFieldKeepsTheSuperUserExclusion() {
        List<Filterable> filters = UserListPageQueryUtil.getFilters(
            Collections.singletonMap("_filter!!string!!nickname", new String[] { "x" }),
            UserListPageQueryUtil.getSelectedFields(), true);
        assertEquals(1, filters.size());
        assertEquals("superUser", ((AbstractFilter) filters.get(0)).getFieldName());
        assertEquals("Equality{value=false}", filters.get(0).toString());
    }
}
