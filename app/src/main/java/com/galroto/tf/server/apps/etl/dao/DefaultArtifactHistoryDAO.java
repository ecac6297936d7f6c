package com.galroto.tf.server.apps.etl.dao;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.sf.server.apps.sfmain.core.dao.BaseDAO;
import com.galroto.tf.server.apps.etl.domain.ArtifactHistory;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;

/**
 * Default DAO for {@link ArtifactHistory}: the history entries of artifacts kept for the data
 * warehouse. An entry is dated by the last modification of the artifact it records.
 */
@Dependent
public class DefaultArtifactHistoryDAO extends BaseDAO<Integer, ArtifactHistory> {

    public DefaultArtifactHistoryDAO() {
        super(ArtifactHistory.class);
    }

    /**
     * @return the entries of the artifact for the operation, oldest first
     * @throws NoSuchObjectException if there is none
     */
    public Collection<ArtifactHistory> findByArtifactIdAndOperation(String artifactId, String operation)
            throws NoSuchObjectException {
        List<ArtifactHistory> result = getEntityManager()
                .createQuery("SELECT h FROM ArtifactHistory h WHERE h.artifactId = :artifactId"
                        + " AND h.operation = :operation ORDER BY h.dateModified, h.id", ArtifactHistory.class)
                .setParameter("artifactId", artifactId)
                .setParameter("operation", operation)
                .getResultList();
        if (result.isEmpty()) {
            throw new NoSuchObjectException(artifactId);
        }
        return result;
    }

    /**
     * @return the entries dated on or after the date, oldest first
     */
    public Collection<ArtifactHistory> getAllArtifactHistoryFromGivenDate(Date dateFrom) {
        return getEntityManager()
                .createQuery("SELECT h FROM ArtifactHistory h WHERE h.dateModified >= :dateFrom"
                        + " ORDER BY h.dateModified, h.id", ArtifactHistory.class)
                .setParameter("dateFrom", dateFrom)
                .getResultList();
    }

    /**
     * Deletes the entries dated before the date.
     */
    public void deleteArtifactHistory(Date deleteUpto) {
        getEntityManager()
                .createQuery("DELETE FROM ArtifactHistory h WHERE h.dateModified < :deleteUpto")
                .setParameter("deleteUpto", deleteUpto)
                .executeUpdate();
    }
}
