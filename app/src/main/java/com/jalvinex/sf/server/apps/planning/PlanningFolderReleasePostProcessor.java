/*
 * Attaches release details to the planning folder rows returned by a query. The constructor
 * resolves the folder's project key. It then runs one query over non-deleted
 * planning-folder-to-release relationships whose release belongs to that project. The results fill
 * two maps, keyed by planning folder GUID, with the release key and a display title.
 * protectedProcessRow copies both values onto each matching PlanningFolderRow and keeps every row.
 */
package com.jalvinex.sf.server.apps.planning;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.relationships.PlanningFolderReleaseRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This post processor adds Release information for a Planning Folder if it has any releases attached to it
 * Please note this post processor makes the assumption that one planning folder can only be linked to one
 * release.
 */
public class PlanningFolderReleasePostProcessor extends AbstractPostProcessor
{
  /**
   * Both maps share the same keys; when one planning folder has several releases, the row read
   * last wins in both maps.
   */
  private Map<String, ReleaseKey> mReleaseIdMap = new HashMap<String, ReleaseKey>();
  private Map<String, String> mReleaseTitleMap = new HashMap<String, String>();
  private ProjectPath mProjectPath;
  private ProjectKey mProjectKey;

  public PlanningFolderReleasePostProcessor(FolderPath folderPath, boolean releaseFullPath)
  {
    mProjectPath = folderPath.getProjectPath();
    CoreService coreService = ServiceUtil.getCoreService();
    // The project key must be resolved before the population query, which filters releases by its
    // GUID.
    mProjectKey = coreService.getProjectKey(mProjectPath, new UserSessionKey[0]);

    populatePlanningFolderReleaseMap(releaseFullPath);
  }

  /**
   * This function reads the planning folder release list and populated the internal data structures with
   * The title and id of the release
   * @param releaseFullPath If the path should be displayed along with the title
   */
  public void populatePlanningFolderReleaseMap(boolean releaseFullPath)
  {
    FolderFields releaseFields = new FolderFields();
    RelationshipFields relationshipFields = new RelationshipFields();
    Query mappedReleaseQuery = new Query();
    FieldElement relationshipOriginId2 = mappedReleaseQuery.addMember(relationshipFields.originId(), "originId");
    FieldElement relationshipTargetId2 = mappedReleaseQuery.addMember(relationshipFields.targetId(), "targetId");
    FieldElement relationshipName2 = mappedReleaseQuery.addMember(relationshipFields.relationshipTypeName(), "relationshipTypeName");
    FieldElement relationshipDeleted2 = mappedReleaseQuery.addMember(relationshipFields.deleted(), "deleted");
    FieldElement resolvedInReleaseId = mappedReleaseQuery.addMember(releaseFields.id(), "releaseId");
    FieldElement resolvedInReleaseTitle = mappedReleaseQuery.addMember(releaseFields.title(), "releaseTitle");
    FieldElement projectId = mappedReleaseQuery.addMember(releaseFields.project().id(), "projectId");
    // Restricts the query to releases owned by the project of the folder passed to the
    // constructor.
    mappedReleaseQuery.addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, mProjectKey.getGuid()));
    mappedReleaseQuery.addSelect(relationshipTargetId2);
    mappedReleaseQuery.addSelect(resolvedInReleaseTitle);
    mappedReleaseQuery.addSelect(relationshipOriginId2);
    if (releaseFullPath) {
      FieldElement packageTitle = mappedReleaseQuery.addMember(releaseFields.parentFolder().title(), "packageTitle");
      mappedReleaseQuery.addSelect(packageTitle);
    }

    mappedReleaseQuery.addWhere(new EqualityClause(relationshipName2, EqualityClause.EQUALS,
        PlanningFolderReleaseRelationship.getRelationship().getName()));
    mappedReleaseQuery.addWhere(new EqualityClause(relationshipDeleted2, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // Joins the release folder to the relationship through its origin id, so the origin is the
    // release and the target is the planning folder.
    mappedReleaseQuery.addWhere(new EqualityClause(resolvedInReleaseId, EqualityClause.EQUALS, relationshipOriginId2));

    List result = mappedReleaseQuery.selectMultiple(null);
    // Result columns follow the addSelect order: target planning folder key, release title,
    // release key, then the package title only when releaseFullPath is set.
    for (Object aResult : result) {
      Object[] releaseInfo = (Object[])aResult;
      String planningFolderId = ((PlanningFolderKey)releaseInfo[0]).getGuid();
      String title = null;
      if (releaseFullPath) {
        // With a package titled "P" and a release titled "R", the stored title is "P > R".
        title = (String)releaseInfo[3] + " > " + (String)releaseInfo[1];
      }
      else {
        title = (String)releaseInfo[1];
      }
      mReleaseTitleMap.put(planningFolderId, title);
      mReleaseIdMap.put(planningFolderId, (ReleaseKey)releaseInfo[2]);
    }
  }

  @Override
  public boolean protectedProcessRow(DataRow dataRow)
  {
    if (dataRow instanceof PlanningFolderRow) {
      PlanningFolderRow row = (PlanningFolderRow) dataRow;
      // Rows of other types, and folders without a release, pass through unchanged.
      if (mReleaseIdMap.containsKey(row.getId().getGuid())) {
        row.setReleaseId(mReleaseIdMap.get(row.getId().getGuid()));
        row.setReleaseTitle(mReleaseTitleMap.get(row.getId().getGuid()));
      }
    }
    // Always returns true, so this processor never removes a row.
    return true;
  }
}
