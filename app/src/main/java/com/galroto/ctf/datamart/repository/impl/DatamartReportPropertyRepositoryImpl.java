/*
 * Persists key/value properties of reports and lists all properties for one report. A new property
 * receives a GUID from the key generator plus the caller's report id, key and value, and the base
 * class then persists it. The lookup is a named JPA query run on the inherited entity manager.
 */
package com.galroto.ctf.datamart.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.datamart.model.DatamartReportProperty;
import com.galroto.ctf.datamart.repository.DatamartReportPropertyRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DatamartReportPropertyKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

/**
 * CDI Dependent scope binds each instance to the lifecycle of the bean that receives it.
 */
@Dependent
public class DatamartReportPropertyRepositoryImpl extends BaseRepositoryImpl<DatamartReportProperty> implements DatamartReportPropertyRepository {

    public DatamartReportPropertyRepositoryImpl () {
        super(DatamartReportProperty.class);
    }

    @Override
    public DatamartReportProperty create (String reportId, String key, String value)
            throws InvalidNameException, ObjectAlreadyExistsException {
        DatamartReportProperty item = new DatamartReportProperty ();
        // The cast through Object moves the type check to run time, where a wrong key type throws
        // ClassCastException; the key's GUID becomes the property id.
        DatamartReportPropertyKey objectKey = (DatamartReportPropertyKey) (Object)
                TfKeyGenerator.generate(DatamartReportPropertyKey.class);
        item.setId(objectKey.getGuid());
        item.setReportId(reportId);
        item.setKey(key);
        item.setValue(value);
        // Fields are all filled before the base create is called, so the persisted property is
        // complete in one step.
        super.create(item);
        return item;
    }

    @Override
    public Collection findByReportId (String reportId) {
        // For a report without properties getResultList returns an empty list, not null.
        return this
                .getEntityManager()
                .createNamedQuery("DatamartReportProperty.findByReportId", DatamartReportProperty.class)
                .setParameter("reportId", reportId)
                .getResultList();
    }

}
