/*
 * Declares persistence for key/value properties attached to a metric, offering creation of a
 * single property under a metric id and retrieval of every property recorded for that metric.
 */
package com.galroto.ctf.datamart.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.datamart.model.DatamartMetricProperty;
import com.jalvinex.sf.common.InvalidNameException;

import java.util.Collection;

public interface DatamartMetricPropertyRepository extends BaseRepository<DatamartMetricProperty> {

    public DatamartMetricProperty create (String metricId, String key, String value)
            throws InvalidNameException, ObjectAlreadyExistsException;

    public Collection findByMetricId (String metricId);

}
