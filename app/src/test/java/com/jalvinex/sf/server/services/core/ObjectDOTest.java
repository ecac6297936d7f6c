/*
 * Checks two ItemDO duties: listing the audited differences between an object and its updated
 * copy, and refusing an update that is based on an older version. Each test builds its items
 * through item, so they share a title, project and version and differ only in what the test is
 * about.
 */
package com.jalvinex.sf.server.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class ObjectDOTest {

    /**
     * Version 3 is the base that the mismatch test compares against.
     */
    private static ItemDO item(String title) {
        ItemDO item = new ItemDO();
        item.setTitle(title);
        item.setProjectId(new ProjectKey("proj1001"));
        item.setVersion(3);
        return item;
    }

    @Test
    public void auditableChangesListTheChangedPropertiesOnly() throws Exception {
        ItemDO original = item("old");
        // The copy comes from clone, so changing it must leave the original untouched, as the last
        // assertion checks.
        ItemDO updated = (ItemDO) original.clone();
        updated.setTitle("new");
        updated.setPlanningFolderId(new PlanningFolderKey("plan1001"));
        // The version changes too but is not among the reported changes, so two changes are
        // expected, not three.
        updated.setVersion(4);

        Collection<AuditChange> changes = original.auditableChanges(updated);
        List<String> names = new ArrayList<String>();
        for (AuditChange change : changes) {
            names.add(change.getPropertyName());
            if ("planningFolderId".equals(change.getPropertyName())) {
                assertEquals(AuditingPropertyType.PLANNING_FOLDER_KEY, change.getPropertyType());
                // The folder was unset before, so the old value is null and the new value is the
                // key string.
                assertNull(change.getOldValue());
                assertEquals("plan1001", change.getNewValue());
            }
        }
        assertEquals(2, changes.size());
        assertTrue(names.contains("title"));
        assertTrue(names.contains("planningFolderId"));
        assertEquals("old", original.getTitle());
    }

    @Test
    public void versionMismatchIsDetected() throws Exception {
        ItemDO original = item("a");
        // Equal versions pass even though the titles differ.
        original.checkVersionMismatch(item("b"));
        ItemDO stale = item("c");
        // A version of 2 against the original's 3 must throw VersionMismatchException.
        stale.setVersion(2);
        try {
            original.checkVersionMismatch(stale);
            fail();
        } catch (VersionMismatchException expected) {
            // the caller read an older version
        }
    }
}
