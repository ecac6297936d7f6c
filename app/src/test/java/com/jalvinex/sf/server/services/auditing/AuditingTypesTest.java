/*
 * Checks the stored codes of audit change statuses and the name lookup of auditing property types.
 */
package com.jalvinex.sf.server.services.auditing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AuditingTypesTest {

    @Test
    public void changeStatusValuesMatchTheStoredCodes() {
        // the audit trail queries leave out 4 (derived) and 5 (rank)
        assertEquals(4, AuditChangeStatus.DERIVED.getValue());
        assertEquals(5, AuditChangeStatus.SET_RANK.getValue());
        // Each status comes back from forValue as itself, so no two statuses share a code; unused
        // codes, negative or large, give null.
        for (AuditChangeStatus status : AuditChangeStatus.values()) {
            assertSame(status, AuditChangeStatus.forValue(status.getValue()));
        }
        assertNull(AuditChangeStatus.forValue(-1));
        assertNull(AuditChangeStatus.forValue(99));
    }

    @Test
    public void propertyTypesAreLookedUpByName() {
        assertSame(AuditingPropertyType.USERNAME, AuditingPropertyType.lookup("Username"));
        assertSame(AuditingPropertyType.RELATIONSHIP_KEY, AuditingPropertyType.lookup("RelationshipKey"));
        // Two lookups of the same name return the same instance, and toString gives the name form
        // used for lookup.
        assertSame(AuditingPropertyType.lookup("ArtifactKey"), AuditingPropertyType.lookup("ArtifactKey"));
        assertEquals("PlanningFolderKey", AuditingPropertyType.PLANNING_FOLDER_KEY.toString());
        assertNull(AuditingPropertyType.lookup(null));
    }
}
