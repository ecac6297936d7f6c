/*
 * Exercises per-thread page profiling. Constructing a PageRecord opens a page profile on the
 * current thread, and constructing a MethodProfile makes it the current profile with the page as
 * its parent. Ending the page clears both the thread's current profile and its record. The second
 * test checks the static lists, which show a page as active until it ends and in the activity list
 * afterwards.
 */
package com.galroto.ctf.base.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageRecordTest {

    @Test
    public void profilesNestOnTheThreadAndEndBackToTheParent() {
        PageRecord record = new PageRecord("GET /sf/x", "s1", "alice", "agent");
        MethodProfile method = new MethodProfile(PageRecordTest.class, "m", new Class[] {String.class}, "d");
        // The new method profile becomes current at once, without an explicit start call.
        assertSame(method, ProfileObject.getCurrentProfileObject());
        assertSame(record.getPageProfile(), method.getParent());
        // ending the page also leaves a child that was not ended
        record.endPage("s1", "alice", false);
        // Ending the page leaves no current profile even though the method profile was never
        // ended.
        assertNull(ProfileObject.getCurrentProfileObject());
        assertNull(PageRecord.getPageRecord());
        assertTrue(record.getPageProfile().getXmlRepresentation().contains("<methodProfile"));
    }

    @Test
    public void activityListsRecentAndActivePages() {
        // The activity list is static and outlives single tests, so it is emptied first for the
        // size check of one below to hold.
        PageRecord.clearPageRecords();
        PageRecord record = new PageRecord("GET /sf/y", null, null, null);
        assertEquals(record.getId(), PageRecord.getCurrentId());
        assertTrue(PageRecord.getActivePageProfiles().contains(record.getPageProfile()));
        // Passing true marks the page as ended by an exception, which the activity XML shows as
        // exception="true".
        record.endPage(null, null, true);
        assertFalse(PageRecord.getActivePageProfiles().contains(record.getPageProfile()));
        assertEquals(1, PageRecord.getPageActivityList().size());
        assertTrue(PageRecord.getPageActivityXmlRepresentation().contains("exception=\"true\""));
    }
}
