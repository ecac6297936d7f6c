/*
 * Persists named parameters of metrics and lists them per metric through a named JPA query.
 * Creation obtains a GUID from the key generator, fills in the metric id and name, then lets the
 * base class persist the entity. Lookups run on the entity manager inherited from
 * BaseRepositoryImpl.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartMetricParameter;
import com.galroto.ctf.datamart.repository.DatamartMetricParameterRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DatamartMetricParameterKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope binds each instance to the lifecycle of the bean it is injected into.
 */
@Dependent
public class DatamartMetricParameterRepositoryImpl extends BaseRepositoryImpl<DatamartMetricParameter> implements DatamartMetricParameterRepository {

    public DatamartMetricParameterRepositoryImpl () {
        super(DatamartMetricParameter.class);
    }

    @Override
    public DatamartMetricParameter create (String metricId, String name)
            throws InvalidNameException, ObjectAlreadyExistsException {
        DatamartMetricParameter item = new DatamartMetricParameter ();
        // Casting via Object to the key type defers the check to run time, where a wrong generator
        // result throws ClassCastException; the key's GUID becomes the parameter's id.
        DatamartMetricParameterKey objectKey = (DatamartMetricParameterKey) (Object)
                TfKeyGenerator.generate(DatamartMetricParameterKey.class);
        item.setId(objectKey.getGuid());
        item.setMetricId(metricId);
        item.setName(name);
        // All fields are set before the base create runs, so the stored row carries its id, metric
        // id and name together.
        super.create(item);
        return item;
    }

    @Override
    public Collection findByMetricId (String metricId) {
        // A metric with no parameters produces an empty list from getResultList, never null.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartMetricParameter.findByMetricId", DatamartMetricParameter.class)
                .setParameter("metricId", metricId)
                .getResultList();
    }
}
