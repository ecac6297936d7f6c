/*
 * Checks CVS revision arithmetic and how viewer links are built from a base, a repository root, a
 * file path and a revision.
 */
package com.jalvinex.sf.server.integration.scm.cvsadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CvsUtilTest {

    @Test
    public void previousRevision() {
        // A trunk revision counts down its last number. The first revision on a branch goes back
        // to the branch point by dropping its last two numbers. Neither 1.1 nor a non-numeric name
        // has a predecessor.
        assertEquals("1.4", CvsUtil.previousRevision("1.5"));
        assertEquals("1.2", CvsUtil.previousRevision("1.2.2.1"));
        assertEquals("1.2.2.2", CvsUtil.previousRevision("1.2.2.3"));
        assertNull(CvsUtil.previousRevision("1.1"));
        assertNull(CvsUtil.previousRevision("head"));
    }

    @Test
    public void viewerUrl() {
        String base = "http://scm.example/viewvc/";
        // Without a base no link is made; without a file, the link names only the repository root.
        assertNull(CvsUtil.scmViewerUrl(null, "repo", null, null, false));
        assertEquals("http://scm.example/viewvc/?root=repo", CvsUtil.scmViewerUrl(base, "repo", null, null, false));
        // The path's leading slash is dropped and the space is percent-encoded.
        assertEquals("http://scm.example/viewvc/src/My%20File.c?root=repo&revision=1.5&view=markup",
            CvsUtil.scmViewerUrl(base, "repo", "/src/My File.c", "1.5", false));
        assertEquals("http://scm.example/viewvc/src/a.c?root=repo&r1=1.4&r2=1.5",
            CvsUtil.scmViewerUrl(base, "repo", "src/a.c", "1.5", true));
        // A diff is asked for, but 1.1 has no previous revision, so the link falls back to the
        // markup view.
        assertEquals("http://scm.example/viewvc/src/a.c?root=repo&revision=1.1&view=markup",
            CvsUtil.scmViewerUrl(base, "repo", "src/a.c", "1.1", true));
    }
}
