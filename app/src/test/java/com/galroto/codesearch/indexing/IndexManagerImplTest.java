package com.galroto.codesearch.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class IndexManagerImplTest {

    /** Each index opened is counted once in the statistics, as the same object the manager hands out. */
    @Test
    public void anOpenedIndexHasItsStatistics() throws Exception {
        try (IndexManagerImpl manager = new IndexManagerImpl("http://localhost:9200/", 1, 0, null)) {
            Index index = manager.openIndex("codesearch");
            manager.openIndex("codesearch");
            assertEquals(1, manager.getOpenIndexStatistics().size());
            assertSame(index, manager.getOpenIndexStatistics().iterator().next());
        }
    }

    /** The remote index passes its errors to the manager's wrapper, which has no parent of its own. */
    @Test
    public void errorsSetOnAnOpenedIndexThrowNothing() throws Exception {
        try (IndexManagerImpl manager = new IndexManagerImpl("http://localhost:9200/", 1, 0, null)) {
            Index index = manager.openIndex("codesearch");
            index.setErrors(true);
            assertEquals(false, index.hasErrors());
        }
    }
}
