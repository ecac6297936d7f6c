/*
 * Fills release titles into artifact rows, and release keys as well for detail rows. The
 * constructor runs a single query that joins relationship rows to release folders of the given
 * project, matching each relationship's origin id to a folder id. It caches the results in four
 * maps keyed by the artifact guid read from the target id. protectedProcessRow only reads those
 * maps, so the lookup runs once per instance unless getReleasesValues is called again. The
 * constructor flags fix which relationship types are fetched and whether titles carry a package
 * prefix.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ReleaseKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the resolved-in and reported-in release titles (and, for detail rows, ids) to rows, depending on the type of row.
 */
public class TrackerReleasesPostProcessor
        extends AbstractPostProcessor
{

    /**
     * mFixedInValues and mFixedInIds hold the resolved-in release title and key per artifact guid;
     * they are written together, so a guid is in both or neither.
     */
    private Map<String, String> mFixedInValues = new HashMap<String, String>();
    private Map<String, ReleaseKey> mFixedInIds = new HashMap<String, ReleaseKey>();
    /**
     * The same pair for rows of any other relationship type the query returns, treated as the
     * reported-in release.
     */
    private Map<String, String> mReportedInValues = new HashMap<String, String>();
    private Map<String, ReleaseKey> mReportedInIds = new HashMap<String, ReleaseKey>();
    /**
     * Compared with each release folder's project id, so releases of other projects are not
     * returned.
     */
    private String mProjectId;
    private boolean mIncludeFoundInRelease;
    private boolean mIncludeFixedInRelease;
    private boolean mShowPackageInReleaseTitle;

    public TrackerReleasesPostProcessor( String projectId, boolean includeFixedInRelease,
                                         boolean includeFoundInRelease, boolean showPackageInReleaseTitle )
    {
        mProjectId = projectId;
        mIncludeFixedInRelease = includeFixedInRelease;
        mIncludeFoundInRelease = includeFoundInRelease;
        mShowPackageInReleaseTitle = showPackageInReleaseTitle;
        // The query runs here, so building the processor hits the database once, and all flags
        // must be assigned before this call.
        getReleasesValues();
    }


    /**
     * Public and unguarded, so a second call reruns the query and overwrites map entries for the
     * same artifacts without clearing old ones first.
     */
    public void getReleasesValues()
    {
        FolderFields releaseFields = new FolderFields();
        RelationshipFields relationshipFields = new RelationshipFields();

        String resolvedInReleaseRelationshipName = ArtifactResolvedReleaseRelationship.getRelationship().getName();

        String foundInReleaseRelationshipName = ArtifactReleaseRelationship.getRelationship().getName();

        Query reportedInReleaseQuery = new Query();

        // 'relationshipTable2' is the alias we give to derived table
        // created out of the Relationship extension table,
        // where distinct origin and target ids belong
        // to tracker artifacts and releases respectively
        FieldElement relationshipOriginId2 = reportedInReleaseQuery
                .addMember( relationshipFields.originId(),
                            "relationshipOriginId2", "relationshipTable2",
                            true  ); // distinct

        FieldElement relationshipTargetId2 = reportedInReleaseQuery
                .addMember( relationshipFields.targetId(), "relationshipTargetId2",
                            "relationshipTable2", true  ); // distinct

        FieldElement relationshipName2 = reportedInReleaseQuery
                .addMember( relationshipFields.relationshipTypeName(),
                            "relationshipName2", "relationshipTable2", true ); // distinct

        FieldElement relationshipDeleted2 = reportedInReleaseQuery
                .addMember( relationshipFields.deleted(),
                            "relationshipDeleted2", "relationshipTable2", true ); // distinct
        
        FieldElement resolvedInReleaseId = reportedInReleaseQuery.addMember
        ( releaseFields.id(), "releaseId" );

        FieldElement resolvedInReleaseTitle = reportedInReleaseQuery.addMember
        ( releaseFields.title(), "resolvedInReleaseTitle" );

        FieldElement projectId = reportedInReleaseQuery.addMember
        ( releaseFields.project().id(), "projectId" );
        reportedInReleaseQuery.addWhere( new EqualityClause(projectId,
                EqualityClause.EQUALS,  mProjectId ) );

        // The select order fixes the row layout read below: target id, title, release id,
        // relationship name, then package title only when enabled.
        reportedInReleaseQuery.addSelect( relationshipTargetId2 );
        reportedInReleaseQuery.addSelect( resolvedInReleaseTitle );
        reportedInReleaseQuery.addSelect( resolvedInReleaseId );
        reportedInReleaseQuery.addSelect( relationshipName2 );

        if (mShowPackageInReleaseTitle) {
            FieldElement packageTitle = reportedInReleaseQuery.addMember
            ( releaseFields.parentFolder().title(), "packageTitle" ); 
            reportedInReleaseQuery.addSelect( packageTitle );
        }

        AndCombiner andCombiner = new AndCombiner();

        // If neither flag is set, no relationship-name condition is added, so rows of every
        // relationship type come back and all of them land in the reported-in maps.
        if (mIncludeFixedInRelease && mIncludeFoundInRelease) {
            // both include fixed in releases and found/reported in releases
            // are to be included
            OrCombiner orCombiner = new OrCombiner();

            orCombiner.add( new EqualityClause
                    ( relationshipName2, EqualityClause.EQUALS,
                      resolvedInReleaseRelationshipName ) );

            orCombiner.add( new EqualityClause
                    ( relationshipName2, EqualityClause.EQUALS,
                      foundInReleaseRelationshipName ) );

            andCombiner.add( orCombiner );
        }
        else if (mIncludeFixedInRelease) {
            // include only fixed in releases
            andCombiner.add( new EqualityClause
                ( relationshipName2, EqualityClause.EQUALS,
                  resolvedInReleaseRelationshipName ) );
        }
        else if (mIncludeFoundInRelease) {

            // include only found/reported in releases
            andCombiner.add( new EqualityClause
                ( relationshipName2, EqualityClause.EQUALS,
                  foundInReleaseRelationshipName ) );
        }

        andCombiner.add( new EqualityClause
                ( relationshipDeleted2, EqualityClause.EQUALS,
                  QueryConstants.BOOLEAN_FALSE ) );

        // This condition links each relationship row to the release folder at its origin; the
        // selected target id is then read as the artifact key.
        andCombiner.add( new EqualityClause
                ( resolvedInReleaseId, EqualityClause.EQUALS,
                  relationshipOriginId2 ) );

        reportedInReleaseQuery.addWhere( andCombiner );

        List result = reportedInReleaseQuery.selectMultiple( null );

        for (Object aResult : result) {

            // Each result is an Object array in the select order above, so index 4 exists only
            // when the package title was selected.
            Object[] releaseInfo = (Object[])aResult;
            String artifactId = ((ArtifactKey)releaseInfo[0]).getGuid();
            String title;

            if (mShowPackageInReleaseTitle) {
                // With the package enabled, a release titled "1.0" under a package titled "Core"
                // gets the title "Core > 1.0".
                title = (String)releaseInfo[4] + " > " + (String)releaseInfo[1];
            }
            else {
                // show only the release name
                title = (String)releaseInfo[1];
            }

            ReleaseKey releaseId = (ReleaseKey)releaseInfo[2];
            String relationShipType = (String)releaseInfo[3];

            // Map put overwrites, so when an artifact has several releases of one type, the last
            // row returned wins.
            if (resolvedInReleaseRelationshipName.equals(relationShipType) ) {
                mFixedInValues.put(artifactId, title);
                mFixedInIds.put(artifactId, releaseId);
            }
            else {
                mReportedInValues.put(artifactId, title);
                mReportedInIds.put(artifactId, releaseId);
            }
        }       
    }

    public boolean protectedProcessRow( DataRow dataRow )
    {
        // Report rows receive titles only, detail rows also receive release keys, and rows of any
        // other type pass through unchanged.
        if (dataRow instanceof ArtifactReportRow) {
            ArtifactReportRow row = (ArtifactReportRow)dataRow;

            String artifactId = row.getId().getGuid();

            // Artifacts with no cached release keep whatever title the row already had.
            if (mFixedInValues.containsKey( artifactId ) ) {
                row.setResolvedInReleaseTitle (
                    mFixedInValues.get( artifactId ) );
            }
            if (mReportedInValues.containsKey( artifactId ) ) {
                row.setReportedInReleaseTitle (
                    mReportedInValues.get( artifactId ) );
            }
        }
        else if (dataRow instanceof ArtifactDetailRow) {
            ArtifactDetailRow row = (ArtifactDetailRow)dataRow;

            String artifactId = row.getId().getGuid();

            if (mFixedInValues.containsKey( artifactId ) ) {
                row.setResolvedInReleaseTitle (
                    mFixedInValues.get( artifactId ) );
                row.setResolvedInReleaseId (
                    mFixedInIds.get( artifactId ) );
            }
            if (mReportedInValues.containsKey( artifactId ) ) {
                row.setReportedInReleaseTitle (
                    mReportedInValues.get( artifactId ) );
                row.setReportedInReleaseId (
                    mReportedInIds.get( artifactId ) );
            }
        }
        // Returns true for every row, whether or not release data was found for it.
        return true;
    }
}
