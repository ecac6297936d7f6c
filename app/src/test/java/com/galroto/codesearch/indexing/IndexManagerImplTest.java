package com.galroto.codesearch.indexing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndexManagerImplTest {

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
