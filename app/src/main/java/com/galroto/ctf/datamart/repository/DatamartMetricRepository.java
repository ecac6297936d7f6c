/*
 * Declares persistence for metric records that belong to a report, with a creator taking every
 * descriptive field plus caller-supplied timestamps.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartMetric;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;
import java.util.Date;

public interface DatamartMetricRepository extends BaseRepository<DatamartMetric> {

    public DatamartMetric create (String reportId, String datamartVersion, String label,
            String family, String query, String permission, String description,
            boolean isEnabled, Date dateCreated, Date dateLastModified)
            throws InvalidNameException, ObjectAlreadyExistsException;

    /**
     * Expects a single metric per report and family pair; the implementation shows how zero or
     * several matches surface.
     */
    public DatamartMetric findByReportAndFamily (String reportId, String family);

    public Collection findByReport (String reportId);

}
