/*
 * Persists drill-down links between a metric and a report and finds them from either end, using
 * named JPA queries through the base class's entity manager. A new link gets a GUID from the key
 * generator before being handed to the base create. Both lookups return lists that are empty when
 * nothing matches.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartDrillDown;
import com.galroto.ctf.datamart.repository.DatamartDrillDownRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DatamartDrillDownKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope gives each injection point its own instance, tied to the lifecycle of the
 * bean that receives it.
 */
@Dependent
public class DatamartDrillDownRepositoryImpl extends BaseRepositoryImpl<DatamartDrillDown> implements DatamartDrillDownRepository {

    public DatamartDrillDownRepositoryImpl () {
        super(DatamartDrillDown.class);
    }

    @Override
    public DatamartDrillDown create (String fromMetricId, String toReportId)
            throws InvalidNameException, ObjectAlreadyExistsException {
        DatamartDrillDown item = new DatamartDrillDown();
        // Unlike the property repositories, the key here comes from generateOldWay and is typed
        // without a cast; its GUID becomes the entity id.
        DatamartDrillDownKey objectKey =
                TfKeyGenerator.generateOldWay(DatamartDrillDownKey.class);
        item.setId(objectKey.getGuid());
        item.setFromMetricId(fromMetricId);
        item.setToReportId(toReportId);
        // Both ids are stored exactly as given; this method does not check that the metric or
        // report exists.
        super.create(item);
        return item;
    }

    @Override
    public Collection findByMetricId (String metricId) {
        // The metric id is bound to the query's fromMetricId parameter, the same field that create
        // fills from its first argument.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartDrillDown.findByMetricId", DatamartDrillDown.class)
                .setParameter("fromMetricId", metricId)
                .getResultList();
    }

    @Override
    public Collection findByReportId (String reportId) {
        // Filters on the named query's reportId parameter; an id with no links yields an empty
        // list, not null.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartDrillDown.findByReportId", DatamartDrillDown.class)
                .setParameter("reportId", reportId)
                .getResultList();
    }

}
