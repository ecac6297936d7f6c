/*
 * Declares persistence for named parameters belonging to a metric: one call creates a parameter
 * under a metric id, the other lists all parameters stored for that metric id.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartMetricParameter;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;

public interface DatamartMetricParameterRepository extends BaseRepository<DatamartMetricParameter> {

    public DatamartMetricParameter create (String metricId, String name)
            throws InvalidNameException, ObjectAlreadyExistsException;

    public Collection findByMetricId (String metricId);

}
