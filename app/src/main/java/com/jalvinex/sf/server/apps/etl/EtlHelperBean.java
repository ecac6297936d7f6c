/*
 * Wraps the injected artifact-history DAO for ETL code. Writes, date-bounded reads and deletes
 * pass straight through to the DAO. The lookup by artifact and operation instead converts each
 * stored ArtifactHistory entity into an ArtifactHistoryDO. The bean is @Dependent, so each
 * injection point gets its own instance, and its only state is the DAO reference supplied by
 * injection.
 */
package com.jalvinex.sf.server.apps.etl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.tf.server.apps.etl.dao.DefaultArtifactHistoryDAO;
import com.galroto.tf.server.apps.etl.domain.ArtifactHistory;
import com.jalvinex.sf.server.services.etl.ArtifactHistoryDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ReleaseKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class EtlHelperBean {


    /**
     * Filled by the container after construction, and every public method dereferences it, so the
     * bean must be obtained through injection and not built with new.
     */
    @Inject
    private DefaultArtifactHistoryDAO mArtifactHistoryDAO;

    public ArtifactHistory createArtifactHistory(ArtifactHistory artifactHistory) {
        return mArtifactHistoryDAO.create(artifactHistory);
    }


    /**
     * The NoSuchObjectException comes from the DAO lookup, since the private mapping step declares
     * none. Each returned entity is copied field by field into a new data object.
     */
    public Collection<ArtifactHistoryDO> getArtifactHistory(String artifactId, String operation) throws NoSuchObjectException {
        return getArtifactHistoryData(mArtifactHistoryDAO.findByArtifactIdAndOperation(artifactId, operation));
    }

    private Collection<ArtifactHistoryDO> getArtifactHistoryData(Collection<ArtifactHistory> artifactHistoryCollection) {

        // A fresh ArrayList is filled in the input's iteration order, so an empty input gives an
        // empty list, not null.
        Collection<ArtifactHistoryDO> artifactHistoryDOCollection = new ArrayList<ArtifactHistoryDO>();
        for (ArtifactHistory artifactHistory : artifactHistoryCollection) {
            ArtifactHistoryDO artifactHistoryDO = new ArtifactHistoryDO();
            artifactHistoryDO.setArtifactId(new ArtifactKey(artifactHistory.getArtifactId()));
            artifactHistoryDO.setDescription(artifactHistory.getDescription());
            artifactHistoryDO.setCategoryId(artifactHistory.getCategoryId());
            artifactHistoryDO.setGroupId(artifactHistory.getGroupId());
            artifactHistoryDO.setStatusId(artifactHistory.getStatusId());
            artifactHistoryDO.setCustomerId(artifactHistory.getCustomerId());
            artifactHistoryDO.setOperation(artifactHistory.getOperation());
            artifactHistoryDO.setPriority(artifactHistory.getPriority());
            artifactHistoryDO.setEstimatedEffort(artifactHistory.getEstimatedEffort());
            artifactHistoryDO.setActualEffort(artifactHistory.getActualEffort());
            artifactHistoryDO.setRemainingEffort(artifactHistory.getRemainingEffort());
            artifactHistoryDO.setAutosumming(artifactHistory.isAutosumming());
            artifactHistoryDO.setAutoSummingPoints(artifactHistory.isAutoSummingPoints());
            artifactHistoryDO.setPoints(artifactHistory.getPoints());
            // The reported-in release goes to releaseId and the fixed-in release to
            // resolvedReleaseId. A null id stays null instead of being wrapped in a ReleaseKey, so
            // a row with no fixed-in release, for example, keeps resolvedReleaseId null.
            artifactHistoryDO.setReleaseId(artifactHistory.getReportedInReleaseId() != null ? new ReleaseKey(artifactHistory.getReportedInReleaseId()) : null);
            artifactHistoryDO.setResolvedReleaseId(artifactHistory.getFixedInReleaseId() != null ? new ReleaseKey(artifactHistory.getFixedInReleaseId()) : null);
            artifactHistoryDO.setTitle(artifactHistory.getTitle());
            artifactHistoryDO.setFlexFields(artifactHistory.getFlexFields());
            artifactHistoryDOCollection.add(artifactHistoryDO);
        }

        return artifactHistoryDOCollection;
    }

    public void deleteArtifactHistory(Date deleteUpto) {
        mArtifactHistoryDAO.deleteArtifactHistory(deleteUpto);
    }

    public Collection<ArtifactHistory> getAllArtifactHistoryFromGivenDate(Date dateFrom) {
        return mArtifactHistoryDAO.getAllArtifactHistoryFromGivenDate(dateFrom);
    }
}
