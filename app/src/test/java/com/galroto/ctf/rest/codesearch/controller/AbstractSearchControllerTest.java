/*
 * Checks how AbstractSearchController.transformExtensions splits a search request's extension
 * list. The included values land at index 0 and the excluded ones at index 1. A request without
 * extensions yields null for both.
 */
package com.galroto.ctf.rest.codesearch.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.galroto.ctf.rest.codesearch.entities.PostSearchRequestEntity;

import org.junit.Test;

public class AbstractSearchControllerTest {

    /** "-x" excludes, anything else includes; a leading name or dot goes ("Foo.java", ".java" and "java" alike). */
    @Test
    public void extensionsSplitIntoIncludedAndExcluded() {
        String[][] split = AbstractSearchController.transformExtensions(
                new PostSearchRequestEntity("q", new String[] {"java", ".xml", "Foo.txt", "-md", "-.c", "-"}));
        // A lone "-" has nothing after the dash, so it is kept as it is among the included values,
        // in input order.
        assertArrayEquals(new String[] {"java", "xml", "txt", "-"}, split[0]);
        assertArrayEquals(new String[] {"md", "c"}, split[1]);
    }

    @Test
    public void noExtensionsGiveNoFilters() {
        String[][] split = AbstractSearchController.transformExtensions(new PostSearchRequestEntity("q", null));
        assertNull(split[0]);
        assertNull(split[1]);
    }
}
