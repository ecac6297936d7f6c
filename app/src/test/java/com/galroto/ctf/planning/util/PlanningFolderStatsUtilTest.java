/*
 * Checks that summing planning folder stats carries a child's priority-1 efforts into a parent
 * that has none of its own. Parent and child are linked only by their dotted paths:
 * "planning.release.sprint" lies under "planning.release".
 */
package com.galroto.ctf.planning.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.dataobject.planning.SummaryEffortsByPriorityData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * {@link PlanningFolderStatsUtil#sumPlanningFolderStats}: a folder's figures are rolled up into its parent.
 */
public class PlanningFolderStatsUtilTest {

    /**
     * Sets nothing but the path, so the parent built from this carries no efforts of its own.
     */
    private static PlanningFolderSummaryData folder(String path) {
        PlanningFolderSummaryData row = new PlanningFolderSummaryData();
        row.setPlanningFolderPath(path);
        return row;
    }

    @Test
    public void aParentWithoutEffortsTakesItsChildsEfforts() {
        PlanningFolderSummaryData child = folder("planning.release.sprint");
        SummaryEffortsByPriorityData efforts = new SummaryEffortsByPriorityData();
        efforts.setEstimatedPriority1(8);
        efforts.setRemainingPriority1(5);
        child.setPriorityBasedEffortsData(efforts);
        PlanningFolderSummaryData parent = folder("planning.release");

        List<PlanningFolderSummaryData> summed = PlanningFolderStatsUtil.sumPlanningFolderStats(Arrays.asList(child, parent));

        // Index 1 is the parent, the second row passed in.
        SummaryEffortsByPriorityData parentEfforts = summed.get(1).getPriorityBasedEffortsData();
        assertNotNull("the parent's summed efforts were lost", parentEfforts);
        // The expected 8 and 5 are exactly the child's figures, since the parent adds nothing to
        // them.
        assertEquals(8, parentEfforts.getEstimatedPriority1());
        assertEquals(5, parentEfforts.getRemainingPriority1());
    }
}
