/*
 * Tests the registry of ObjectType singletons: lookup by name, by type string, and by application
 * plus name, the id prefix of each type, and how operations are named and found. Operations are
 * named by category and name within their type, and an operation's full string parses back to an
 * equal Operation through fromMercury. Operations of integrated applications live in a static
 * table on PluggableLinkType, which the last test fills and empties itself.
 */
package com.jalvinex.sf.server.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvinex.sf.common.access.rbac.Operation;

import org.junit.Test;

public class ObjectTypeTest {

    @Test
    public void typesAreFoundByNameAndByTypeString() {
        // A type is found by its bare name or by a dotted name with the application in front, and
        // each lookup returns the single shared instance.
        assertSame(ArtifactType.getType(), ObjectType.findObjectType("Artifact"));
        assertSame(TrackerType.getType(), ObjectType.findObjectType("Tracker.Tracker"));
        assertSame(PostType.getType(), ObjectType.findObjectType("Discussion.Post"));
        assertSame(FolderType.getType(), ObjectType.findObjectType("sfmain.Folder"));
        // The toString form of a type is itself accepted by findObjectType.
        assertSame(ObjectType.findObjectType("Project"), ObjectType.findObjectType(ProjectType.getType().toString()));
        assertSame(ArtifactType.getType(), ObjectType.createObjectType("Tracker", "Artifact"));
        assertSame(UserType.getType(), ObjectType.createObjectType("SfMain", "User"));
        // An unknown name gives null, not an exception.
        assertNull(ObjectType.findObjectType("NoSuchType"));
    }

    @Test
    public void idPrefixesNameTheirTypes() {
        assertEquals("artf", ArtifactType.getType().getPrefix());
        assertEquals("tracker", TrackerType.getType().getPrefix());
        assertEquals("proj", ProjectType.getType().getPrefix());
        assertEquals("reps", RepositoryType.getType().getPrefix());
        assertEquals("exsy", ExternalSystemType.getType().getPrefix());
        assertEquals("docf", DocumentFolderType.getType().getPrefix());
        assertEquals("doc", DocumentType.getType().getPrefix());
        assertEquals("plan", PlanningFolderType.getType().getPrefix());
        assertEquals("prpl", LinkPluggableComponentFolderType.getType().getPrefix());
        // Trackers are folder types, and their contained type is the artifact type.
        assertTrue(ArtifactType.getType() instanceof ItemType);
        assertTrue(TrackerType.getType() instanceof FolderType);
        assertSame(ArtifactType.getType(), TrackerType.getType().getContainedType());
    }

    @Test
    public void operationsAreFoundByCategoryAndName() {
        // Operations are looked up by category, a dot, and the operation name.
        assertSame(ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM,
                ForumType.getType().findOperationByName("view.viewPrivateForum"));
        assertSame(PageType.CATEGORY_EDIT.EDIT_PAGE, PageType.getType().findOperationByName("edit.editPage"));
        Operation operation = ArtifactType.CATEGORY_EDIT.EDIT;
        assertSame(ArtifactType.getType(), operation.getObjectType());
        assertEquals("edit", operation.getCategoryName());
        // The full string joins application, type, category and operation name with dots.
        assertEquals("Tracker.Artifact.edit.edit", operation.getOperationString());
        assertEquals(operation, Operation.fromMercury(operation.getOperationString()));
    }

    @Test
    public void operationsOfIntegratedApplicationsAreNamedAfterTheApplication() {
        // Adding "admin" for plug1001 makes the operation findable as "plug1001.admin.admin".
        PluggableLinkType.addOperation("plug1001", "admin");
        Operation operation = new PluggableLinkType().findOperationByName("plug1001.admin.admin");
        assertEquals("plug1001", operation.getPlugId());
        assertEquals(operation, Operation.fromMercury(operation.getOperationString()));
        // The table is static, so the test removes its operations to leave later tests unaffected.
        PluggableLinkType.removeAllOperations("plug1001");
    }
}
