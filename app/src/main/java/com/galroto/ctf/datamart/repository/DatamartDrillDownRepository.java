/*
 * Declares persistence for drill-down links, each joining a source metric id to a target report
 * id. It offers a creator and lookups from either end of the link.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartDrillDown;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;

public interface DatamartDrillDownRepository extends BaseRepository<DatamartDrillDown> {

    public DatamartDrillDown create (String fromMetricId, String toReportId)
            throws InvalidNameException, ObjectAlreadyExistsException;

    public Collection findByMetricId (String metricId);

    public Collection findByReportId (String reportId);

}
