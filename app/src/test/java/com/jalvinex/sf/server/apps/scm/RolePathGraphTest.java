/*
 * Checks how RolePathGraph merges "level:path" permissions, added per named source, into the list
 * that calculatePerms returns. Within one source the more specific path decides for its subtree.
 * Across sources the most permissive level wins for each path, and a row added with addRolePath
 * acts as that source's level on the root.
 */
package com.jalvinex.sf.server.apps.scm;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RolePathGraphTest {

    @Test
    public void mostSpecificPathDecidesWithinOneSource() {
        RolePathGraph graph = new RolePathGraph();
        graph.addPerms("role1", new String[] {"commit:/", "none:/secret"});
        assertArrayEquals(new String[] {"commit:/", "none:/secret"}, graph.calculatePerms());
    }

    @Test
    public void mostPermissiveSourceWinsAcrossSources() {
        RolePathGraph graph = new RolePathGraph();
        graph.addRolePath("rbac", RolePathGraph.ROW_NONE);
        graph.addPerms("fgp", new String[] {"commit:/", "none:/secret"});
        graph.addPerms("role2", new String[] {"view:/secret/docs/"});
        // The none of the row source loses to the commit of fgp at the root, role2's view reopens
        // a path below the hidden one, and the trailing slash of its input path is dropped in the
        // result.
        assertArrayEquals(new String[] {"commit:/", "none:/secret", "view:/secret/docs"}, graph.calculatePerms());
    }

    @Test
    public void siblingPathsDoNotCoverEachOther() {
        RolePathGraph graph = new RolePathGraph();
        graph.addRolePath("rbac", RolePathGraph.ROW_VIEW);
        graph.addPerms("role1", new String[] {"commit:/trunk"});
        graph.addPerms("role2", new String[] {"none:/", "view:/trunk2"});
        // At the root the row source's view beats role2's none; /trunk2 is not under /trunk, so it
        // keeps its own view rather than role1's commit.
        assertArrayEquals(new String[] {"view:/", "commit:/trunk", "view:/trunk2"}, graph.calculatePerms());
    }
}
