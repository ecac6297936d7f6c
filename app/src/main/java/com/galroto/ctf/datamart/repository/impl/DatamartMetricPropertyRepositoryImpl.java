/*
 * Persists key/value properties of metrics and retrieves all of them for one metric. Each new
 * property gets a GUID from the key generator, receives the metric id, key and value, and is then
 * persisted by the base class. Retrieval uses a named JPA query on the inherited entity manager.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartMetricProperty;
import com.galroto.ctf.datamart.repository.DatamartMetricPropertyRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DatamartMetricPropertyKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope makes each injected instance live only as long as the bean holding it.
 */
@Dependent
public class DatamartMetricPropertyRepositoryImpl extends BaseRepositoryImpl<DatamartMetricProperty> implements DatamartMetricPropertyRepository {

    public DatamartMetricPropertyRepositoryImpl () {
        super(DatamartMetricProperty.class);
    }

    @Override
    public DatamartMetricProperty create (String metricId, String key, String value)
            throws InvalidNameException, ObjectAlreadyExistsException {
        DatamartMetricProperty item = new DatamartMetricProperty ();
        // The generator result passes through Object before the cast, so a mismatched key type
        // shows up as ClassCastException at run time; its GUID is used as the entity id.
        DatamartMetricPropertyKey objectKey = (DatamartMetricPropertyKey) (Object)
                TfKeyGenerator.generate(DatamartMetricPropertyKey.class);
        item.setId(objectKey.getGuid());
        item.setMetricId(metricId);
        item.setKey(key);
        item.setValue(value);
        // The base create is called only after the id and every field are set, so persistence sees
        // a complete entity.
        super.create(item);
        return item;
    }

    @Override
    public Collection findByMetricId (String metricId) {
        // getResultList gives an empty list when the metric has no properties, so callers can
        // iterate without a null check.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartMetricProperty.findByMetricId", DatamartMetricProperty.class)
                .setParameter("metricId", metricId)
                .getResultList();
    }

}
