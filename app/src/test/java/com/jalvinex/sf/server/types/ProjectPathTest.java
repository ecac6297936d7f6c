/*
 * Tests ProjectPath, where a project path is a series of dotted names below a root project, and
 * the first level holds fixed branches for projects, project groups and templates. A path splits
 * into its parent and its last name, and subproject checks go by whole names at any depth.
 */
package com.jalvinex.sf.server.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectPathTest {

    @Test
    public void branchesLieDirectlyBelowTheRootProject() {
        assertEquals("", ProjectPath.ROOT_PROJECT_PATH.getProjectPathString());
        assertTrue(ProjectPath.ROOT_PROJECT_PATH.isRootProject());
        // Each branch is a path of one name with the root as its parent, and the root has no
        // parent.
        assertEquals("projects", ProjectPath.PROJECTS_BRANCH.getPathString());
        assertEquals("pgroups", ProjectPath.PROJECT_GROUPS_BRANCH.getPathString());
        assertEquals("templates", ProjectPath.TEMPLATES_BRANCH.getProjectName());
        assertEquals(ProjectPath.ROOT_PROJECT_PATH, ProjectPath.PROJECTS_BRANCH.getParentProjectPath());
        assertNull(ProjectPath.ROOT_PROJECT_PATH.getParentProjectPath());
        // The look project is an ordinary project under the projects branch.
        assertEquals("projects.look", ProjectPath.LOOK_PROJECT_PATH.getProjectPathString());
    }

    @Test
    public void projectPathIsParsedIntoParentAndName() {
        // The project name is the last segment, and the parent is everything before it.
        ProjectPath path = new ProjectPath("projects.p1.sub1");
        assertEquals("sub1", path.getProjectName());
        assertEquals(new ProjectPath("projects.p1"), path.getParentProjectPath());
        assertEquals(path, new ProjectPath(new ProjectPath("projects.p1"), "sub1"));
        assertEquals(path, ProjectPath.createProjectPathFromString("projects.p1.sub1"));
        assertEquals(path, ProjectPath.fromMercury("projects.p1.sub1"));
        // fromMercury maps null to null rather than throwing.
        assertNull(ProjectPath.fromMercury(null));
        // The hierarchy list has four entries for a path of three names.
        assertEquals(4, path.returnProjectHierarchyList().size());
    }

    @Test
    public void subProjectsAndProjectGroupsAreRecognised() {
        ProjectPath p1 = new ProjectPath(ProjectPath.PROJECTS_BRANCH, "p1");
        // isSubProject holds at any depth but not for the path itself, and "projects.p10" is not
        // below "projects.p1".
        assertTrue(ProjectPath.PROJECTS_BRANCH.isSubProject(p1));
        assertTrue(ProjectPath.PROJECTS_BRANCH.isSubProject(new ProjectPath("projects.p1.sub1")));
        assertFalse(p1.isSubProject(p1));
        assertFalse(p1.isSubProject(new ProjectPath("projects.p10")));
        // Only paths below the project groups branch count as groups, not the branch itself.
        assertTrue(new ProjectPath("pgroups.g1").isProjectGroup());
        assertFalse(ProjectPath.PROJECT_GROUPS_BRANCH.isProjectGroup());
        assertFalse(p1.isProjectGroup());
    }

    @Test
    public void onlyTheRootAndTheBranchesAreSpecial() {
        // The root and the branches are special, whether taken from the constants or parsed from a
        // string, while projects below them are not.
        assertTrue(ProjectPath.isSpecialBranch(ProjectPath.ROOT_PROJECT_PATH));
        assertTrue(ProjectPath.isSpecialBranch(new ProjectPath("templates")));
        assertTrue(ProjectPath.isSpecialBranch(ProjectPath.PROJECT_GROUPS_BRANCH));
        assertFalse(ProjectPath.isSpecialBranch(ProjectPath.LOOK_PROJECT_PATH));
        assertFalse(ProjectPath.isSpecialBranch(new ProjectPath("projects.p1")));
    }
}
