/*
 * Tests FolderPath, ItemPath and PathHelper on path strings made of a project path, a slash and a
 * dotted folder path, with items adding a second slash and the item name. Folder paths are chains
 * of dotted segments below a project; each parent drops the last segment until the root folder is
 * reached, whose parent is null. PathHelper works out the kind of path from the string and names
 * it as project, folder or item.
 */
package com.jalvinex.sf.server.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FolderPathTest {

    private static final ProjectPath P1 = new ProjectPath("projects.p1");

    @Test
    public void folderPathIsParsedFromProjectAndFolderParts() {
        // The folder name is the last dotted segment, "specs".
        FolderPath path = FolderPath.createFolderPathFromString("projects.p1/docman.root.specs");
        assertEquals(P1, path.getProjectPath());
        assertEquals("docman.root.specs", path.getFolderPathString());
        assertEquals("specs", path.getFolderName());
        assertEquals("projects.p1/docman.root.specs", path.toStringFolderPath());
        assertEquals(path, FolderPath.createFolderPathFromString("projects.p1", "docman.root.specs"));
        // Building a child from a parent joins the two with a dot.
        assertEquals(path, new FolderPath(new FolderPath(P1, "docman.root"), "specs"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void folderPathWithoutProjectPartIsRejected() {
        // Without a slash there is no project part, so IllegalArgumentException is thrown.
        FolderPath.createFolderPathFromString("docman.root");
    }

    @Test
    public void parentsLeadThroughTheApplicationFolderToTheRootFolder() {
        FolderPath path = new FolderPath(P1, "docman.root");
        FolderPath application = path.getParentFolderPath();
        // "docman.root" has the parent "docman", whose parent is the project's root folder.
        assertEquals(new FolderPath(P1, "docman"), application);
        FolderPath root = application.getParentFolderPath();
        assertTrue(root.isRootFolder());
        assertEquals(P1.getRootFolderPath(), root);
        assertNull(root.getParentFolderPath());
        // A child of the root folder has only its own name as its folder path.
        assertEquals(application, new FolderPath(root, "docman"));
    }

    @Test
    public void subFoldersAndPrefixes() {
        FolderPath planning = new FolderPath(P1, "planning.pf1");
        FolderPath deep = new FolderPath(P1, "planning.pf1.pf2.pf3");
        // isSubFolder holds only for strict descendants in the same project and matches whole
        // segments, so "planning.pf10" is not below "planning.pf1".
        assertTrue(planning.isSubFolder(deep));
        assertFalse(deep.isSubFolder(planning));
        assertFalse(planning.isSubFolder(new FolderPath(P1, "planning.pf10")));
        assertFalse(planning.isSubFolder(new FolderPath("projects.p2", "planning.pf1.pf2")));
        assertTrue(planning.isSubFolderOrSame(planning));
        // The first ancestor of "planning.pf1.pf2.pf3" is "planning.pf1", its first two segments.
        assertEquals(planning, deep.getFirstAncestorFolderPath());
        // getFolderPrefixPath keeps the first n segments; asking for 3 segments of a two-segment
        // path gives the path itself.
        assertEquals(new FolderPath(P1, "planning"), deep.getFolderPrefixPath(1));
        assertEquals(planning, planning.getFolderPrefixPath(3));
    }

    @Test
    public void pathStringsAreParsedToTheirKind() {
        ItemPath item = ItemPath.createItemPathFromString("projects.p1/wiki/HomePage");
        assertEquals(new ItemPath(new FolderPath(P1, "wiki"), "HomePage"), item);
        assertEquals("wiki", item.getFolderPathString());
        assertEquals("projects.p1/wiki/HomePage", item.getPathString());
        // No slash gives a project path, one slash gives a folder path, and two slashes give an
        // item path.
        assertEquals(P1, PathHelper.getPathFromString("projects.p1"));
        assertEquals(new FolderPath(P1, "wiki"), PathHelper.getPathFromString("projects.p1/wiki"));
        assertEquals(item, PathHelper.getPathFromString("projects.p1/wiki/HomePage"));
        assertEquals("item", PathHelper.getPathType(item));
        assertEquals("folder", PathHelper.getPathType(item.getFolderPath()));
        assertEquals("project", PathHelper.getPathType(P1));
        // A project path has no folder part, so getFolderPath gives null.
        assertNull(PathHelper.getFolderPath(P1));
        assertEquals(P1, PathHelper.getProjectPath(item));
    }
}
