/*
 * Sets the project description on each role row passed through this post-processor. It looks the
 * project up by path with a one-column query and keeps the result in an instance map keyed by
 * path, so later rows with the same project path reuse the stored value instead of querying again.
 */
package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills in the project description of role rows, caching descriptions by project path
 */
public class ProjectDescriptionPostProcessor extends AbstractPostProcessor {
    /**
     * Maps a project path string to its description. Only fetchProjectDescription writes to it and
     * nothing clears it, so entries last as long as this processor instance.
     */
    private Map<String, String> mProjectDescriptionMap = new HashMap<String, String>();

    /**
     * Always returns true, so no row is dropped. On a cache miss the fetch runs first, and the
     * second map read returns what the fetch stored, or null if it stored nothing.
     */
    protected boolean protectedProcessRow(DataRow dataRow) {
        RoleRow roleRow = (RoleRow) dataRow;
        String description = mProjectDescriptionMap.get(roleRow.getProjectPathString());
        if (description == null) {
            fetchProjectDescription(roleRow);
        }
        roleRow.setProjectDescription(mProjectDescriptionMap.get(roleRow.getProjectPathString()));
        return true;
    }

    private void fetchProjectDescription(RoleRow roleRow) {
        Query descriptionQuery = new Query();
        ProjectFields fields = new ProjectFields();
        FieldElement descriptionField = descriptionQuery.addMember(fields.description(), "description");
        FieldElement pathField = descriptionQuery.addMember(fields.path(), "projectPathString");
        descriptionQuery.addSelect(descriptionField);
        // 0 selects the equality comparison
        descriptionQuery.addWhere(new EqualityClause(pathField, EqualityClause.EQUALS, roleRow.getProjectPathString()));
        ProjectList descriptionRow = (ProjectList) descriptionQuery.execute(new ProjectList());
        // Only an exact single match is cached. Zero or several matching projects leave the map
        // untouched, so the row gets a null description and the next row with that path runs the
        // query again.
        if (descriptionRow.size() == 1) {
            ProjectRow projectRow = (ProjectRow) descriptionRow.get(0);
            String description = projectRow.getDescription();
            mProjectDescriptionMap.put(roleRow.getProjectPathString(), description);
        }
    }
}
