/*
 * Checks NamedParameterStatement.parse, which rewrites ":name" parameters as JDBC "?" markers and
 * fills the given map with each name's positions, counted from 1.
 */
package com.jalvinex.sf.client.apps.datamart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NamedParameterStatementTest {

    @Test
    public void namedParametersBecomePositional() {
        Map<String, List<Integer>> indexes = new HashMap<String, List<Integer>>();
        String sql = NamedParameterStatement.parse(
                "select x from t where d >= :startDate and d < :endDate or e = :startDate", indexes);
        assertEquals("select x from t where d >= ? and d < ? or e = ?", sql);
        // startDate is both the first and the third marker, so a name used twice keeps both
        // positions in order.
        assertEquals(Arrays.asList(1, 3), indexes.get("startDate"));
        assertEquals(Arrays.asList(2), indexes.get("endDate"));
    }

    @Test
    public void quotedTextAndCastsAreLeftAlone() {
        Map<String, List<Integer>> indexes = new HashMap<String, List<Integer>>();
        String sql = NamedParameterStatement.parse(
                "select ':notParam', d::date from t where n = :name and s = 'it''s :x'", indexes);
        // A colon inside single quotes, even after a doubled '' escape, is not a parameter, nor is
        // the second colon of a "::" cast, so only name is mapped.
        assertEquals("select ':notParam', d::date from t where n = ? and s = 'it''s :x'", sql);
        assertEquals(1, indexes.size());
        assertTrue(indexes.containsKey("name"));
    }
}
